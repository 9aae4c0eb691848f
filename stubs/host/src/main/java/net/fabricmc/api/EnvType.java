// Stand-in for the host (Fabric Loader): plain, only what the mod calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
