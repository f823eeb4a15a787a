// Stand-in for the optional ranks mod (mod id chaosranks): one rank's definition, as the chat mod
// reads it by reflection.
package com.chaos.ranks.rank;

import net.minecraft.network.chat.Style;

public class RankDef {
    public final String id;
    public final String label;
    public final int bgColor;
    public final String separator;
    public final int separatorColor;

    public RankDef(String id, String label, int bgColor, String separator, int separatorColor) {
        this.id = id;
        this.label = label;
        this.bgColor = bgColor;
        this.separator = separator;
        this.separatorColor = separatorColor;
    }

    /** Members' names are drawn in the rank's colour. */
    public Style nameStyle() {
        return Style.EMPTY.withColor(bgColor);
    }
}
