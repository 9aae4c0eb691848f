/*
 * Client-side player entity that shows a wardrobe preview. NativeWardrobeActors.tick builds these
 * views from server snapshots and calls apply with each Snapshot. apply writes only the fields
 * that differ from the last applied snapshot. The method_5773 override and resetIdleAnimation put
 * back position, rotations and walk state after the inherited update, so only apply moves the
 * view. The skin comes from the profile field, through the skin render cache and then
 * WardrobeActorSkinRuntime. The chest slot can be served from the current PlayerRenderState
 * instead of stored equipment.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.authlib.GameProfile;

import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_1304;
import net.minecraft.class_1324;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_5134;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_8685;
import net.minecraft.class_9296;

/** A client-side preview player that mirrors a wardrobe actor from its snapshots. */
public final class NativeWardrobeActor extends class_745 {
	/**
	 * Shared fallback profile; method_52814 compares against it with equals to skip the cache, and
	 * NativeWardrobeActorServer starts from it too.
	 */
	public static final class_9296 DEFAULT_PROFILE = new class_9296(new GameProfile(
			new UUID(0L, 0L),
			"Alex"
	));
	/**
	 * Computed once when the class loads, so every actor on the default profile shares this one
	 * skin.
	 */
	public static final class_8685 DEFAULT_SKIN = class_1068.method_52854(
			DEFAULT_PROFILE.comp_2413()
	);

	/**
	 * Never null, because setProfile rejects null; apply replaces it only when the snapshot's
	 * profile differs.
	 */
	private class_9296 profile = DEFAULT_PROFILE;
	/**
	 * Last snapshot given to apply; null until the first call, which makes every field below be
	 * written.
	 */
	private NativeWardrobeActors.Snapshot applied;

	/**
	 * Picks a random identity; tick uses the package-private constructor so the view carries the
	 * snapshot's UUID, which suppressMetadata and tick later compare.
	 */
	public NativeWardrobeActor(class_638 level) {
		this(level, UUID.randomUUID());
	}

	NativeWardrobeActor(class_638 level, UUID identity) {
		// The GameProfile passed up carries only the identity; the skin shown is read from the
		// separate profile field.
		super(level, new GameProfile(identity, "SybevexPreview"));
		this.method_5875(true);
		this.method_5684(true);
		this.method_5803(true);
	}

	public void setProfile(class_9296 value) {
		this.profile = Objects.requireNonNull(value, "profile");
	}

	@Override
	public class_8685 method_52814() {
		// The default profile bypasses the render cache; any other profile takes whatever
		// getOrDefault yields for it.
		class_8685 skin = this.profile.equals(DEFAULT_PROFILE)
				? DEFAULT_SKIN
				: NativePlayerSkinRenderCache.get().getOrDefault(this.profile).playerSkin();
		// In development builds WardrobePackageNpcRuntime may replace the skin by UUID before the
		// final override keyed by entity id.
		if (SybevexBuildProfile.development()) {
			skin = WardrobePackageNpcRuntime.skinFor(this.method_5667(), skin);
		}
		return WardrobeActorSkinRuntime.skinFor(this.method_5628(), skin);
	}

	public boolean method_7348(class_1664 part) {
		return true;
	}

	public boolean method_7325() {
		return false;
	}

	public boolean method_7337() {
		return false;
	}

	public boolean method_5810() {
		return false;
	}

	@Override
	public void method_5773() {
		// Pose is captured before the inherited update and written back after it, undoing any
		// movement or turn it made.
		double x = this.method_23317();
		double y = this.method_23318();
		double z = this.method_23321();
		float yaw = this.method_36454();
		float pitch = this.method_36455();
		float bodyYaw = this.field_6283;
		float headYaw = this.field_6241;
		super.method_5773();
		this.method_5808(x, y, z, yaw, pitch);
		// Each yaw pair gets the same saved value so the two fields agree.
		this.field_6220 = bodyYaw;
		this.field_6283 = bodyYaw;
		this.field_6259 = headYaw;
		this.field_6241 = headYaw;
		this.method_18799(class_243.field_1353);
		this.resetIdleAnimation();
	}

