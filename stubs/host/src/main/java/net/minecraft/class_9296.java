// Stand-in for the host (Minecraft 1.21.1 and the libraries it serves): only the members the mod calls; computes nothing of its own.
package net.minecraft;

/** A player profile as an item or block holds it: its name and id when known, and a game profile of them. */
public class class_9296 {
    private final java.util.Optional<java.lang.String> name;
    private final java.util.Optional<java.util.UUID> id;
    private final com.mojang.authlib.GameProfile profile;

    public class_9296(com.mojang.authlib.GameProfile a0) { name = java.util.Optional.of(a0.getName()); id = java.util.Optional.of(a0.getId()); profile = a0; }
    public class_9296(java.util.Optional a0, java.util.Optional a1, com.mojang.authlib.properties.PropertyMap a2) {
        name = a0; id = a1;
        profile = new com.mojang.authlib.GameProfile(id.orElse(new java.util.UUID(0L, 0L)), name.orElse(""));
        profile.getProperties().putAll(a2);
    }
    public java.util.Optional<java.lang.String> comp_2410() { return name; }
    public java.util.Optional<java.util.UUID> comp_2411() { return id; }
    public com.mojang.authlib.GameProfile comp_2413() { return profile; }
    public class_9296() { this(java.util.Optional.empty(), java.util.Optional.empty(), new com.mojang.authlib.properties.PropertyMap()); }
    /**
     * Compares no property map of its own; the game's record also compares its properties.
     */
    @Override public boolean equals(Object other) { return other instanceof class_9296 o && name.equals(o.name) && id.equals(o.id) && profile.equals(o.profile); }
    @Override public int hashCode() { return java.util.Objects.hash(name, id, profile); }
}
