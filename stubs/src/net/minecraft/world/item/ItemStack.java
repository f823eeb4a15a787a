// Stand-in for the game's ItemStack: plain data (item, count, custom name).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    @Nullable private final Item item;
    private int count;
    @Nullable private Component customName;

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    @Nullable
    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Component getHoverName() {
        return customName != null ? customName : isEmpty() ? Component.literal("Air") : item.getName();
    }

    /** "[name]" in the rarity colour, with the item on hover. */
    public Component getDisplayName() {
        // Unlike the game, this stub does not italicise a renamed stack's name, and it colours an
        // empty stack and adds a hover to it.
        return Component.translatable("chat.square_brackets", getHoverName()).withStyle(getRarity().color())
                .withStyle(s -> s.withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowItem(
                        ItemStackTemplate.fromNonEmptyStack(this))));
    }

    /** The name in its rarity colour (italic when renamed), and the id when advanced. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty().append(getHoverName()).withStyle(getRarity().color())
                .withStyle(s -> customName != null ? s.withItalic(true) : s));
        if (flag.isAdvanced() && !isEmpty()) lines.add(Component.literal(item.id().toString()).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    public Rarity getRarity() {
        return isEmpty() ? Rarity.COMMON : item.rarity();
    }

    /**
     * Only the custom name is tracked: has answers false and set does nothing for any other type,
     * whereas the game's stack stores every component.
     */
    public boolean has(DataComponentType<?> type) {
        return type == DataComponents.CUSTOM_NAME && customName != null;
    }

    @SuppressWarnings("unchecked")
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        if (type == DataComponents.CUSTOM_NAME) customName = (Component) value;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.customName = customName;
        return out;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item.id() + (customName != null ? " \"" + customName.getString() + "\"" : "");
    }
}
