// Stand-in for the host (Fabric Loader): plain, only what the mod calls.
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    Version getVersion();

    String getName();
}
