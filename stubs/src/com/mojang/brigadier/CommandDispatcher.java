// Stand-in for Brigadier (com.mojang.brigadier): holds the command tree, runs and completes command text.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the words of {@code input} (no leading slash) down the tree. Each word goes to the first
     * child the source may use that takes it, literals before arguments; it stops at the first word
     * no child takes.
     */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        List<CommandNode<S>> nodes = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (node == root || cursor + 1 < input.length() && input.charAt(cursor) == ' ') {
            int start = node == root ? 0 : cursor + 1;
            CommandNode<S> next = null;
            for (CommandNode<S> child : ordered(node)) {
                reader.setCursor(start);
                if (child.canUse(source) && child.parse(reader, args)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            nodes.add(next);
            starts.add(start);
            node = next;
            cursor = reader.getCursor();
        }
        return new ParseResults<>(input, new CommandContext<>(source, args), nodes, starts, cursor);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.nodes.isEmpty()) {
            throw new CommandSyntaxException("Unknown command", parse.input, 0);
        }
        if (parse.cursor < parse.input.length()) {
            throw new CommandSyntaxException("Incorrect argument for command", parse.input, parse.cursor + 1);
        }
        Command<S> command = parse.nodes.get(parse.nodes.size() - 1).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.input.length());
        }
        return command.run(parse.context);
    }

    /**
     * Completions for the last word of the parsed text: the names of the literals the source may use
     * and what the arguments' suggestion providers give, sorted.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int n = parse.nodes.size();
        CommandNode<S> parent;
        int start;
        if (n > 0 && parse.cursor == parse.input.length()) {
            // The last word was taken whole; complete it again among its siblings.
            parent = n > 1 ? parse.nodes.get(n - 2) : root;
            start = parse.starts.get(n - 1);
        } else {
            parent = n > 0 ? parse.nodes.get(n - 1) : root;
            start = n > 0 ? Math.min(parse.cursor + 1, parse.input.length()) : 0;
        }
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : ordered(parent)) {
            if (!child.canUse(parse.context.getSource())) {
                continue;
            }
            try {
                all.addAll(child.listSuggestions(parse.context, new SuggestionsBuilder(parse.input, start)).join().getList());
            } catch (CommandSyntaxException e) {
                // A provider that fails adds nothing.
            }
        }
        all.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return CompletableFuture.completedFuture(new Suggestions(all));
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(c -> c instanceof ArgumentCommandNode));
        return children;
    }
}
