/*
 * Carries a reset flag and up to 16 replay emote states with their package bytes embedded,
 * registered once as a play-phase server-to-client payload. The compact constructor enforces the
 * count, single-state and total-size rules. read repeats those checks while it decodes, so
 * oversized or malformed input fails as a DecoderException before a payload is built. write and
 * read must handle the fields in the same order.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ReplayEmotePayload(boolean reset, List<ReplayEmoteState> states) implements class_8710 {
	public static final int MAXIMUM_STATES = 16;
	/**
	 * Per-package cap handed to the byte-array reader, so one package can fill at most half of the
	 * 64 MiB total.
	 */
	public static final int MAXIMUM_EMBEDDED_PACKAGE_BYTES = 32 * 1024 * 1024;
	public static final int MAXIMUM_TOTAL_EMBEDDED_PACKAGE_BYTES = 64 * 1024 * 1024;
	/**
	 * The total package cap plus 16 KiB, which leaves room for the flag, count, UUIDs, timings and
	 * file names that surround the package bytes.
	 */
	public static final int MAXIMUM_WIRE_BYTES = 64 * 1024 * 1024 + 16 * 1024;

	public static final class_8710.class_9154<ReplayEmotePayload> TYPE = new class_8710.class_9154<>(
			SybevexResourceIds.id("flashback_emote_v1")
	);
	public static final class_9139<class_9129, ReplayEmotePayload> CODEC = class_9139.method_56438(
			ReplayEmotePayload::write,
			ReplayEmotePayload::read
	);

	/**
	 * Read and written only inside the synchronized registerType, so concurrent callers register
	 * the type at most once.
	 */
	private static boolean registered;

	public ReplayEmotePayload {
		// The list is copied before it is checked, so later changes to the caller's list cannot
		// undo the checks; List.copyOf also rejects null elements.
		states = List.copyOf(Objects.requireNonNull(states, "states"));
		if (states.size() > MAXIMUM_STATES) {
			throw new IllegalArgumentException("Replay emote state count exceeds its limit");
		}
		// A non-reset event carries exactly one state, while a reset may carry anywhere from zero
		// to 16, including an empty list.
		if (!reset && states.size() != 1) {
			throw new IllegalArgumentException("A replay emote event must contain one state");
		}
		// The sum is taken as a long, so sixteen large arrays cannot overflow int before the
		// comparison with the 64 MiB cap.
		long packageBytes = states.stream()
				.mapToLong(state -> state.packageBytesUnsafe().length)
				.sum();
		if (packageBytes > MAXIMUM_TOTAL_EMBEDDED_PACKAGE_BYTES) {
			throw new IllegalArgumentException("Replay emote packages exceed their total limit");
		}
	}

	@Override
	public class_8710.class_9154<ReplayEmotePayload> method_56479() {
		return TYPE;
	}

	public static synchronized void registerType() {
		if (registered) {
			return;
		}
		NativePayloadRegistry.register(
				PayloadTypeRegistry.playS2C(),
				TYPE,
				CODEC,
				MAXIMUM_WIRE_BYTES
		);
		// Set only after register returns, so a registration that throws leaves the flag false and
		// a later call tries again.
		registered = true;
	}

	/**
	 * The order of these writes is the wire format, and read consumes the same sequence.
	 */
	private void write(class_9129 buffer) {
		buffer.method_52964(reset);
		buffer.method_10804(states.size());
		for (ReplayEmoteState state : states) {
			buffer.method_10797(state.playerId());
			buffer.method_10797(state.playbackId());
			buffer.method_52964(state.playing());
			buffer.method_10791(state.timelineMillis());
			buffer.method_10791(state.playbackAgeMillis());
			// The same 255 cap is passed when read decodes the name.
			buffer.method_10788(state.sourceFileName(), 255);
			buffer.method_10813(state.packageBytesUnsafe());
		}
	}

	private static ReplayEmotePayload read(class_9129 buffer) {
		boolean reset = buffer.readBoolean();
		int count = buffer.method_10816();
		// Rejecting the count before any state is read keeps the ArrayList allocation at 16 or
		// fewer and stops a negative decoded value.
		if (count < 0 || count > MAXIMUM_STATES || (!reset && count != 1)) {
			throw new DecoderException("Replay emote state count is invalid");
		}
		List<ReplayEmoteState> states = new ArrayList<>(count);
		long totalBytes = 0;
		for (int index = 0; index < count; index++) {
			UUID playerId = buffer.method_10790();
			UUID playbackId = buffer.method_10790();
			boolean playing = buffer.readBoolean();
			long timelineMillis = buffer.method_10792();
			long playbackAgeMillis = buffer.method_10792();
			String sourceFileName = buffer.method_10800(255);
			// Each array is capped at 32 MiB as it is read, and the running total is checked after
			// each one. For example, two 32 MiB packages reach exactly 64 MiB and pass, but any
			// non-empty third package fails.
			byte[] packageBytes = buffer.method_10803(MAXIMUM_EMBEDDED_PACKAGE_BYTES);
			totalBytes += packageBytes.length;
			if (totalBytes > MAXIMUM_TOTAL_EMBEDDED_PACKAGE_BYTES) {
				throw new DecoderException("Replay emote packages exceed their total limit");
			}
			try {
				states.add(new ReplayEmoteState(
						playerId,
						playbackId,
						playing,
						timelineMillis,
						playbackAgeMillis,
						sourceFileName,
						packageBytes
				));
			} catch (RuntimeException exception) {
				// Validation failures thrown by the state itself are rewrapped, so the network
				// layer sees a decoding error.
				throw new DecoderException("Replay emote state is invalid", exception);
			}
		}
		return new ReplayEmotePayload(reset, states);
	}
}
