/*
 * Builds, once when the class loads, a supplier that reports whether a shader pack is in use.
 * requiresPipDepthWorkaround consults it only when no world is loaded. detect resolves the Iris
 * methods reflectively, and if the class or any method is missing, the supplier always returns
 * false.
 */
package dev.sybevex.editor.minecraft;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Detects whether an Iris shader pack is active so the picture-in-picture depth workaround applies
 * only while no world is loaded.
 */
public final class IrisMenuShaderCompatibility {
    private static final BooleanSupplier ENABLED_PACK = detect();

    private IrisMenuShaderCompatibility() {}

    public static boolean requiresPipDepthWorkaround(boolean worldLoaded) {
        return !worldLoaded && ENABLED_PACK.getAsBoolean();
    }

    private static BooleanSupplier detect() {
        try {
            return detect(Class.forName("net.irisshaders.iris.Iris"));
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return () -> false;
        }
    }

    /**
     * All method lookups happen here once; the returned lambda only invokes them, and any
     * reflective failure inside it yields false rather than an exception.
     */
    static BooleanSupplier detect(Class<?> irisType) {
        try {
            Method getConfig = irisType.getMethod("getIrisConfig");
            Method shadersEnabled =
                getConfig.getReturnType().getMethod("areShadersEnabled");
            Method getPack = irisType.getMethod("getCurrentPack");
            Method depthOverrideActive = irisType.getMethod("isPackInUseQuick");
            return () -> {
                try {
                    Object config = getConfig.invoke(null);
                    // All three checks must pass: shaders enabled in the config, getCurrentPack
                    // returning a non-empty Optional, and isPackInUseQuick returning true. A null
                    // or non-Optional result counts as inactive.
                    if (config == null || !Boolean.TRUE.equals(shadersEnabled.invoke(config))) return false;
                    Object currentPack = getPack.invoke(null);
                    if (!(currentPack instanceof Optional<?> pack) || pack.isEmpty()) return false;
                    return Boolean.TRUE.equals(depthOverrideActive.invoke(null));
                } catch (ReflectiveOperationException | LinkageError failure) {
                    return false;
                }
            };
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return () -> false;
        }
    }
}
