/*
 * Runs red envelopes: a sender's coin amount split into a fixed number of random shares that other
 * players claim. create stores an envelope, starts the sender's cooldown and saves. claim runs its
 * checks, draws a share and credits the claimer's coins through EcoManager. Expired envelopes are
 * removed on lookup, by a repeating server-thread task, after loading and at shutdown, and any
 * unclaimed amount goes back to the sender. Every change sets dirty and calls save, which rewrites
 * red-envelopes.yml with all envelopes and the cooldowns that have not run out.
 */
package com.plugin.coinsandpoint.red;

import com.plugin.coinsandpoint.CoinsAndPointMain;
import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;
import com.plugin.coinsandpoint.economy.EcoManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class RedEnvelopeManager {
    private final CoinsAndPointMain plugin;
    private final EcoManager economy;
    private final File dataFile;
    private final Map<UUID, RedEnvelope> envelopes = new HashMap<>();
    /**
     * Epoch-millisecond time until which each sender cannot create another envelope; entries that
     * have run out are pruned only when saving.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    private BukkitTask expiryTask;
    /**
     * Set by each change and cleared only after a successful write, so a failed save is retried by
     * the next save call.
     */
    private boolean dirty;

    public RedEnvelopeManager(CoinsAndPointMain plugin, EcoManager economy) {
        this.plugin = plugin;
        this.economy = economy;
        this.dataFile = new File(plugin.getDataFolder(), "red-envelopes.yml");
        load();
        startExpiryTask();
    }

    /**
     * Milliseconds left; 0 for a player with no entry or a cooldown that has passed.
     */
    public long getCooldownRemaining(UUID playerUuid) {
        long remaining = cooldownUntil.getOrDefault(playerUuid, 0L) - System.currentTimeMillis();
        return Math.max(0L, remaining);
    }

    public RedEnvelope create(UUID senderUuid, String senderName, long amount, int count, Set<UUID> allowedPlayers) {
        long now = System.currentTimeMillis();
        // Config values are in minutes; multiplying by 60_000 gives milliseconds.
        long duration = ConfigManager.getRedEnvelopeExpireMinutes() * 60_000L;
        RedEnvelope envelope = new RedEnvelope(
                UUID.randomUUID(),
                senderUuid,
                senderName,
                amount,
                count,
                now,
                now + duration,
                allowedPlayers
        );
        envelopes.put(envelope.getId(), envelope);
        cooldownUntil.put(senderUuid, now + ConfigManager.getRedEnvelopeCooldownMinutes() * 60_000L);
        dirty = true;
        // Saved at once, so the new envelope and cooldown are on disk before this method returns.
        save();
        return envelope;
    }

    /**
     * An envelope found past its expiry is refunded, removed and saved here, and null is returned
     * as if it did not exist.
     */
    public RedEnvelope get(UUID id) {
        RedEnvelope envelope = envelopes.get(id);
        if (envelope != null && envelope.isExpired(System.currentTimeMillis())) {
            expire(id);
            save();
            return null;
        }
        return envelope;
    }

    /**
     * The checks run in a fixed order, so an expired envelope reports EXPIRED even to its sender,
     * and a player who already claimed sees ALREADY_CLAIMED before the allow-list check.
     */
    public ClaimResult claim(UUID id, UUID playerUuid) {
        RedEnvelope envelope = get(id);
        if (envelope == null) {
            return ClaimResult.expired();
        }
        if (envelope.hasClaimed(playerUuid)) {
            return ClaimResult.alreadyClaimed();
        }
        if (envelope.isSender(playerUuid)) {
            return ClaimResult.sender();
        }
        if (!envelope.isAllowed(playerUuid)) {
            return ClaimResult.notAllowed();
        }
        if (envelope.getRemainingCount() <= 0 || envelope.getRemainingAmount() <= 0L) {
            return ClaimResult.empty();
        }

        long amount = calculateClaimAmount(envelope);
        EcoData playerData = economy.getByUuid(playerUuid);
        // Refuses a share that would overflow the claimer's long balance; the drawn amount is
        // discarded and the envelope is left as it was, so others can still claim it.
        if (playerData.getCoins() > Long.MAX_VALUE - amount) {
            return ClaimResult.balanceLimit();
        }
        // The envelope is updated before the coins are credited, and the save below records the
        // new remaining amount and the claimer.
        envelope.claim(playerUuid, amount);
        playerData.addCoins(amount, "领取 " + envelope.getSenderName() + " 的红包");
        dirty = true;
        save();
        return ClaimResult.success(amount, envelope.getRemainingCount());
    }

    /**
     * Only envelopes already due are refunded; the others stay in the file and resume after the
     * next load.
     */
    public void shutdown() {
        if (expiryTask != null) {
            expiryTask.cancel();
            expiryTask = null;
        }
        expireAll(System.currentTimeMillis());
        save();
    }

    /**
     * The last share takes whatever is left. Any other share is drawn from 1 up to remaining
     * amount minus remaining count plus 1, so each later claimer can still get at least 1: with 10
     * left over 3 claims the draw is 1 to 8, and drawing 8 leaves 2 for the last 2. The remaining
     * amount must be at least the remaining count, or the bounds passed to nextLong are invalid.
     */
    private long calculateClaimAmount(RedEnvelope envelope) {
        if (envelope.getRemainingCount() == 1) {
            return envelope.getRemainingAmount();
        }
        long max = envelope.getRemainingAmount() - envelope.getRemainingCount() + 1L;
        return ThreadLocalRandom.current().nextLong(1L, max + 1L);
    }

    private void startExpiryTask() {
        // Seconds become ticks at 20 per second, never fewer than 20 ticks.
        long intervalTicks = Math.max(20L, ConfigManager.getRedEnvelopeCheckSeconds() * 20L);
        expiryTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, () -> expireAll(System.currentTimeMillis()), intervalTicks, intervalTicks);
    }

    private void expireAll(long now) {
        // IDs are collected first because expire removes entries from the map, which cannot happen
        // while its values are being iterated.
        List<UUID> expired = new ArrayList<>();
        for (RedEnvelope envelope : envelopes.values()) {
            if (envelope.isExpired(now)) {
                expired.add(envelope.getId());
            }
        }
        for (UUID id : expired) {
            expire(id);
        }
        // Writes only when something expired, so a quiet tick does no file I/O.
        if (!expired.isEmpty()) {
            save();
        }
    }

    /**
     * The envelope is removed before the refund, so a second call for the same ID finds nothing
     * and cannot refund twice.
     */
    private void expire(UUID id) {
        RedEnvelope envelope = envelopes.remove(id);
        if (envelope == null) {
            return;
        }
        if (envelope.getRemainingAmount() > 0L) {
            economy.getByUuid(envelope.getSenderUuid()).addCoins(envelope.getRemainingAmount(), "红包过期退回");
        }
        dirty = true;
    }

    private void load() {
        if (!dataFile.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection root = yaml.getConfigurationSection("envelopes");
        if (root != null) {
            for (String idText : root.getKeys(false)) {
                loadEnvelope(root, idText);
            }
        }

        ConfigurationSection cooldowns = yaml.getConfigurationSection("cooldowns");
        if (cooldowns != null) {
            for (String uuidText : cooldowns.getKeys(false)) {
                try {
                    cooldownUntil.put(UUID.fromString(uuidText), cooldowns.getLong(uuidText));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("已跳过无效的红包冷却 UUID: " + uuidText);
                }
            }
        }
        // Settles envelopes that expired while the server was down, refunding their senders at
        // startup.
        expireAll(System.currentTimeMillis());
    }

    private void loadEnvelope(ConfigurationSection root, String idText) {
        try {
            UUID id = UUID.fromString(idText);
            // A missing sender UUID becomes an empty string, which UUID.fromString rejects, so the
            // whole envelope is skipped with a warning.
            UUID sender = UUID.fromString(root.getString(idText + ".sender-uuid", ""));
            // Bad player entries are dropped one at a time instead of discarding the envelope.
            Set<UUID> allowed = parseUuidSet(root.getStringList(idText + ".allowed-players"));
            Set<UUID> claimed = parseUuidSet(root.getStringList(idText + ".claimed-by"));
            envelopes.put(id, new RedEnvelope(
                    id,
                    sender,
                    root.getString(idText + ".sender-name", "Unknown"),
                    root.getLong(idText + ".total-amount"),
                    root.getLong(idText + ".remaining-amount"),
                    root.getInt(idText + ".remaining-count"),
                    root.getLong(idText + ".created-at"),
                    root.getLong(idText + ".expires-at"),
                    allowed,
                    claimed
            ));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("已跳过无效的红包数据: " + idText);
        }
    }

    private Set<UUID> parseUuidSet(List<String> values) {
        Set<UUID> result = new HashSet<>();
        for (String value : values) {
            try {
                result.add(UUID.fromString(value));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("已跳过无效的红包玩家 UUID: " + value);
            }
        }
        return result;
    }

    private void save() {
        if (!dirty) {
            return;
        }
        // The file is rebuilt from memory on each save, so removed envelopes also disappear from
        // it.
        YamlConfiguration yaml = new YamlConfiguration();
        for (RedEnvelope envelope : envelopes.values()) {
            String path = "envelopes." + envelope.getId();
            yaml.set(path + ".sender-uuid", envelope.getSenderUuid().toString());
            yaml.set(path + ".sender-name", envelope.getSenderName());
            yaml.set(path + ".total-amount", envelope.getTotalAmount());
            yaml.set(path + ".remaining-amount", envelope.getRemainingAmount());
            yaml.set(path + ".remaining-count", envelope.getRemainingCount());
            yaml.set(path + ".created-at", envelope.getCreatedAt());
            yaml.set(path + ".expires-at", envelope.getExpiresAt());
            yaml.set(path + ".allowed-players", envelope.getAllowedPlayers().stream().map(UUID::toString).toList());
            yaml.set(path + ".claimed-by", envelope.getClaimedBy().stream().map(UUID::toString).toList());
        }

        long now = System.currentTimeMillis();
        // Cooldowns that have run out are pruned here, from memory as well as from the file.
        cooldownUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        for (Map.Entry<UUID, Long> entry : cooldownUntil.entrySet()) {
            yaml.set("cooldowns." + entry.getKey(), entry.getValue());
        }

        try {
            yaml.save(dataFile);
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "无法保存红包数据", exception);
        }
    }

    public enum ClaimStatus {
        SUCCESS,
        ALREADY_CLAIMED,
        SENDER,
        NOT_ALLOWED,
        EMPTY,
        BALANCE_LIMIT,
        EXPIRED
    }

    /**
     * Amount and remaining count matter only for SUCCESS; every other result carries zeros.
     */
    public record ClaimResult(long amount, int remainingCount, ClaimStatus status) {
        public static ClaimResult success(long amount, int remainingCount) {
            return new ClaimResult(amount, remainingCount, ClaimStatus.SUCCESS);
        }

        public static ClaimResult alreadyClaimed() {
            return new ClaimResult(0L, 0, ClaimStatus.ALREADY_CLAIMED);
        }

        public static ClaimResult sender() {
            return new ClaimResult(0L, 0, ClaimStatus.SENDER);
        }

        public static ClaimResult notAllowed() {
            return new ClaimResult(0L, 0, ClaimStatus.NOT_ALLOWED);
        }

        public static ClaimResult empty() {
            return new ClaimResult(0L, 0, ClaimStatus.EMPTY);
        }

        public static ClaimResult balanceLimit() {
            return new ClaimResult(0L, 0, ClaimStatus.BALANCE_LIMIT);
        }

        public static ClaimResult expired() {
            return new ClaimResult(0L, 0, ClaimStatus.EXPIRED);
        }

        public boolean success() {
            return status == ClaimStatus.SUCCESS;
        }
    }
}
