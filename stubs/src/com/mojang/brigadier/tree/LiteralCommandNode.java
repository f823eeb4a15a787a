// Stand-in for Brigadier (com.mojang.brigadier): a node matched by a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    /**
     * A mismatch returns false with the reader unmoved, where Brigadier's literal node throws a
     * syntax exception.
     */
    @Override
    public boolean parse(StringReader reader, Map<String, Object> args) {
        String text = reader.getString();
        int end = reader.getCursor() + getName().length();
        if (!text.startsWith(getName(), reader.getCursor()) || end < text.length() && text.charAt(end) != ' ') {
            return false;
        }
        reader.setCursor(end);
        return true;
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            builder.suggest(getName());
        }
        return builder.buildFuture();
    }
}
