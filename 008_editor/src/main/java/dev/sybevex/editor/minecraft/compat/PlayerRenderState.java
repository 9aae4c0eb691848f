/*
 * Adds player identity, skin, model-layer toggles, cape motion and shoulder parrots to the
 * snapshot; it is the last class of the chain.
 */
package dev.sybevex.editor.minecraft.compat;

import java.util.UUID;

import net.minecraft.class_1453;
import net.minecraft.class_2561;
import net.minecraft.class_8685;

/** Player part of the frame snapshot: identity, skin, outer layers and cape motion. */
public class PlayerRenderState extends HumanoidRenderState {
    public int id;
    public UUID playerId;
    /**
     * Name and skin have different defaults: name starts as "Steve", while skin starts null.
     */
    public String name = "Steve";
    public class_8685 skin;
    public boolean isSpectator;
    public float fallFlyingTimeInTicks;
    public int useItemRemainingTicks;
    public int arrowCount;
    public int stingerCount;
    /**
     * All seven show flags start true, so each layer stays on unless the extraction turns it off.
     */
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showCape = true;
    public double cloakX;
    public double cloakY;
    public double cloakZ;
    public float capeWalkDistance;
    public float capeBob;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public class_1453.class_7989 parrotOnLeftShoulder;
    public class_1453.class_7989 parrotOnRightShoulder;
    public class_2561 scoreText;
}
