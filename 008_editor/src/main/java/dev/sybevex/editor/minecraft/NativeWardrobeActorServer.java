/*
 * Server-side class_1531 subclass. It registers its UUID with the active session when constructed.
 * After each setProfile and method_5773 call it stores a new Snapshot in the session only when its
 * state no longer matches the stored one. Yaw setters write the body and head yaw fields directly,
 * and method_5773 restores them after the inherited update. Removal drops its snapshot so tick
 * discards the client view.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1531;
import net.minecraft.class_3218;
import net.minecraft.class_9296;

/** Inert server-side actor that publishes its state as snapshots for the client view. */
public final class NativeWardrobeActorServer extends class_1531 {
	private final NativeWardrobeActors.Session session;
	private class_9296 profile = NativeWardrobeActor.DEFAULT_PROFILE;

	public NativeWardrobeActorServer(class_3218 level) {
		super(class_1299.field_6131, level);
		// session throws unless a wardrobe world is active and this level is its level, so
		// construction elsewhere fails.
		this.session = NativeWardrobeActors.session(level);
		this.session.identities.add(this.method_5667());
		this.method_5875(true);
		this.method_5684(true);
		this.method_5803(true);
	}

	public void setProfile(class_9296 value) {
		this.profile = Objects.requireNonNull(value, "profile");
		this.publish();
	}

	class_9296 profile() {
		return this.profile;
	}

	@Override
	public void method_5773() {
		float bodyYaw = this.field_6283;
		float headYaw = this.field_6241;
		super.method_5773();
		this.field_6283 = bodyYaw;
		this.field_6241 = headYaw;
		this.publish();
	}

	@Override
	public void method_5636(float yaw) {
		this.field_6283 = yaw;
	}

	@Override
	public void method_5847(float yaw) {
		this.field_6241 = yaw;
	}

	@Override
	public void method_36456(float yaw) {
		super.method_36456(yaw);
		this.field_6241 = yaw;
		this.field_6283 = yaw;
	}

	private void publish() {
		// A removed actor, or one whose session has been replaced, publishes nothing.
		if (this.method_31481() || !NativeWardrobeActors.current(this.session)) {
			return;
		}
		NativeWardrobeActors.Snapshot previous = this.session.snapshots.get(this.method_5628());
		if (previous == null || !previous.matches(this)) {
			// Passing previous lets the new Snapshot reuse its name and equipment array when they
			// are unchanged.
			this.session.snapshots.put(this.method_5628(), new NativeWardrobeActors.Snapshot(this, previous));
		}
	}

	@Override
	public void method_5650(class_1297.class_5529 reason) {
		super.method_5650(reason);
		this.session.snapshots.remove(this.method_5628());
	}
}
