/*
 * Keeps at most one pending action string per player UUID in a concurrent map: put overwrites, and
 * matchAndClear succeeds only for an equal string and removes it in the same atomic step, so
 * repeating the confirm fails until put is called again.
 */
package com.plugin.coinsandpoint.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** 管理员操作的二次确认缓存；每位玩家只保留最近一次待确认的操作。 */
public final class ConfirmCache {
    private static final Map<UUID, String> PENDING = new ConcurrentHashMap<>();

    private ConfirmCache() {
    }

    /** 记录待确认的操作，覆盖该玩家之前的记录。 */
    public static void put(Player player, String action) {
        PENDING.put(player.getUniqueId(), action);
    }

    /** 只有与记录完全相同时返回 true 并移除记录。 */
    public static boolean matchAndClear(Player player, String action) {
        return PENDING.remove(player.getUniqueId(), action);
    }

    /** 清空全部待确认操作。 */
    public static void clear() {
        PENDING.clear();
    }
}
