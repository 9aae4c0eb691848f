/*
 * Produces class_8685 skin values for previews from a source skin. wearerSource picks the live
 * skin or the account skin. The builders copy the source with a replaced first texture and a
 * chosen model type, and null out other fields. Every builder keeps comp_1630 from the source.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_8685;

final class PreviewMannequinSkin {
	/**
	 * Built once: the ids "entity/mannequin/wide" and "entity/mannequin/slim", with paths
	 * rewritten by resourceBody.
	 */
	private static final class_2960 WIDE_BODY = resourceBody("wide");
	private static final class_2960 SLIM_BODY = resourceBody("slim");

	private PreviewMannequinSkin() {
	}

	static class_8685 wearerSource(class_8685 liveSkin, Supplier<class_8685> accountSkin) {
		// The live skin wins; the supplier is called only when it is null, and a null result
		// throws.
		if (liveSkin != null) return liveSkin;
		return Objects.requireNonNull(
				Objects.requireNonNull(accountSkin, "accountSkin").get(),
				"accountSkin returned null");
	}

	static class_8685 withMannequinBody(class_8685 source) {
		class_8685 checkedSource = Objects.requireNonNull(source, "source");
		// Keeps the source's own model type, so a slim source gets SLIM_BODY and any other gets
		// WIDE_BODY.
		return withMannequinBody(checkedSource, checkedSource.comp_1629());
	}

	static class_8685 forPreview(class_8685 source, boolean mannequinBody) {
		return mannequinBody ? withMannequinBody(source) : Objects.requireNonNull(source, "source");
	}

	static class_8685 withMannequinBody(class_8685 source, class_8685.class_7920 modelType) {
		class_8685 checkedSource = Objects.requireNonNull(source, "source");
		class_8685.class_7920 checkedModel = Objects.requireNonNull(modelType, "modelType");
		// Swaps in the mannequin texture for the model, sets the second field to null, and copies
		// the third, fourth and sixth from the source.
		return new class_8685(
				bodyFor(checkedModel),
				null,
				checkedSource.comp_1627(),
				checkedSource.comp_1628(),
				checkedModel,
				checkedSource.comp_1630());
	}

	static class_8685 withPlayerBodyModel(class_8685 source, class_8685.class_7920 modelType) {
		class_8685 checkedSource = Objects.requireNonNull(source, "source");
		// Keeps the source's first two fields, nulls the third and fourth, and replaces only the
		// model type.
		return new class_8685(
				checkedSource.comp_1626(),
				checkedSource.comp_1911(),
				null,
				null,
				Objects.requireNonNull(modelType, "modelType"),
				checkedSource.comp_1630());
	}

	static class_8685 withIsolatedBody(class_8685 source, class_8685.class_7920 modelType, class_2960 textureId) {
		class_8685 checkedSource = Objects.requireNonNull(source, "source");
		class_2960 checkedTexture = Objects.requireNonNull(textureId, "textureId");
		// Keeps only the given texture, the given model and the source's sixth field; every other
		// field is null.
		return new class_8685(
				checkedTexture,
				null,
				null,
				null,
				Objects.requireNonNull(modelType, "modelType"),
				checkedSource.comp_1630());
	}

	static class_2960 bodyFor(class_8685.class_7920 modelType) {
		// field_41122 selects the slim body; every other model type falls back to the wide body.
		return Objects.requireNonNull(modelType, "modelType") == class_8685.class_7920.field_41122
				? SLIM_BODY
				: WIDE_BODY;
	}

	private static class_2960 resourceBody(String modelName) {
		// For "wide", the path "entity/mannequin/wide" becomes
		// "textures/entity/mannequin/wide.png".
		return SybevexResourceIds.id("entity/mannequin/" + modelName)
				.method_45134(path -> "textures/" + path + ".png");
	}
}
