/*
 * Keeps every player's EcoData in a concurrent cache loaded from economy-data.yml. It is a lazily
 * created singleton whose constructor loads the file and starts the auto-save timer. The EcoData
 * callbacks set the shared dirty flag and pass coin changes to FinanceManager. The timer runs on
 * the main thread, copies balances into immutable snapshots when they are dirty and writes them on
 * an async thread, while shutdown cancels the timer and writes synchronously. Every write goes
 * through persistSnapshot under one lock.
 */
package com.plugin.coinsandpoint.economy;

import com.plugin.coinsandpoint.CoinsAndPointMain;
import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.finance.FinanceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** 管理经济缓存、异步持久化、占位符替换和插件关闭保存。 */
public final class EcoManager {
    private static EcoManager instance;

    private final CoinsAndPointMain plugin;
    /** 主数据文件只由内存缓存的快照写入，关闭和定时持久化使用同一流程。 */
    private final File dataFile;
    private final Map<UUID, EcoData> cache = new ConcurrentHashMap<>();
    /**
     * Set by any balance change or new cache entry. It is cleared when a snapshot is taken and set
     * again if that write fails.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * True while an async save is queued or running, so at most one is in flight.
     */
    private final AtomicBoolean saving = new AtomicBoolean();
    /** 防止异步定时保存和插件关闭保存同时写同一个 YAML 文件。 */
    private final Object fileLock = new Object();
    private BukkitTask autoSaveTask;
    /**
     * volatile because it is set on the main thread and read on the async save thread.
     */
    private volatile boolean stopping;

    private EcoManager() {
        plugin = CoinsAndPointMain.getInstance();
        dataFile = new File(plugin.getDataFolder(), "economy-data.yml");
        loadAllData();
        startAutoSaveTask();
    }

    /** 获取单例；第一次调用时会读取经济数据和启动自动保存。 */
    public static EcoManager getInstance() {
        if (instance == null) {
            instance = new EcoManager();
        }
        return instance;
    }

    /** 从主数据文件替换内存缓存；单个坏 UUID 不会阻止其他数据加载。 */
    public void loadAllData() {
        // The cache is cleared first, so a missing file leaves it empty.
        cache.clear();
        if (!dataFile.isFile()) {
            dirty.set(false);
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            // Enabling stops here, so no save can replace the unread balances with an empty file.
            throw new IllegalStateException("无法读取经济数据: " + dataFile, exception);
        }
        // Only top-level keys are read, each expected to be a UUID with coins and point children.
        // A missing child reads as 0.
        for (String uuidText : yaml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidText);
                cache.put(uuid, new EcoData(uuid,
                        yaml.getLong(uuidText + ".coins"),
                        yaml.getInt(uuidText + ".point"),
                        () -> dirty.set(true),
                        (amount, balance, reason) ->
                                FinanceManager.getInstance().record(uuid, amount, balance, reason)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("已跳过无效的经济数据 UUID: " + uuidText);
            }
        }
        dirty.set(false);
    }

    /** 立即同步保存完整快照。 */
    public void saveAllData() {
        // Cleared before the snapshot is taken, so a change made during the write marks the data
        // dirty again.
        dirty.set(false);
        Map<UUID, BalanceSnapshot> snapshot = createSnapshot();
        try {
            persistSnapshot(snapshot, false);
        } catch (IOException exception) {
            dirty.set(true);
            plugin.getLogger().log(Level.SEVERE, "无法保存经济数据", exception);
        }
    }

    /** 返回玩家的缓存对象。 */
    public EcoData getPlayerData(Player player) {
        return getByUuid(player.getUniqueId());
    }

    /** 使用稳定 UUID 查询或创建玩家金钱缓存。 */
    public EcoData getByUuid(UUID uuid) {
        // A new player entry sets dirty, so even a zero balance is written at the next save.
        return cache.computeIfAbsent(uuid, key -> {
            dirty.set(true);
            return new EcoData(key, 0, 0, () -> dirty.set(true),
                    (amount, balance, reason) ->
                            FinanceManager.getInstance().record(key, amount, balance, reason));
        });
    }

    /** 替换两个经济占位符。 */
    public String replacePlaceholder(Player player, String text) {
        EcoData data = getPlayerData(player);
        return text.replace("%PlayerCoins%", String.valueOf(data.getCoins()))
                .replace("%PlayerPoint%", String.valueOf(data.getPoint()));
    }

    /** 取消自动任务并同步保存。 */
    public void shutdown() {
        stopping = true;
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        saveAllData();
        // Clearing the singleton makes the next getInstance reload from disk and start a new
        // timer.
        instance = null;
    }

    /** 启动定时保存任务；IO 不在主线程执行，也不会并发写文件。 */
    private void startAutoSaveTask() {
        // Converts milliseconds to 50 ms ticks, rounding up, with at least 20 ticks, so 30000 ms
        // gives 600 ticks and 1000 ms gives 20.
        long intervalTicks = Math.max(20L, (ConfigManager.getAutoSaveMs() + 49L) / 50L);
        autoSaveTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::queueSaveIfDirty, intervalTicks, intervalTicks);
    }

    /** 先在主线程复制数据，再把阻塞 IO 放到异步线程；保存失败时恢复脏标记。 */
    private void queueSaveIfDirty() {
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        // Nothing has changed since the last snapshot, so the saving flag is released without
        // scheduling a write.
        if (!dirty.compareAndSet(true, false)) {
            saving.set(false);
            return;
        }
        // The snapshot is taken here on the main thread; only the file write runs asynchronously.
        Map<UUID, BalanceSnapshot> snapshot = createSnapshot();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                persistSnapshot(snapshot, true);
            } catch (IOException exception) {
                dirty.set(true);
                plugin.getLogger().log(Level.SEVERE, "无法自动保存经济数据", exception);
            } finally {
                // Released in finally so that a failed write does not block later saves.
                saving.set(false);
            }
        });
    }

    private Map<UUID, BalanceSnapshot> createSnapshot() {
        Map<UUID, BalanceSnapshot> snapshot = new HashMap<>(cache.size());
        cache.forEach((uuid, data) -> snapshot.put(
                uuid, new BalanceSnapshot(data.getCoins(), data.getPoint())));
        return snapshot;
    }

    private void persistSnapshot(Map<UUID, BalanceSnapshot> snapshot, boolean skipWhenStopping)
            throws IOException {
        synchronized (fileLock) {
            // An async save that reaches the lock after shutdown has begun returns without
            // writing. The synchronous shutdown save passes false, so it always writes.
            if (skipWhenStopping && stopping) {
                return;
            }
            // A fresh YAML object replaces the whole file, so the file ends up holding exactly the
            // snapshot's entries.
            YamlConfiguration yaml = new YamlConfiguration();
            snapshot.forEach((uuid, balance) -> {
                String path = uuid.toString();
                yaml.set(path + ".coins", balance.coins());
                yaml.set(path + ".point", balance.point());
            });
            yaml.save(dataFile);
        }
    }

    /** 余额的不可变快照，供异步保存读取。 */
    private record BalanceSnapshot(long coins, int point) {
    }
}
