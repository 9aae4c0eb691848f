// Stand-in for the host (Brigadier, the command library the game serves): plain, only what the mod calls.
// Keeps the registered command trees; parsing and running commands is the game's, not done here.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public List<LiteralArgumentBuilder<S>> getRoots() {
        return List.copyOf(roots);
    }
}
