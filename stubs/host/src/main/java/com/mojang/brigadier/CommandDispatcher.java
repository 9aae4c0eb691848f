// Stand-in for the host (Brigadier, the command library the game serves): plain, only what the mod calls.
// Keeps the registered command trees and runs a typed command whose arguments are single words.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Returns the builder, not a built node as Brigadier does, and commands with the same name
     * stay separate roots instead of being merged.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public List<LiteralArgumentBuilder<S>> getRoots() {
        return List.copyOf(roots);
    }

    /** Follows the words down the tree (a literal by its name, an argument takes the word) and runs the command at the end. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.strip().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                // An argument takes the raw word whatever its type, where Brigadier parses the
                // word with the argument type.
                if (child instanceof LiteralArgumentBuilder<?> literal ? literal.getLiteral().equals(word)
                        : next == null && child instanceof RequiredArgumentBuilder<?, ?>) {
                    next = child;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            if (next instanceof RequiredArgumentBuilder<?, ?> argument) {
                arguments.put(argument.getName(), word);
            }
            node = next;
            children = next.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