	/**
	 * Actors owned by WardrobePackageNpcRuntime in development builds keep their own animation.
	 * Other actors get the idle policy, a stopped walk animation, each coordinate pair set to the
	 * current position and the four float fields zeroed, so no motion since the last call remains.
	 */
	private void resetIdleAnimation() {
		if (
				SybevexBuildProfile.development()
						&& WardrobePackageNpcRuntime.owns(this)
		) {
			return;
		}
		WardrobeIdleAnimationPolicy.apply(this, this.method_18276());
		NativeWalkAnimations.stop(this.field_42108);
		this.field_7524 = this.field_7500 = this.method_23317();
		this.field_7502 = this.field_7521 = this.method_23318();
		this.field_7522 = this.field_7499 = this.method_23321();
		this.field_7483 = 0.0f;
		this.field_7505 = 0.0f;
		this.field_5973 = 0.0f;
		this.field_6039 = 0.0f;
	}

	@Override
	public class_1799 method_6118(class_1304 slot) {
		// The chest slot comes from the render state only when that state is a PlayerRenderState
		// whose id is a preview actor; every other slot or case uses stored equipment.
		if (
				slot == class_1304.field_6174
						&& NativeRenderStates.current(this) instanceof PlayerRenderState state
						&& WardrobeTemporaryWorld.isPreviewActor(state.id)
		) {
			return state.chestItem;
		}
		return super.method_6118(slot);
	}

	public boolean method_5863() {
		return false;
	}

	void apply(NativeWardrobeActors.Snapshot next) {
		// The server keeps the same Snapshot object until something changes, so this reference
		// check makes repeated ticks cost nothing.
		if (this.applied == next) {
			return;
		}
		NativeWardrobeActors.Snapshot previous = this.applied;

		// previous == null forces every setter below to run on the first apply.
		if (previous == null || !next.profile.equals(previous.profile)) {
			this.setProfile(next.profile);
		}
		if (
				previous == null
						|| next.x != previous.x
						|| next.y != previous.y
						|| next.z != previous.z
						|| next.yaw != previous.yaw
						|| next.pitch != previous.pitch
		) {
			// Position and both angles are set together when any one of the five differs.
			this.method_5808(next.x, next.y, next.z, next.yaw, next.pitch);
		}
		if (previous == null || next.bodyYaw != previous.bodyYaw) {
			this.field_6283 = this.field_6220 = next.bodyYaw;
		}
		if (previous == null || next.headYaw != previous.headYaw) {
			this.field_6241 = this.field_6259 = next.headYaw;
		}
		if (previous == null || next.pose != previous.pose) {
			this.method_18380(next.pose);
		}
		if (previous == null || next.crouching != previous.crouching) {
			this.method_5660(next.crouching);
		}
		if (previous == null || next.swimming != previous.swimming) {
			this.method_5796(next.swimming);
		}
		if (previous == null || next.invisible != previous.invisible) {
			this.method_5648(next.invisible);
		}
		if (previous == null || next.glowing != previous.glowing) {
			this.method_5834(next.glowing);
		}
		if (previous == null || !Objects.equals(next.name, previous.name)) {
			this.method_5665(next.name);
		}
		if (previous == null || next.nameVisible != previous.nameVisible) {
			this.method_5880(next.nameVisible);
		}
		if (previous == null || next.scale != previous.scale) {
			// If method_5996 returns no attribute instance, the scale change is dropped.
			class_1324 scale = this.method_5996(class_5134.field_47760);
			if (scale != null) {
				scale.method_6192(next.scale);
			}
		}
		// Slots are compared by index, so Snapshot.equipment must follow EQUIPMENT order. Each
		// changed stack goes through method_7972, as the Snapshot constructor does for stacks it
		// reads.
		for (int index = 0; index < NativeWardrobeActors.EQUIPMENT.length; index++) {
			if (
					previous == null
							|| !class_1799.method_7973(next.equipment[index], previous.equipment[index])
			) {
				this.method_5673(NativeWardrobeActors.EQUIPMENT[index], next.equipment[index].method_7972());
			}
		}
		this.method_18799(class_243.field_1353);
		this.method_24830(true);
		this.resetIdleAnimation();
		// applied is recorded last, so if a setter above throws, the next call compares against
		// the older snapshot again.
		this.applied = next;
	}
}
