package com.chaos.chatplus.perm;

import java.util.List;
import java.util.Locale;

/**
 * Whether a player meets a feature's access rule: the feature has to be on, and the player either
 * carries the operator level it asks for or has a rank in its allow-list.
 */
public final class AccessRules {

    private AccessRules() {}

    /**
     * {@code enabled} is the master switch, and off has to mean off: even an operator is shut out.
     */
    public static boolean allowed(boolean enabled, int playerOp, int requiredOp, String rank,
                                  List<String> ranks) {
        if (!enabled) return false;
        // The rank is lowercased before lookup, so allow-list entries only match when stored
        // lowercase. A null rank or list leaves only the op level to grant access.
        return playerOp >= requiredOp || (rank != null && ranks != null && ranks.contains(rank.toLowerCase(Locale.ROOT)));
    }
}
