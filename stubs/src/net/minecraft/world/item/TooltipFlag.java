// Stand-in for the game's TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Lambdas here; the game uses Default's constants.
     */
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

    enum Default implements TooltipFlag {
        NORMAL(false), ADVANCED(true);

        private final boolean advanced;

        Default(boolean advanced) {
            this.advanced = advanced;
        }

        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}
