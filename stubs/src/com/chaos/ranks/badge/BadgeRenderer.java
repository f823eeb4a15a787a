// Stand-in for the optional ranks mod (mod id chaosranks): a rank's badge, its label in the badge
// font that the mod's client font files define.
package com.chaos.ranks.badge;

import com.chaos.ranks.rank.RankDef;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

public final class BadgeRenderer {
    private BadgeRenderer() {
    }

    public static Component build(RankDef rank) {
        return Component.literal(rank.label).withStyle(s -> s.withColor(rank.bgColor)
                .withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("chaosranks", "badge"))));
    }
}
