/*
 * Caches, for each sprite, whether its "gui" metadata section sets scaling.stretch_inner, reading
 * the sprite's PNG resource once.
 */
package dev.sybevex.editor.minecraft.compat;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1058;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3270;
import net.minecraft.class_3298;
import net.minecraft.class_3518;

final class NativeSpriteMetadata
{
	/**
	 * Weak keys let an entry disappear once its sprite is no longer referenced anywhere else.
	 */
	private static final Map<class_1058, Boolean> STRETCH = new WeakHashMap<>();
	private static final class_3270<Boolean> GUI = new class_3270<>() {
		@Override
		public String method_14420()
		{
			return "gui";
		}

		@Override
		public Boolean method_14421(JsonObject json)
		{
			JsonObject scaling = class_3518.method_15281(json, "scaling", new JsonObject());
			// A missing "scaling" object and a missing "stretch_inner" value both read as false.
			return class_3518.method_15258(scaling, "stretch_inner", false);
		}
	};

	private NativeSpriteMetadata()
	{
	}

	static boolean stretchInner(class_1058 sprite)
	{
		return STRETCH.computeIfAbsent(sprite, value -> {
			class_2960 id = value.method_45851().method_45816().method_45134(path -> "textures/gui/sprites/" + path + ".png");
			Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(id);
			if (resource.isEmpty()) {
				// A missing resource caches false. An IOException is rethrown unchecked and
				// nothing is cached, so the next call tries again.
				return false;
			}
			try {
				return resource.get().method_14481().method_43041(GUI).orElse(false);
			} catch (IOException failure) {
				throw new UncheckedIOException("Cannot read GUI sprite metadata: " + id, failure);
			}
		});
	}
}
