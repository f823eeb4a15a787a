// Stand-in for Brigadier (com.mojang.brigadier): how far a text got down the command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

public class ParseResults<S> {
    final String input;
    final CommandContext<S> context;
    /** Matched nodes, and where each one's text starts. */
    final List<CommandNode<S>> nodes;
    final List<Integer> starts;
    /** End of the last matched node; text after it was not matched. */
    final int cursor;

    ParseResults(String input, CommandContext<S> context, List<CommandNode<S>> nodes, List<Integer> starts, int cursor) {
        this.input = input;
        this.context = context;
        this.nodes = nodes;
        this.starts = starts;
        this.cursor = cursor;
    }

    public CommandContext<S> getContext() {
        return context;
    }
}
