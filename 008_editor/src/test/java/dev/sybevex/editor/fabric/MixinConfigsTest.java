/*
 * Checks the mixin configs without starting the game. It reads fabric.mod.json for the config
 * names and adds the one registered at run time. It then loads each listed class's bytecode with
 * ASM and checks that the class carries @Mixin and that the test's class loader can find every
 * target. Configs with a plugin and classes marked @Pseudo skip the target check, and the total
 * number of listed mixins is pinned.
 */
package dev.sybevex.editor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** Every class a mixin config lists is a mixin whose target exists, unless a plugin or @Pseudo gates it. */
class MixinConfigsTest {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;";
    /**
     * Class.forName with this loader and initialize false only checks that a class can be found,
     * without running its static initializers.
     */
    private static final ClassLoader LOADER = MixinConfigsTest.class.getClassLoader();

    @Test
    void everyListedClassIsAMixinOnATargetThatExists() throws Exception {
        List<String> configs = new ArrayList<>();
        for (JsonElement name : json("fabric.mod.json").getAsJsonArray("mixins")) {
            configs.add(name.getAsString());
        }
        // Added at run time by EssentialLoaderBootstrapMixin, so not in fabric.mod.json.
        assertFalse(configs.contains("sybevex.essential.stage2.mixins.json"));
        // Asserted absent first and only then added, so it is never counted twice.
        configs.add("sybevex.essential.stage2.mixins.json");
        int mixins = 0;
        for (String config : configs) {
            JsonObject root = json(config);
            String plugin = root.has("plugin") ? root.get("plugin").getAsString() : null;
            if (plugin != null) {
                // A named plugin must load and implement IMixinConfigPlugin, even though its
                // mixins skip the target check.
                assertTrue(IMixinConfigPlugin.class.isAssignableFrom(Class.forName(plugin, false, LOADER)), plugin);
            }
            for (String side : List.of("mixins", "client", "server")) {
                if (!root.has(side)) continue;
                for (JsonElement entry : root.getAsJsonArray(side)) {
                    // Entries are relative to the config's package: package a.b with entry C gives
                    // a.b.C.
                    String name = root.get("package").getAsString() + "." + entry.getAsString();
                    ClassNode node = classNode(name);
                    AnnotationNode mixin = annotation(node, MIXIN);
                    assertNotNull(mixin, name + " is not a mixin");
                    // Mixin lets a plugin skip a mixin and lets @Pseudo name a missing target, so
                    // for neither can a missing target be treated as an error.
                    boolean gated = plugin != null || annotation(node, PSEUDO) != null;
                    // Gated mixins must still name at least one target, because targets asserts
                    // that the list is not empty.
                    for (String target : targets(mixin)) {
                        assertTrue(gated || exists(target), name + " targets missing " + target);
                    }
                    mixins++;
                }
            }
        }
        // Every mixin class of the tree but PictureInPictureRendererAccessor (a later game version's class).
        assertEquals(91, mixins);
    }

    private static List<String> targets(AnnotationNode mixin) {
        List<String> targets = new ArrayList<>();
        // AnnotationNode.values alternates names and values, so names sit at even indexes and
        // values at odd ones; only list values can hold targets.
        for (int index = 0; index < mixin.values.size(); index += 2) {
            Object value = mixin.values.get(index + 1);
            if (!(value instanceof List<?> list)) continue;
            for (Object target : list) {
                // value entries arrive as ASM Types and targets entries as internal-name strings,
                // so "a/b/C" becomes "a.b.C".
                if (target instanceof Type type) targets.add(type.getClassName());
                else if ("targets".equals(mixin.values.get(index))) targets.add(((String) target).replace('/', '.'));
            }
        }
        assertFalse(targets.isEmpty());
        return targets;
    }

    private static boolean exists(String name) {
        try {
            Class.forName(name, false, LOADER);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    private static AnnotationNode annotation(ClassNode node, String descriptor) {
        // @Mixin and @Pseudo are kept in the class file but not at run time, so ASM lists them
        // among the invisible annotations.
        if (node.invisibleAnnotations == null) return null;
        return node.invisibleAnnotations.stream().filter(a -> a.desc.equals(descriptor)).findFirst().orElse(null);
    }

    private static ClassNode classNode(String name) throws IOException {
        try (InputStream input = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            assertNotNull(input, name + " does not exist");
            ClassNode node = new ClassNode();
            // SKIP_CODE leaves method bodies unread, since only the class's annotations are
            // needed.
            new ClassReader(input).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream input = LOADER.getResourceAsStream(resource)) {
            assertNotNull(input, resource);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
