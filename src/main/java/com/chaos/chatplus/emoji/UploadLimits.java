package com.chaos.chatplus.emoji;

import com.chaos.chatplus.config.ChatConfig;

/** Límite puro de subidas, sin estado. */
public final class UploadLimits {

    private UploadLimits() {
    }

    /** Sitio en el catálogo y, si no va aprobado, hueco en la cola de
     *  aprobación y en la del jugador. */
    public static boolean hasCapacity(int approvedCount, int pendingCount, long playerPending,
                                      boolean approved, ChatConfig.Emojis cfg) {
        // Pending uploads also count against maxCustom, so a full approval queue can block even
        // approved uploads. Only unapproved ones face the queue limits.
        return approvedCount + pendingCount < cfg.maxCustom
                && (approved || (pendingCount < cfg.maxPending && playerPending < cfg.maxPendingPerPlayer));
    }
}
