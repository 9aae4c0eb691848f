/*
 * Shares wardrobe actor state between server and client through one static active Session. Server
 * actors write Snapshots keyed by entity id into it. tick, run with the client, replaces matching
 * client entities with NativeWardrobeActor views and feeds each view its snapshot. Views are held
 * in a plain map together with the client level they belong to. Whenever the session, integrated
 * server, dimension or level stops matching, all views are discarded. clear drops the session and
 * the views.
 */
package dev.sybevex.editor.minecraft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1531;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_638;
import net.minecraft.class_9296;

/** Wardrobe actor sessions and the client-side views reconciled from their snapshots. */
public final class NativeWardrobeActors {
	/**
	 * Slot order shared by Snapshot.equipment and NativeWardrobeActor.apply; both index arrays of
	 * this length.
	 */
	static final class_1304[] EQUIPMENT = {
			class_1304.field_6173,
			class_1304.field_6171,
			class_1304.field_6166,
			class_1304.field_6172,
			class_1304.field_6174,
			class_1304.field_6169
	};

	/**
	 * volatile because current, isPreviewIdentity, suppressMetadata and tick read it without the
	 * lock that session holds while setting it.
	 */
	private static volatile Session active;
	private static class_638 clientLevel;
	/**
	 * Maps entity id to the view tick created; an entry counts only while clientLevel holds that
	 * same object under that id.
	 */
	private static final Map<Integer, NativeWardrobeActor> views = new HashMap<>();

	private NativeWardrobeActors() {}

	/**
	 * Creates the session on the first call and binds it to that level; later calls must pass the
	 * same level until clear. Throws when no wardrobe world is active or when it discards saves on
	 * close.
	 */
	static synchronized Session session(class_3218 level) {
		if (!WardrobeTemporaryWorld.isActive() || WardrobeTemporaryWorld.discardsSavesOnClose()) {
			throw new IllegalStateException("No wardrobe owns this actor");
		}
		if (active == null) {
			active = new Session(level);
		}
		if (active.level != level) {
			throw new IllegalStateException("Wardrobe actor belongs to another world");
		}
		return active;
	}

	static boolean current(Session session) {
		return active == session;
	}

	public static boolean isPreviewIdentity(UUID id) {
		Session current = active;
		return current != null && id != null && current.identities.contains(id);
	}

	/**
	 * True only when the id has a snapshot and the client entity at that id is the very view
	 * registered for it, with the snapshot's UUID; any level, session or server mismatch gives
	 * false.
	 */
	public static boolean suppressMetadata(class_638 level, int id) {
		Session current = active;
		if (
				current == null
						|| level != clientLevel
						|| !WardrobeTemporaryWorld.isActive()
						|| class_310.method_1551().method_1576() != current.level.method_8503()
		) {
			return false;
		}
		Snapshot snapshot = current.snapshots.get(id);
		return snapshot != null
				&& level.method_8469(id) instanceof NativeWardrobeActor actor
				&& actor == views.get(id)
				&& snapshot.uuid.equals(actor.method_5667());
	}

	static void tick(class_310 minecraft) {
		Session current = active;
		if (
				!WardrobeTemporaryWorld.isActive()
						|| current == null
						|| minecraft.field_1687 == null
						|| minecraft.method_1576() != current.level.method_8503()
						|| !minecraft.field_1687.method_27983().equals(current.level.method_27983())
		) {
			clearViews();
			return;
		}
		// A new client level makes every view stale, since their ids belong to the old level.
		if (clientLevel != minecraft.field_1687) {
			clearViews();
			clientLevel = minecraft.field_1687;
		}

		// First pass drops views whose snapshot is gone or now has another UUID. The entity is
		// discarded only if the level still maps the id to this view.
		for (Iterator<Map.Entry<Integer, NativeWardrobeActor>> entry = views.entrySet().iterator(); entry.hasNext(); ) {
			Map.Entry<Integer, NativeWardrobeActor> actor = entry.next();
			Snapshot snapshot = current.snapshots.get(actor.getKey());
			if (snapshot == null || !snapshot.uuid.equals(actor.getValue().method_5667())) {
				if (clientLevel.method_8469(actor.getKey()) == actor.getValue()) {
					clientLevel.method_2945(actor.getKey(), class_1297.class_5529.field_26999);
				}
				entry.remove();
			}
		}
		// Second pass considers only client entities already at the snapshot's id with the
		// snapshot's UUID; others wait for a later tick.
		for (var data : current.snapshots.entrySet()) {
			Snapshot snapshot = data.getValue();
			class_1297 existing = clientLevel.method_8469(data.getKey());
			if (existing == null || !existing.method_5667().equals(snapshot.uuid)) {
				continue;
			}
			NativeWardrobeActor actor = views.get(data.getKey());
			if (existing != actor) {
				// A foreign entity that is not a class_1531 is left alone. A class_1531 is
				// replaced by a view with the same id and UUID, which gets the snapshot before it
				// is added.
				if (!(existing instanceof class_1531)) {
					continue;
				}
				clientLevel.method_2945(data.getKey(), class_1297.class_5529.field_26999);
				actor = new NativeWardrobeActor(clientLevel, snapshot.uuid);
				actor.method_5838(data.getKey());
				actor.apply(snapshot);
				clientLevel.method_53875(actor);
				clientLevel.method_18456().remove(actor);
				views.put(data.getKey(), actor);
			} else {
				actor.apply(snapshot);
			}
		}
	}

