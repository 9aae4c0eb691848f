// Stand-in for the host (Fabric Loader): plain, only what the mod calls.
// The mods present are the fabric.mod.json files on the class path plus the game itself; the game
// folder comes from the system property "fabric.gameDir" (else the working folder).
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.ModOrigin;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * Lists the mods from every fabric.mod.json resource plus built-in minecraft and java entries,
 * with none of Fabric Loader's dependency checks.
 */
public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private StandInLoader() {
        add(new Mod("minecraft", "1.21.1", List.of(), new JsonObject()));
        add(new Mod("java", System.getProperty("java.specification.version"), List.of(), new JsonObject()));
        try {
            Enumeration<URL> found = StandInLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                    add(new Mod(json.get("id").getAsString(), json.get("version").getAsString(), origin(url), entrypoints));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    private void add(Mod mod) {
        // A repeated id is dropped silently here; Fabric Loader fails on duplicate mod ids.
        mods.putIfAbsent(mod.id, mod);
    }

    private static List<Path> origin(URL url) {
        try {
            String text = url.toString();
            if (text.startsWith("jar:")) {
                // Root paths are the jar file itself here; Fabric Loader gives the root inside the
                // jar's own file system.
                return List.of(Paths.get(new URL(text.substring(4, text.indexOf("!/"))).toURI()));
            }
            return List.of(Paths.get(url.toURI()).getParent());
        } catch (IOException | URISyntaxException | RuntimeException e) {
            return List.of();
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public EnvType getEnvironmentType() {
        return "server".equalsIgnoreCase(System.getProperty("fabric.side")) ? EnvType.SERVER : EnvType.CLIENT;
    }

    @Override
    public Path getGameDir() {
        return Paths.get(System.getProperty("fabric.gameDir", System.getProperty("user.dir"))).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    private final java.util.Map<String, Object> instances = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (EntrypointContainer<T> container : getEntrypointContainers(key, type)) {
            out.add(container.getEntrypoint());
        }
        return out;
    }

    @Override
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            if (!mod.entrypoints.has(key)) {
                continue;
            }
            for (JsonElement element : mod.entrypoints.getAsJsonArray(key)) {
                // Only plain class names work here; Fabric Loader also takes Class::member values
                // and language adapters.
                String name = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
                // One object per entrypoint class, as the loader keeps them.
                T instance = type.cast(instances.computeIfAbsent(name, className -> {
                    try {
                        return Class.forName(className).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create entrypoint " + className, e);
                    }
                }));
                out.add(new EntrypointContainer<T>() {
                    @Override
                    public T getEntrypoint() {
                        return instance;
                    }

                    @Override
                    public ModContainer getProvider() {
                        return mod;
                    }
                });
            }
        }
        return out;
    }

    private static final class Mod implements ModContainer, ModMetadata, ModOrigin, Version {
        private final String id;
        private final String version;
        private final List<Path> paths;
        private final JsonObject entrypoints;

        Mod(String id, String version, List<Path> paths, JsonObject entrypoints) {
            this.id = id;
            this.version = version;
            this.paths = paths;
            this.entrypoints = entrypoints;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public List<Path> getRootPaths() {
            return paths;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            // Always the id here; Fabric Loader uses the name field when the file has one.
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        @Override
        public int compareTo(Version other) {
            // Plain string order, so "1.10" sorts before "1.9", unlike Fabric Loader's semantic
            // comparison.
            return version.compareTo(other.getFriendlyString());
        }
    }
}
