// Stand-in for the game's ComponentContents: the own content of one component node.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** Walks this content's runs in the given style. */
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
