// Stand-in for the host (Fabric Loader): plain, only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    List<Path> getRootPaths();
}
