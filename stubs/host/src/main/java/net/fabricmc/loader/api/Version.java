// Stand-in for the host (Fabric Loader): plain, only what the mod calls.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
