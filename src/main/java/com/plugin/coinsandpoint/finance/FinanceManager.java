/*
 * Keeps an in-memory history of coin changes for each player and saves it to finance-records.yml.
 * The constructor registers the single shared instance, loads the file and starts a timer on the
 * server thread. Each call to record marks the data dirty, and each timer tick copies the map
 * under this object's monitor and writes the copy on an async task. shutdown blocks further async
 * writes, saves on the calling thread and clears the instance, so a new FinanceManager can be
 * built only after shutdown. Reads return fixed-size pages, newest record first.
 */
package com.plugin.coinsandpoint.finance;

import com.plugin.coinsandpoint.CoinsAndPointMain;
import com.plugin.coinsandpoint.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class FinanceManager {
    /**
     * Reasons longer than this many characters are cut, both when recorded and when loaded.
     */
    private static final int MAX_REASON_LENGTH = 160;

    /**
     * Set by the constructor and cleared by shutdown; building a second manager before shutdown
     * throws.
     */
    private static FinanceManager instance;

    private final CoinsAndPointMain plugin;
    private final File dataFile;
    /**
     * Each player's records are kept in the order they were added, so the last element is the
     * newest; guarded by this object's monitor.
     */
    private final Map<UUID, List<FinanceRecord>> records = new HashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * True while an async autosave is queued or running, so at most one is in flight.
     */
    private final AtomicBoolean saving = new AtomicBoolean();
    private final Object fileLock = new Object();

    private BukkitTask autoSaveTask;
    /**
     * Once true, autosave writes are dropped so they cannot land after the final shutdown save.
     */
    private volatile boolean stopping;

    public FinanceManager(CoinsAndPointMain plugin) {
        if (instance != null) {
            throw new IllegalStateException("FinanceManager 已初始化");
        }
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "finance-records.yml");
        instance = this;
        load();
        startAutoSaveTask();
    }

    public static FinanceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FinanceManager 尚未初始化");
        }
        return instance;
    }

    /**
     * Zero amounts are ignored and leave the dirty flag untouched; any other entry is stamped with
     * the current time and appended after the player's earlier ones.
     */
    public synchronized void record(UUID playerUuid, long amount, long balance, String reason) {
        if (amount == 0L) {
            return;
        }
        records.computeIfAbsent(playerUuid, ignored -> new ArrayList<>())
                .add(new FinanceRecord(System.currentTimeMillis(), amount, balance, normalizeReason(reason)));
        dirty.set(true);
    }

    /**
     * Pages are 1-based and count back from the newest record: with 25 records and pageSize 10
     * there are 3 pages, and page 3 skips the 20 newest and holds 5 records, read from index 4
     * down to 0.
     */
    public synchronized FinancePage getPage(UUID playerUuid, int requestedPage, int pageSize) {
        List<FinanceRecord> playerRecords = records.getOrDefault(playerUuid, List.of());
        int normalizedSize = Math.max(1, pageSize);
        int totalRecords = playerRecords.size();
        // Ceiling division, kept at least 1 so a player with no records still gets one empty page.
        int totalPages = Math.max(1, (totalRecords + normalizedSize - 1) / normalizedSize);
        // Out-of-range requests are clamped: page 0 becomes 1, and page 9 of 3 becomes 3.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int fromNewest = (page - 1) * normalizedSize;
        int count = Math.min(normalizedSize, Math.max(0, totalRecords - fromNewest));
        List<FinanceRecord> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(playerRecords.get(totalRecords - 1 - fromNewest - index));
        }
        return new FinancePage(List.copyOf(result), page, totalPages, totalRecords);
    }

    public void shutdown() {
        // Set before the timer is cancelled so an autosave already queued on another thread skips
        // its write instead of following the save below.
        stopping = true;
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        saveAll();
        instance = null;
    }

    private void load() {
        if (!dataFile.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        for (String uuidText : yaml.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidText);
                List<FinanceRecord> playerRecords = new ArrayList<>();
                for (Map<?, ?> entry : yaml.getMapList(uuidText)) {
                    long timestamp = number(entry.get("time"));
                    long amount = number(entry.get("amount"));
                    long balance = number(entry.get("balance"));
                    String reason = normalizeReason(String.valueOf(entry.containsKey("reason") ? entry.get("reason") : "未知变动"));
                    // Fields that are missing or not numbers read as 0, so entries without a
                    // positive time or a nonzero amount are dropped; a key that is not a UUID
                    // skips that player's whole list.
                    if (timestamp > 0L && amount != 0L) {
                        playerRecords.add(new FinanceRecord(timestamp, amount, balance, reason));
                    }
                }
                if (!playerRecords.isEmpty()) {
                    records.put(uuid, playerRecords);
                }
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("已跳过无效的收支记录 UUID: " + uuidText);
            }
        }
        dirty.set(false);
    }

    private long number(Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Null or blank gives a default reason; line breaks become spaces so the reason stays on one
     * line.
     */
    private String normalizeReason(String reason) {
        String normalized = reason == null || reason.isBlank() ? "API 金币变动" : reason.trim();
        normalized = normalized.replace('\r', ' ').replace('\n', ' ');
        return normalized.length() <= MAX_REASON_LENGTH ? normalized : normalized.substring(0, MAX_REASON_LENGTH);
    }

    private void startAutoSaveTask() {
        // Milliseconds become 50 ms ticks, rounded up, with a floor of 20 ticks: 300000 ms gives
        // 6000 ticks, while 30 ms gives 1 and is raised to 20.
        long intervalTicks = Math.max(20L, (ConfigManager.getAutoSaveMs() + 49L) / 50L);
        autoSaveTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::queueSaveIfDirty, intervalTicks, intervalTicks);
    }

    private void queueSaveIfDirty() {
        // If an earlier autosave is still writing, this tick is skipped; dirty stays set, so a
        // later tick retries.
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        // Dirty is cleared before the snapshot, so a record added during the write sets it again
        // and is saved on a later tick.
        if (!dirty.compareAndSet(true, false)) {
            saving.set(false);
            return;
        }
        Map<UUID, List<FinanceRecord>> snapshot = createSnapshot();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                persist(snapshot, true);
            } catch (IOException exception) {
                // Marks the data dirty again so a later tick retries the write.
                dirty.set(true);
                plugin.getLogger().log(Level.SEVERE, "无法自动保存金币收支记录", exception);
            } finally {
                saving.set(false);
            }
        });
    }

    private void saveAll() {
        dirty.set(false);
        try {
            persist(createSnapshot(), false);
        } catch (IOException exception) {
            dirty.set(true);
            plugin.getLogger().log(Level.SEVERE, "无法保存金币收支记录", exception);
        }
    }

    /**
     * Uses the same monitor as record and getPage and copies each list, so the writer sees a
     * consistent state that later appends cannot change.
     */
    private synchronized Map<UUID, List<FinanceRecord>> createSnapshot() {
        Map<UUID, List<FinanceRecord>> snapshot = new HashMap<>(records.size());
        records.forEach((uuid, values) -> snapshot.put(uuid, List.copyOf(values)));
        return snapshot;
    }

    private void persist(Map<UUID, List<FinanceRecord>> snapshot, boolean skipWhenStopping) throws IOException {
        // The stopping check is inside the lock, so an autosave that waits behind the shutdown
        // save is dropped instead of overwriting it with an older snapshot.
        synchronized (fileLock) {
            if (skipWhenStopping && stopping) {
                return;
            }
            // The whole file is rebuilt from the snapshot, one list of time, amount, balance and
            // reason maps for each player UUID.
            YamlConfiguration yaml = new YamlConfiguration();
            snapshot.forEach((uuid, values) -> {
                List<Map<String, Object>> serialized = new ArrayList<>(values.size());
                for (FinanceRecord record : values) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("time", record.timestamp());
                    entry.put("amount", record.amount());
                    entry.put("balance", record.balance());
                    entry.put("reason", record.reason());
                    serialized.add(entry);
                }
                yaml.set(uuid.toString(), serialized);
            });
            yaml.save(dataFile);
        }
    }

    /**
     * One page of records, newest first, with the clamped 1-based page number and the totals.
     */
    public record FinancePage(List<FinanceRecord> records, int page, int totalPages, int totalRecords) {
    }
}
