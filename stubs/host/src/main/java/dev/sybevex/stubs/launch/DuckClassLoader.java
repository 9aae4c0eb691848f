// Stand-in for the host (the part of the mixin system that adds interfaces): a child-first class
// loader over the same class path that, when it defines a class some mixin of the mod's mixin configs
// targets, adds that mixin's interfaces with the mixin's own fields and concrete methods and gives
// its @Accessor and @Invoker methods bodies (a static one in the mixin interface itself reads, writes or
// calls the target's static member, which is made public). Each class it defines has the jar or folder it comes
// from as its code source, as the game's loader gives it. Injections (@Inject, @Redirect, @WrapMethod, ...) are
// not applied.
package dev.sybevex.stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class DuckClassLoader extends ClassLoader {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String[] SHARED = {"org.junit.", "org.opentest4j.", "org.apiguardian.", "org.lwjgl.",
            DuckClassLoader.class.getName()};

    /** Mixin class (internal name) by target class (internal name). */
    private final Map<String, List<String>> mixins = new HashMap<>();
    /** Mixin interfaces (internal names), made public so that the targets in other packages can implement them. */
    private final java.util.Set<String> duckInterfaces = new java.util.HashSet<>();

    DuckClassLoader(ClassLoader parent) {
        super("sybevex-duck", parent);
        try {
            for (URL mod : java.util.Collections.list(parent.getResources("fabric.mod.json"))) {
                JsonObject json = read(mod);
                for (JsonElement config : json.has("mixins") ? json.getAsJsonArray("mixins") : new JsonArray()) {
                    String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString()
                            : config.getAsString();
                    URL url = parent.getResource(name);
                    if (url != null) {
                        readConfig(read(url));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void readConfig(JsonObject config) throws IOException {
        String pkg = config.get("package").getAsString().replace('.', '/') + "/";
        // The client and server lists are read as well as the common one, so every listed mixin is
        // used on either side, whereas the real mixin system applies client mixins only on the
        // client and server mixins only on a dedicated server.
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (!config.has(side)) {
                continue;
            }
            for (JsonElement entry : config.getAsJsonArray(side)) {
                String mixin = pkg + entry.getAsString().replace('.', '/');
                byte[] bytes = bytes(mixin);
                if (bytes == null) {
                    continue;
                }
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                boolean duck = (node.access & Opcodes.ACC_INTERFACE) != 0 || !node.interfaces.isEmpty();
                AnnotationNode annotation = annotation(node.invisibleAnnotations, MIXIN);
                // A mixin that is not an interface and implements none is dropped here, so a mixin
                // made only of injections changes nothing, whereas the real mixin system applies
                // every mixin its configs list.
                if (!duck || annotation == null) {
                    continue;
                }
                if ((node.access & Opcodes.ACC_INTERFACE) != 0) {
                    duckInterfaces.add(mixin);
                }
                for (String target : targets(annotation)) {
                    mixins.computeIfAbsent(target, key -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    private static List<String> targets(AnnotationNode annotation) {
        List<String> targets = new ArrayList<>();
        for (int index = 0; annotation.values != null && index < annotation.values.size(); index += 2) {
            Object value = annotation.values.get(index + 1);
            for (Object each : value instanceof List<?> list ? list : List.of(value)) {
                if (each instanceof Type type) {
                    targets.add(type.getInternalName());
                } else if (each instanceof String name && "targets".equals(annotation.values.get(index))) {
                    targets.add(name.replace('.', '/'));
                }
            }
        }
        return targets;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = shared(name) ? null : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || !("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol()))) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes = transform(name.replace('.', '/'), bytes(name.replace('.', '/')));
                loaded = defineClass(name, bytes, 0, bytes.length, domain(url, name));
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class's code source, as the game's loader gives it: the jar or folder of the class path it comes from. */
    private ProtectionDomain domain(URL url, String name) throws ClassNotFoundException {
        String path = url.toString();
        String root = "jar".equals(url.getProtocol()) ? path.substring(4, path.indexOf("!/"))
                : path.substring(0, path.length() - (name.replace('.', '/') + ".class").length());
        try {
            return new ProtectionDomain(new CodeSource(URI.create(root).toURL(), (Certificate[]) null), null, this, null);
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static boolean shared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private byte[] transform(String target, byte[] bytes) {
        if (duckInterfaces.contains(target)) {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            node.access |= Opcodes.ACC_PUBLIC;
            String owner = mixins.entrySet().stream().filter(entry -> entry.getValue().contains(target))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            for (int index = 0; owner != null && index < node.methods.size(); index++) {
                MethodNode body = body(owner, node, node.methods.get(index));
                if (body != null && (body.access & Opcodes.ACC_STATIC) != 0) {
                    node.methods.set(index, body);
                }
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        }
        List<String> ducks = mixins.get(target);
        if (ducks == null) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (String mixin : ducks) {
            ClassNode duck = new ClassNode();
            new ClassReader(bytes(mixin)).accept(new ClassRemapper(duck, new SimpleRemapper(mixin, target)), 0);
            if ((duck.access & Opcodes.ACC_INTERFACE) != 0) {
                add(node.interfaces, mixin);
            } else {
                duck.interfaces.forEach(type -> add(node.interfaces, type));
                for (FieldNode field : duck.fields) {
                    if (annotation(field.visibleAnnotations, SHADOW) == null
                            && annotation(field.invisibleAnnotations, SHADOW) == null && !hasField(node, field.name)) {
                        node.fields.add(field);
                    }
                }
            }
            for (MethodNode method : duck.methods) {
                if ((method.access & Opcodes.ACC_STATIC) != 0 && body(target, node, method) != null) {
                    // A static accessor's body stays in the interface, outside the target.
                    String member = member(method);
                    node.fields.stream().filter(field -> field.name.equals(member)).forEach(field -> field.access = open(field.access));
                    node.methods.stream().filter(each -> each.name.equals(member)).forEach(each -> each.access = open(each.access));
                }
                // Constructors and static initialisers are never copied, so a value that the mixin
                // assigns to a copied field in its constructor or static block is lost, whereas
                // the real mixin system carries those assignments into the target.
                if (method.name.startsWith("<") || hasMethod(node, method.name, method.desc)) {
                    continue;
                }
                if ((method.access & Opcodes.ACC_ABSTRACT) != 0) {
                    MethodNode body = body(target, node, method);
                    if (body != null) {
                        node.methods.add(body);
                    }
                } else if ((duck.access & Opcodes.ACC_INTERFACE) == 0 && !injection(method)) {
                    node.methods.add(method);
                }
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** The body of an @Accessor or @Invoker method: reads, writes or calls the target's member. */
    private static MethodNode body(String target, ClassNode node, MethodNode method) {
        AnnotationNode accessor = annotation(method.visibleAnnotations, ACCESSOR);
        AnnotationNode invoker = annotation(method.visibleAnnotations, INVOKER);
        if (accessor == null && invoker == null) {
            return null;
        }
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        Type type = Type.getMethodType(method.desc);
        String member = member(method);
        MethodNode body = new MethodNode(Opcodes.ACC_PUBLIC | (method.access & Opcodes.ACC_STATIC), method.name, method.desc, null, null);
        InsnList code = body.instructions;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        int slot = isStatic ? 0 : 1;
        for (Type argument : type.getArgumentTypes()) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        if (invoker != null) {
            code.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, target, member, method.desc));
        } else if (type.getArgumentTypes().length == 1) {
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target, member, type.getArgumentTypes()[0].getDescriptor()));
        } else {
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target, member, type.getReturnType().getDescriptor()));
        }
        code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        return body;
    }

    /** The target member an @Accessor or @Invoker names, or its method's name without get/set/is/call/invoke. */
    private static String member(MethodNode method) {
        AnnotationNode accessor = annotation(method.visibleAnnotations, ACCESSOR);
        String member = value(accessor != null ? accessor : annotation(method.visibleAnnotations, INVOKER));
        if (member == null) {
            member = method.name.replaceFirst(accessor != null ? "^(get|set|is)" : "^(call|invoke)", "");
            member = Character.toLowerCase(member.charAt(0)) + member.substring(1);
        }
        return member;
    }

    /** Access flags made public, so that a static accessor in a mixin interface reaches the member. */
    private static int open(int access) {
        return access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
    }

    private static boolean injection(MethodNode method) {
        List<AnnotationNode> all = new ArrayList<>();
        if (method.visibleAnnotations != null) {
            all.addAll(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            all.addAll(method.invisibleAnnotations);
        }
        for (AnnotationNode annotation : all) {
            if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                    || annotation.desc.startsWith("Lcom/llamalad7/mixinextras/")
                    || annotation.desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;")
                    || annotation.desc.equals(SHADOW)) {
                return true;
            }
        }
        return false;
    }

    private static String value(AnnotationNode annotation) {
        for (int index = 0; annotation.values != null && index < annotation.values.size(); index += 2) {
            if ("value".equals(annotation.values.get(index))) {
                Object value = annotation.values.get(index + 1);
                return value instanceof List<?> list ? (String) list.get(0) : (String) value;
            }
        }
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static boolean hasField(ClassNode node, String name) {
        return node.fields.stream().anyMatch(field -> field.name.equals(name));
    }

    private static boolean hasMethod(ClassNode node, String name, String desc) {
        return node.methods.stream().anyMatch(method -> method.name.equals(name) && method.desc.equals(desc));
    }

    private static void add(List<String> interfaces, String type) {
        if (!interfaces.contains(type)) {
            interfaces.add(type);
        }
    }

    private byte[] bytes(String internalName) {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
