/*
 * Saves the nine transform fields of one class_630 part and writes them back later, so a part can
 * be posed freely and then returned exactly to its earlier values.
 */
package dev.sybevex.editor.minecraft;

import net.minecraft.class_630;

/** The position (model units), rotation (radians) and scale of one model part. */
record NativeModelPose(float x, float y, float z, float xRot, float yRot, float zRot,
                       float xScale, float yScale, float zScale) {
    /**
     * Reads the fields in the same order that restore writes them, so restore(capture(part))
     * leaves the part unchanged.
     */
    static NativeModelPose capture(class_630 part) {
        return new NativeModelPose(part.field_3657, part.field_3656, part.field_3655,
                part.field_3654, part.field_3675, part.field_3674,
                part.field_37938, part.field_37939, part.field_37940);
    }

    void restore(class_630 part) {
        part.field_3657 = x;
        part.field_3656 = y;
        part.field_3655 = z;
        part.field_3654 = xRot;
        part.field_3675 = yRot;
        part.field_3674 = zRot;
        part.field_37938 = xScale;
        part.field_37939 = yScale;
        part.field_37940 = zScale;
    }
}
