// Stand-in for the optional ranks mod (mod id chaosranks): the ranks and their members, as the host
// run defines them.
package com.chaos.ranks.rank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RankStore {
    private static final Map<String, RankDef> RANKS = new LinkedHashMap<>();
    private static final Map<UUID, String> MEMBERS = new HashMap<>();

    private RankStore() {
    }

    public static void define(RankDef rank) {
        RANKS.put(rank.id, rank);
    }

    public static void assign(UUID player, String rankId) {
        MEMBERS.put(player, rankId);
    }

    public static RankDef rankOf(ServerPlayer player) {
        String id = MEMBERS.get(player.getUUID());
        return id == null ? null : RANKS.get(id);
    }

    public static Collection<RankDef> ranks() {
        return new ArrayList<>(RANKS.values());
    }
}
