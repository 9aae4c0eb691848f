// Stand-in for the host (Brigadier, the command library the game serves): plain, only what the mod calls.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
