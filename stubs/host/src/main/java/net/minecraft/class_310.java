// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

public class class_310 extends net.minecraft.class_4093 {
    public net.minecraft.class_638 field_1687;
    public java.io.File field_1697;
    public static boolean field_1703;
    public java.lang.Object field_1705 = new class_329();
    public net.minecraft.class_702 field_1713;
    public net.minecraft.class_746 field_1724;
    public net.minecraft.class_312 field_1729;
    public net.minecraft.class_437 field_1755;
    public net.minecraft.class_761 field_1769;
    public net.minecraft.class_309 field_1774;
    private final class_3300 resources = new class_3300() {};
    public net.minecraft.class_3300 method_1478() { return resources; }
    private final class_1144 soundManager = new class_1144();
    public net.minecraft.class_1144 method_1483() { return soundManager; }
    /** The session's services, which the mod's account switch replaces; only the telemetry manager is closed. */
    private com.mojang.authlib.minecraft.UserApiService field_26902;
    private java.util.concurrent.CompletableFuture<com.mojang.authlib.yggdrasil.ProfileResult> field_45899;
    private java.util.concurrent.CompletableFuture<com.mojang.authlib.minecraft.UserApiService.UserProperties> field_47680;
    private class_5520 field_26842;
    private class_7853 field_39068;
    private class_6628 field_41331 = new class_6628();
    private class_7574 field_39492;
    public java.net.Proxy method_1487() { return null; }
    private final com.mojang.authlib.minecraft.MinecraftSessionService standInSessionService = new com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService(java.net.Proxy.NO_PROXY).createMinecraftSessionService();
    public com.mojang.authlib.minecraft.MinecraftSessionService method_1495() { return standInSessionService; }
    public boolean method_1496() { return integratedServer != null && integratedServer.method_3806(); }
    public net.minecraft.class_757 field_1773 = new class_757();
    private final class_276 framebuffer = new class_276();
    public net.minecraft.class_276 method_1522() { return framebuffer; }
    private final class_1060 textureManager = new class_1060();
    public net.minecraft.class_1060 method_1531() { return textureManager; }
    /** The signed-in account: an offline one, as a development client has, named by the launcher's --username (system property minecraft.username, default Player). */
    private final String standInName = System.getProperty("minecraft.username", "Player");
    private class_320 field_1726 = new class_320(standInName, java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + standInName).getBytes(java.nio.charset.StandardCharsets.UTF_8)), "", java.util.Optional.empty(), java.util.Optional.empty(), null);
    public net.minecraft.class_320 method_1548() { return field_1726; }
    /** The server the client is connected to and its connection; the launcher sets both on a join. */
    public class_642 standInServer;
    public class_634 standInConnection;
    public net.minecraft.class_642 method_1558() { return standInServer; }
    public java.lang.Object method_1560() { return null; }
    private final class_898 entityRenderers = new class_898();
    public net.minecraft.class_898 method_1561() { return entityRenderers; }
    public java.lang.Object method_1562() { return standInConnection; }
    private final class_374 toasts = new class_374();
    public net.minecraft.class_374 method_1566() { return toasts; }
    public boolean method_1569() { return false; }
    /** The integrated server while the client plays on one. */
    private class_1132 integratedServer;
    public net.minecraft.class_1132 method_1576() { return integratedServer; }
    /** Stand-in only: plays on the integrated server just started, which has no server entry. */
    public void standInStartIntegratedServer(class_1132 server) { integratedServer = server; method_1507(null); standInJoin(null, new class_2535((Object) null)); }
    /**
     * Stand-in only: the game's join of a server with this entry (null for the integrated server) over
     * this connection (one to a game server, or one without a socket): the play connection's INIT, a
     * client world with the local player of the session's profile in it, then JOIN.
     */
    public void standInJoin(class_642 entry, class_2535 connection) {
        standInServer = entry;
        standInConnection = new class_634(this, connection, null);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.INIT.invoker().onPlayInit(standInConnection, this);
        class_638 world = new class_638();
        field_1724 = new class_746(world, method_53462());
        world.method_53875(field_1724);
        field_1687 = world;
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(standInConnection, net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking::send, this);
    }
    public net.minecraft.class_1071 method_1582() { return null; }
    private volatile boolean running = true;
    /** The game's stop request: the launcher ends its loop after the current frame. */
    public java.lang.Object method_1592() { running = false; return null; }
    /** Stand-in only: false once a stop was requested. */
    public boolean standInRunning() { return running; }
    /** Leaves the world: the play connection's DISCONNECT, the integrated server stops, then no world, player, server or connection, and the given screen. */
    public void method_18096(net.minecraft.class_437 a0, boolean a1) {
        if (standInConnection != null) standInConnection.standInConnection.standInClose();
        if (standInConnection != null) net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(standInConnection, this);
        if (integratedServer != null) integratedServer.method_3747(false);
        integratedServer = null;
        field_1687 = null; field_1724 = null; standInServer = null; standInConnection = null;
        method_1507(a0);
    }
    /** The game's pause screen, opened when no other screen is. */
    public void method_20539(boolean pauseOnly) { if (field_1755 == null) method_1507(new class_433(!pauseOnly)); }
    public java.lang.Object method_18506() { return null; }
    private final class_4599 bufferBuilders = new class_4599();
    public net.minecraft.class_4599 method_22940() { return bufferBuilders; }
    public boolean method_27022(net.minecraft.class_742 a0) { return false; }
    private final class_5599 entityModels = new class_5599();
    public net.minecraft.class_5599 method_31974() { return entityModels; }
    private final class_7594 messageHandler = new class_7594();
    public net.minecraft.class_7594 method_44714() { return messageHandler; }
    private class_8015 navigationType = class_8015.field_43097;
    public class_8015 method_48186() { return navigationType; }
    public void method_48185(class_8015 type) { navigationType = type; }
    private final class_8686 guiSprites = new class_8686();
    public net.minecraft.class_8686 method_52699() { return guiSprites; }
    public com.mojang.authlib.GameProfile method_53462() { return new com.mojang.authlib.GameProfile(field_1726.method_44717(), field_1726.method_1676()); }
    private final class_9779 tickCounter = new class_9779() {};
    public net.minecraft.class_9779 method_60646() { return tickCounter; }
    private static class_310 instance;
    public class_327 field_1772 = new class_327();
    public class_315 field_1690 = new class_315();
    private final class_1041 window = new class_1041();
    /** The one client, made on first use. */
    public static synchronized class_310 method_1551() { if (instance == null) instance = new class_310(); return instance; }
    public class_1041 method_22683() { return window; }
    /** Sets the screen: the old one is removed, the new one is initialised with the window size. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) { old.method_25432(); net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.remove(old).invoker().onRemove(old); }
        field_1755 = screen;
        // A null screen stays null here, while the game opens the title screen when no world is
        // loaded and the death screen when the player is dead.
        if (screen == null) return;
        int width = window.method_4486(), height = window.method_4502();
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.BEFORE_INIT.invoker().beforeInit(this, screen, width, height);
        screen.method_25423(this, width, height);
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
    }
    public class_310() { field_1697 = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toFile(); field_1774 = new class_309(); field_1729 = new class_312(); }
    private class_3283 resourcePacks;
    public java.nio.file.Path method_1479() { return field_1697.toPath().resolve("resourcepacks"); }
    public class_3283 method_1520() { if (resourcePacks == null) resourcePacks = new class_3283(method_1479()); return resourcePacks; }
    /**
     * This completes at once without reloading anything, while the game's reloads the resource
     * packs and completes when that is done.
     */
    public java.util.concurrent.CompletableFuture<Void> method_1521() { return java.util.concurrent.CompletableFuture.completedFuture(null); }
    public void method_1494(class_128 report) {  }
}
