// Stand-in for the game's SoundEvents constants the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL =
            Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.note_block.bell")));

    private SoundEvents() {
    }
}
