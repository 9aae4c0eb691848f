/*
 * Holds a single realtime message, in which only the fields relevant to its type are filled. The
 * shorter constructors chain down to the canonical one and fill the newer trailing fields with
 * null, false or an empty list. The static factories build frames of fixed types: a cape update, a
 * type-only frame, client settings and a balance. The compact constructor copies both lists, so
 * every frame holds immutable lists.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.MinecraftCapeUpdate;

import java.util.List;
import java.util.UUID;

record SybevexRealtimeFrame(
		String type,
		List<SybevexWardrobeApiProtocol.Equipment> players,
		SybevexWardrobeApiProtocol.Equipment player,
		String minecraftUuid,
		String code,
		String message,
		SybevexAdminPreview preview,
		String clearedPreviewId,
		List<SybevexRealtimeEmote> emotes,
		SybevexRealtimeEmote emote,
		java.util.UUID playbackId,
		SybevexWardrobeApiProtocol.ClientSettings clientSettings,
		Long balanceStars,
		boolean clientActionSupported,
		MinecraftCapeUpdate minecraftCape
) {
	/**
	 * List.copyOf throws NullPointerException for a null list or a null element, so callers must
	 * pass List.of() instead of null, as every constructor and factory below does.
	 */
	SybevexRealtimeFrame {
		players = List.copyOf(players);
		emotes = List.copyOf(emotes);
	}

	/**
	 * Leaves minecraftCape null, so only frames built through the canonical constructor or
	 * minecraftCape carry a cape update.
	 */
	SybevexRealtimeFrame(
			String type,
			List<SybevexWardrobeApiProtocol.Equipment> players,
			SybevexWardrobeApiProtocol.Equipment player,
			String minecraftUuid,
			String code,
			String message,
			SybevexAdminPreview preview,
			String clearedPreviewId,
			List<SybevexRealtimeEmote> emotes,
			SybevexRealtimeEmote emote,
			java.util.UUID playbackId,
			SybevexWardrobeApiProtocol.ClientSettings clientSettings,
			Long balanceStars,
			boolean clientActionSupported
	) {
		this(
				type,
				players,
				player,
				minecraftUuid,
				code,
				message,
				preview,
				clearedPreviewId,
				emotes,
				emote,
				playbackId,
				clientSettings,
				balanceStars,
				clientActionSupported,
				null
		);
	}

	/**
	 * Fills the emote, settings, balance and action fields with an empty list, nulls and false.
	 */
	SybevexRealtimeFrame(
			String type,
			List<SybevexWardrobeApiProtocol.Equipment> players,
			SybevexWardrobeApiProtocol.Equipment player,
			String minecraftUuid,
			String code,
			String message,
			SybevexAdminPreview preview,
			String clearedPreviewId
	) {
		this(
				type,
				players,
				player,
				minecraftUuid,
				code,
				message,
				preview,
				clearedPreviewId,
				List.of(),
				null,
				null,
				null,
				null,
				false
		);
	}

	/**
	 * Like the shorter form, but keeps the emote fields and defaults settings, balance and the
	 * action flag.
	 */
	SybevexRealtimeFrame(
			String type,
			List<SybevexWardrobeApiProtocol.Equipment> players,
			SybevexWardrobeApiProtocol.Equipment player,
			String minecraftUuid,
			String code,
			String message,
			SybevexAdminPreview preview,
			String clearedPreviewId,
			List<SybevexRealtimeEmote> emotes,
			SybevexRealtimeEmote emote,
			java.util.UUID playbackId
	) {
		this(
				type,
				players,
				player,
				minecraftUuid,
				code,
				message,
				preview,
				clearedPreviewId,
				emotes,
				emote,
				playbackId,
				null,
				null,
				false
		);
	}

	/**
	 * The top-level minecraftUuid is copied from update.playerId(), so the update must have a
	 * non-null player id, or toString throws.
	 */
	static SybevexRealtimeFrame minecraftCape(MinecraftCapeUpdate update) {
		return new SybevexRealtimeFrame(
				"minecraft.cape.updated",
				List.of(),
				null,
				update.playerId().toString(),
				null,
				null,
				null,
				null,
				List.of(),
				null,
				null,
				null,
				null,
				false,
				update
		);
	}

	static SybevexRealtimeFrame simple(String type) {
		return new SybevexRealtimeFrame(
				type,
				List.of(),
				null,
				null,
				null,
				null,
				null,
				null,
				List.of(),
				null,
				null,
				null,
				null,
				false
		);
	}

	/**
	 * Mirrors settings.minecraftUuid() into the frame's own minecraftUuid field next to the full
	 * settings.
	 */
	static SybevexRealtimeFrame clientSettings(
			SybevexWardrobeApiProtocol.ClientSettings settings
	) {
		return new SybevexRealtimeFrame(
				"client.settings.updated",
				List.of(),
				null,
				settings.minecraftUuid(),
				null,
				null,
				null,
				null,
				List.of(),
				null,
				null,
				settings,
				null,
				false
		);
	}

	/**
	 * The primitive balance is boxed into the nullable Long field, which every other type leaves
	 * null.
	 */
	static SybevexRealtimeFrame balance(long balanceStars) {
		return new SybevexRealtimeFrame(
				"balance.updated",
				List.of(),
				null,
				null,
				null,
				null,
				null,
				null,
				List.of(),
				null,
				null,
				null,
				balanceStars,
				false
		);
	}
}
