/*
 * A textured particle whose sprite and render layer come from a SpriteBinding. It has three
 * facings: camera-facing as the base class draws it, turned along its own motion, or laid in the
 * emitter's plane. Velocity arrives in blocks per second and is stored per tick;
 * velocityBlocksPerSecond converts it back. Each render writes the quad into the buffer for the
 * particle's own layer and then calls method_22994 for that layer. When a facing's vectors are too
 * short or parallel, the particle falls back to the camera-facing quad.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticEffects;

import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_3940;
import net.minecraft.class_3999;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SybevexTexturedParticle extends class_4003
{
    private final class_1921 layer;
    private final CosmeticEffects.ParticleFacing facing;
    private final Vector3 emitterForward;
    private final Vector3 emitterUp;

    SybevexTexturedParticle(
        final class_638 level,
        final Vector3 position,
        final Vector3 velocity,
        final Vector3 emitterForward,
        final Vector3 emitterUp,
        final CosmeticEffects.ParticleFacing facing,
        final SybevexParticleTextureRuntime.SpriteBinding binding
    )
    {
        // Dividing by 20 turns blocks per second into blocks per tick: 20 blocks per second
        // becomes 1 per tick.
        super(
            level,
            position.x(),
            position.y(),
            position.z(),
            velocity.x() / 20.0D,
            velocity.y() / 20.0D,
            velocity.z() / 20.0D
        );
        method_18141(binding.sprite());
        layer = binding.layer();
        this.facing = facing;
        this.emitterForward = emitterForward;
        this.emitterUp = emitterUp;
        field_3862 = false;
        // Velocity is set again with the same per-tick values, so the stored velocity is the given
        // one whatever the base constructor did with it.
        method_34753(velocity.x() / 20.0D, velocity.y() / 20.0D, velocity.z() / 20.0D);
    }

    public class_3999 method_18122()
    {
        return class_3999.field_17831;
    }

    public class_3940.class_8981 method_55245()
    {
        return class_3940.class_8981.field_47457;
    }

    /**
     * The quad is written to the buffer for this particle's layer, taken from the client's buffer
     * source, not to the consumer passed in.
     */
    @Override
    public void method_3074(final class_4588 unused, final class_4184 camera, final float partialTick)
    {
        final class_4597.class_4598 buffers = class_310.method_1551().method_22940().method_23000();
        renderQuad(buffers.getBuffer(layer), camera, partialTick);
        buffers.method_22994(layer);
    }

    private void renderQuad(final class_4588 vertices, final class_4184 camera, final float partialTick)
    {
        if(facing == CosmeticEffects.ParticleFacing.CAMERA)
        {
            super.method_3074(vertices, camera, partialTick);
            return;
        }
        // VELOCITY builds its rotation from the motion; every other non-camera facing uses the
        // emitter plane.
        final var rotation = facing == CosmeticEffects.ParticleFacing.VELOCITY
            ? essentialLookAtDirection(camera)
            : essentialEmitterPlaneRotation();
        // Null means the vectors were degenerate, so the camera-facing quad is drawn instead of
        // dropping the particle.
        if(rotation == null)
        {
            super.method_3074(vertices, camera, partialTick);
            return;
        }
        method_60373(vertices, camera, rotation, partialTick);
    }

    private Quaternionf essentialLookAtDirection(final class_4184 camera)
    {
        // A particle at rest, with squared speed under 1e-12, has no direction and falls back.
        final var direction = normalized((float)field_3852, (float)field_3869, (float)field_3850);
        if(direction == null)
        {
            return null;
        }
        final var target = new Vector3f(
            (float)(camera.method_19326().field_1352 - field_3874),
            (float)(camera.method_19326().field_1351 - field_3854),
            (float)(camera.method_19326().field_1350 - field_3871)
        );
        // Removes the part of the particle-to-camera vector along the motion, so the quad's plane
        // holds the motion and turns toward the camera as far as it can; motion straight at the
        // camera leaves nothing and falls back.
        target.fma(-target.dot(direction), direction);
        if(target.lengthSquared() < 1.0E-12F)
        {
            return null;
        }
        target.normalize();
        // Cross product of motion and facing; it is perpendicular to both.
        final var up = new Vector3f(direction).cross(target);
        if(up.lengthSquared() < 1.0E-12F)
        {
            return null;
        }
        up.normalize();
        return new Quaternionf().lookAlong(target, up);
    }

    private Quaternionf essentialEmitterPlaneRotation()
    {
        final var forward = normalized((float)emitterForward.x(), (float)emitterForward.y(), (float)emitterForward.z());
        final var up = normalized((float)emitterUp.x(), (float)emitterUp.y(), (float)emitterUp.z());
        if(forward == null || up == null)
        {
            return null;
        }
        // Drops up's component along forward so the two are perpendicular; an up parallel to
        // forward leaves nothing and falls back.
        up.fma(-up.dot(forward), forward);
        if(up.lengthSquared() < 1.0E-12F)
        {
            return null;
        }
        up.normalize();
        final var emitterRotation = new Quaternionf().lookAlong(new Vector3f(forward).negate(), up);
        return emitterRotation.rotateY((float)Math.PI);
    }

    /**
     * Returns null instead of a NaN vector for near-zero input; every caller treats null as a
     * fallback.
     */
    private static Vector3f normalized(final float x, final float y, final float z)
    {
        final var value = new Vector3f(x, y, z);
        if(value.lengthSquared() < 1.0E-12F)
        {
            return null;
        }
        return value.normalize();
    }

    protected int method_3068(final float partialTick)
    {
        // Full block and sky light
        return 15728880;
    }

    /**
     * Undoes the constructor's division by 20.
     */
    Vector3 velocityBlocksPerSecond()
    {
        return new Vector3(field_3852 * 20.0D, field_3869 * 20.0D, field_3850 * 20.0D);
    }
}
