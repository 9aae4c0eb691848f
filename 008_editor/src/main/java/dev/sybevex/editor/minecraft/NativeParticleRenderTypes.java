/*
 * Builds class_1921 instances whose setup and teardown hooks bind one texture and switch shared
 * states according to a NativePipeline. It memoises them per texture and pipeline, so repeated
 * create calls return the same object until the cache is cleared.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.editor.minecraft.compat.NativePipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_757;

final class NativeParticleRenderTypes extends class_1921 {
	private static final class_4668.class_5942 NATIVE_PARTICLE_SHADER =
		new class_4668.class_5942(class_757::method_34546);
	/**
	 * Keyed by texture; each array has one slot per NativePipeline constant, indexed by ordinal
	 * and filled lazily by create.
	 */
	private static final Map<class_2960, class_1921[]> TYPES = new HashMap<>();

	private NativeParticleRenderTypes(class_2960 texture, NativePipeline pipeline) {
		super(
			"sybevex_particle",
			class_290.field_1584,
			class_293.class_5596.field_27382,
			1536,
			false,
			false,
			() -> {
				NATIVE_PARTICLE_SHADER.method_23516();
				RenderSystem.setShaderTexture(0, texture);
				(pipeline == NativePipeline.ADDITIVE_PARTICLE
					? field_21367
					: field_21370).method_23516();
				(pipeline.isCull() ? field_21344 : field_21345).method_23516();
				field_21383.method_23516();
				field_25281.method_23516();
				field_21349.method_23516();
			},
			() -> {
				// Teardown calls method_23518 on the same state objects that setup enabled, in
				// reverse order; the shader texture set through RenderSystem is not reset here.
				field_21349.method_23518();
				field_25281.method_23518();
				field_21383.method_23518();
				(pipeline.isCull() ? field_21344 : field_21345).method_23518();
				(pipeline == NativePipeline.ADDITIVE_PARTICLE
					? field_21367
					: field_21370).method_23518();
				NATIVE_PARTICLE_SHADER.method_23518();
			}
		);
	}

	static void clear() {
		TYPES.clear();
	}

	static class_1921 create(class_2960 texture, NativePipeline pipeline) {
		// The limit counts textures, not instances, and the check runs before the lookup. With 256
		// textures held, even a call for an already cached texture wipes the map and gets a new
		// instance.
		if (TYPES.size() >= 256) {
			TYPES.clear();
		}
		var types = TYPES.computeIfAbsent(texture, ignored -> new class_1921[NativePipeline.values().length]);
		int index = pipeline.ordinal();
		if (types[index] == null) {
			types[index] = new NativeParticleRenderTypes(texture, pipeline);
		}
		return types[index];
	}
}
