/*
 * Turns decoded wardrobe API JSON into SybevexSkinRuntime descriptors and state, using
 * SybevexWardrobeApiProtocol helpers to check object shape, field sets, string lengths and integer
 * ranges. state validates each stored-skin row, then passes a copy stripped of its extra fields to
 * descriptor. It also rejects duplicate IDs and an active skin ID that names no listed skin.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexSkinRuntime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class SybevexSkinProtocol {
	private SybevexSkinProtocol() {
	}

	/**
	 * A null input means no skin and returns null rather than throwing.
	 */
	static SybevexSkinRuntime.Descriptor descriptor(Object raw) {
		if (raw == null) {
			return null;
		}
		Map<String, Object> row = SybevexWardrobeApiProtocol.object(raw, "skin");
		SybevexWardrobeApiProtocol.fields(row, "id", "model", "sha256", "byteCount", "downloadPath");
		// byteCount is checked against the bounds 33 and 1048576 before toIntExact narrows it to
		// int.
		return new SybevexSkinRuntime.Descriptor(
				text(row, "id", 36),
				text(row, "model", 4),
				text(row, "sha256", 64),
				Math.toIntExact(SybevexWardrobeApiProtocol.integer(row.get("byteCount"), "byteCount", 33L, 1048576L)),
				text(row, "downloadPath", 256)
		);
	}

	static SybevexSkinRuntime.State state(String json) {
		Map<String, Object> root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "skins");
		SybevexWardrobeApiProtocol.fields(root, "skins", "activeSkinId", "equipmentRevision", "limit");
		var skins = new ArrayList<SybevexSkinRuntime.Stored>();
		var ids = new HashSet<String>();
		for (Object raw : SybevexWardrobeApiProtocol.array(root.get("skins"), "skins", 50)) {
			Map<String, Object> row = SybevexWardrobeApiProtocol.object(raw, "stored skin");
			SybevexWardrobeApiProtocol.fields(row, Set.of("restricted"), "id", "name", "model", "sha256", "byteCount", "downloadPath", "createdAt");
			String name = text(row, "name", 64);
			// The parsed instant is thrown away; the call only makes a malformed createdAt throw.
			Instant.parse(text(row, "createdAt", 64));
			// Copies the row and removes the stored-only keys, so descriptor receives just the
			// five asset fields it expects.
			var asset = new LinkedHashMap<>(row);
			asset.remove("name");
			asset.remove("createdAt");
			asset.remove("restricted");
			SybevexSkinRuntime.Descriptor skin = descriptor(asset);
			if (!ids.add(skin.id())) {
				throw new IllegalArgumentException("Duplicate skin");
			}
			// A missing restricted key counts as restricted; only an explicit false marks the skin
			// unrestricted.
			skins.add(new SybevexSkinRuntime.Stored(skin, name, !row.containsKey("restricted") || SybevexWardrobeApiProtocol.bool(row.get("restricted"), "restricted")));
		}
		// An absent or JSON-null activeSkinId both mean no active skin.
		String active = root.get("activeSkinId") == null ? null : text(root, "activeSkinId", 36);
		if (active != null && !ids.contains(active)) {
			throw new IllegalArgumentException("Unknown active skin");
		}
		// equipmentRevision is bounded by 0 and 2^53−1, and limit by 1 and 50, the same 50 that
		// caps the skins array above.
		return new SybevexSkinRuntime.State(skins, active, SybevexWardrobeApiProtocol.integer(root.get("equipmentRevision"), "equipmentRevision", 0L, 9007199254740991L), Math.toIntExact(SybevexWardrobeApiProtocol.integer(root.get("limit"), "limit", 1L, 50L)));
	}

	private static String text(Map<String, Object> row, String key, int maximum) {
		return SybevexWardrobeApiProtocol.string(row.get(key), key, maximum);
	}
}
