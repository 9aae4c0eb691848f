/*
 * Builds and poses a humanoid model that carries only a cape. createCapeLayer defines the layer:
 * six empty named parts, an empty "body", and a "cape" child under body. An instance wraps the
 * root it is built from. Each setupAnim call first resets the model through
 * NativePlayerModels.reset and then rotates the cape from the PlayerRenderState values.
 * sybevex$root hands the same root to the NativePlayerModels.Root contract.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import net.minecraft.class_1309;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Quaternionf;

/**
 * A humanoid model whose only cube is the cape on the body, so the cape follows the body pose and
 * the emote transforms like any other humanoid part.
 */
public class NativeCapeModel extends class_572<class_1309> implements NativePlayerModels.Root {
    /**
     * Multiplying a degree value by this gives radians; for example, 180 degrees times this is
     * about 3.1416.
     */
    private static final float DEGREES = (float) (Math.PI / 180.0D);
    /**
     * Kept so that sybevex$root can return the part this model was built from.
     */
    private final class_630 root;

    public NativeCapeModel(class_630 root) {
        super(root);
        this.root = root;
    }

    /** Empty humanoid parts plus a 10x16x1 cape behind the body, on a 64x32 cape texture. */
    public static class_5607 createCapeLayer() {
        class_5609 mesh = new class_5609();
        class_5610 parts = mesh.method_32111();
        // The six names share one empty builder and one placement value. Only body is added on its
        // own, because its result is needed as the parent of the cape.
        for (String name : new String[] {"head", "hat", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            parts.method_32117(name, class_5606.method_32108(), class_5603.field_27701);
        }
        class_5610 body = parts.method_32117("body", class_5606.method_32108(), class_5603.field_27701);
        // The cape is a child of body rather than of the root, so it moves with whatever pose body
        // is given.
        body.method_32117("cape", class_5606.method_32108().method_32101(0, 0).method_32097(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F),
                class_5603.method_32091(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        return class_5607.method_32110(mesh, 64, 32);
    }

    /** Swings the cape by the state's flap and leans; the body itself is posed by the caller. */
    public void setupAnim(PlayerRenderState state) {
        // Resetting first means each call starts from the reset pose before the cape is rotated.
        resetPose();
        // Looked up by the same "cape" name that createCapeLayer gives the child.
        class_630 cape = field_3391.method_32086("cape");
        // The X angle in degrees is 6 + capeLean/2 + capeFlap. For capeLean 10 and capeFlap 2 that
        // is 13 degrees, about 0.227 radians. The four rotations are chained in this order, and
        // quaternion rotations do not commute, so reordering them changes the result.
        NativePlayerModels.rotate(cape, new Quaternionf()
                .rotateY(-(float) Math.PI)
                .rotateX((6.0F + state.capeLean / 2.0F + state.capeFlap) * DEGREES)
                .rotateZ(state.capeLean2 / 2.0F * DEGREES)
                .rotateY((180.0F - state.capeLean2 / 2.0F) * DEGREES));
    }

    public void resetPose() {
        NativePlayerModels.reset(this);
    }

    @Override
    public class_630 sybevex$root() {
        return root;
    }
}
