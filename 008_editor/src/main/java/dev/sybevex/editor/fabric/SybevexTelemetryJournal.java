/*
 * Formats at most 32 acceptable stack frames as class.method:line strings and skips null frames
 * and frames whose names fail the pattern.
 */
package dev.sybevex.editor.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns stack frames into the only form telemetry ever carries: class, method and line. File names,
 * module names and class-loader names are left out, and a frame whose names hold anything but
 * Java identifier characters is dropped.
 */
final class SybevexTelemetryJournal {
	private static final int MAXIMUM_FRAMES = 32;
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.$<>]{1,160}");

	private SybevexTelemetryJournal() {
	}

	static List<String> frames(StackTraceElement[] stack) {
		List<String> frames = new ArrayList<>();
		if (stack == null) {
			return frames;
		}
		for (StackTraceElement frame : stack) {
			// Only frames that are kept count toward the cap, so skipped frames never use up room.
			if (frames.size() == MAXIMUM_FRAMES) {
				break;
			}
			if (frame == null || !NAME.matcher(frame.getClassName()).matches()
					|| !NAME.matcher(frame.getMethodName()).matches()) {
				continue;
			}
			frames.add(frame.getClassName() + "." + frame.getMethodName()
					+ (frame.getLineNumber() >= 0 ? ":" + frame.getLineNumber() : ""));
		}
		return frames;
	}
}