	static void clear() {
		active = null;
		clearViews();
	}

	/**
	 * Discards only entities the level still maps to the same view object, then forgets the level
	 * so the next tick records it again.
	 */
	private static void clearViews() {
		if (clientLevel != null) {
			for (var actor : views.entrySet()) {
				if (clientLevel.method_8469(actor.getKey()) == actor.getValue()) {
					clientLevel.method_2945(actor.getKey(), class_1297.class_5529.field_26999);
				}
			}
		}
		views.clear();
		clientLevel = null;
	}

	/**
	 * Snapshots and identities are concurrent collections so client-side readers can use them
	 * while server actors write.
	 */
	static final class Session {
		final class_3218 level;
		final Map<Integer, Snapshot> snapshots = new ConcurrentHashMap<>();
		/**
		 * UUIDs each server actor adds at construction; isPreviewIdentity checks them.
		 */
		final Set<UUID> identities = ConcurrentHashMap.newKeySet();

		Session(class_3218 level) {
			this.level = level;
		}
	}

	/**
	 * Copy of a server actor's visible state; apply compares two of these field by field, and
	 * matches compares one with a live actor.
	 */
	static final class Snapshot {
		final UUID uuid;
		final class_9296 profile;
		final double x;
		final double y;
		final double z;
		final double scale;
		final float yaw;
		final float pitch;
		final float bodyYaw;
		final float headYaw;
		final class_4050 pose;
		final boolean crouching;
		final boolean swimming;
		final boolean invisible;
		final boolean glowing;
		final boolean nameVisible;
		final class_2561 name;
		final class_1799[] equipment;

		Snapshot(NativeWardrobeActorServer actor, Snapshot previous) {
			this.uuid = actor.method_5667();
			this.profile = actor.profile();
			this.x = actor.method_23317();
			this.y = actor.method_23318();
			this.z = actor.method_23321();
			this.yaw = actor.method_36454();
			this.pitch = actor.method_36455();
			this.bodyYaw = actor.field_6283;
			this.headYaw = actor.field_6241;
			this.pose = actor.method_18376();
			this.crouching = actor.method_5715();
			this.swimming = actor.method_5681();
			this.invisible = actor.method_5767();
			this.glowing = actor.method_5851();
			// Keeps the previous name object when equal; otherwise stores method_27661 of the
			// current name, or null when there is none.
			this.name = previous != null && Objects.equals(previous.name, actor.method_5797())
					? previous.name : actor.method_5797() == null ? null : actor.method_5797().method_27661();
			this.nameVisible = actor.method_5807();
			this.scale = actor.method_45325(class_5134.field_47760);
			// Reusing the previous array when every slot still matches lets apply find equal
			// stacks and skip them.
			if (previous != null && previous.matchesEquipment(actor)) {
				this.equipment = previous.equipment;
			} else {
				this.equipment = new class_1799[EQUIPMENT.length];
				for (int index = 0; index < EQUIPMENT.length; index++) {
					this.equipment[index] = actor.method_6118(EQUIPMENT[index]).method_7972();
				}
			}
		}

		/**
		 * Must check every field the constructor reads; a field left out here would let publish
		 * keep a stale snapshot.
		 */
		boolean matches(NativeWardrobeActorServer actor) {
			return this.uuid.equals(actor.method_5667())
					&& this.profile.equals(actor.profile())
					&& this.x == actor.method_23317()
					&& this.y == actor.method_23318()
					&& this.z == actor.method_23321()
					&& this.yaw == actor.method_36454()
					&& this.pitch == actor.method_36455()
					&& this.bodyYaw == actor.field_6283
					&& this.headYaw == actor.field_6241
					&& this.pose == actor.method_18376()
					&& this.crouching == actor.method_5715()
					&& this.swimming == actor.method_5681()
					&& this.invisible == actor.method_5767()
					&& this.glowing == actor.method_5851()
					&& Objects.equals(this.name, actor.method_5797())
					&& this.nameVisible == actor.method_5807()
					&& this.scale == actor.method_45325(class_5134.field_47760)
					&& this.matchesEquipment(actor);
		}

		/**
		 * Compares slot by slot with method_7973 and stops at the first difference.
		 */
		private boolean matchesEquipment(NativeWardrobeActorServer actor) {
			for (int index = 0; index < EQUIPMENT.length; index++) {
				if (!class_1799.method_7973(
						this.equipment[index],
						actor.method_6118(EQUIPMENT[index])
				)) {
					return false;
				}
			}
			return true;
		}
	}
}
