/*
 * Holds one red envelope: a fixed sender and total, a remaining amount and share count that only
 * claim lowers, and the set of players who have claimed. The query methods only answer questions,
 * and claim itself checks nothing, so a caller must test expiry, sender, permission and earlier
 * claims first and pass an amount no larger than what remains. Both constructors copy the given
 * player sets and the getters return read-only views, so code outside cannot change who may claim
 * or who has claimed.
 */
package com.plugin.coinsandpoint.red;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** 一个红包：总额、剩余金额与份数、期限、可领取玩家和已领取玩家。 */
public final class RedEnvelope {
    private final UUID id;
    private final UUID senderUuid;
    private final String senderName;
    private final long totalAmount;
    private long remainingAmount;
    private int remainingCount;
    private final long createdAt;
    private final long expiresAt;
    /** Empty means every player except the sender may claim. */
    private final Set<UUID> allowedPlayers;
    private final Set<UUID> claimedBy;

    /** 新建红包：剩余金额和份数等于总额和总份数，尚无人领取。 */
    public RedEnvelope(UUID id, UUID senderUuid, String senderName, long amount, int count,
                       long createdAt, long expiresAt, Set<UUID> allowedPlayers) {
        // Passes the amount twice, once as the total and once as the remainder, with no claimers;
        // for example 100 coins in 3 shares starts at remaining 100 and count 3.
        this(id, senderUuid, senderName, amount, amount, count, createdAt, expiresAt, allowedPlayers, Set.of());
    }

    /** 从保存的数据恢复红包。 */
    public RedEnvelope(UUID id, UUID senderUuid, String senderName, long totalAmount, long remainingAmount,
                       int remainingCount, long createdAt, long expiresAt, Set<UUID> allowedPlayers,
                       Set<UUID> claimedBy) {
        this.id = id;
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.totalAmount = totalAmount;
        this.remainingAmount = remainingAmount;
        this.remainingCount = remainingCount;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.allowedPlayers = new HashSet<>(allowedPlayers);
        this.claimedBy = new HashSet<>(claimedBy);
    }

    public UUID getId() {
        return id;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public long getRemainingAmount() {
        return remainingAmount;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public Set<UUID> getAllowedPlayers() {
        return Collections.unmodifiableSet(allowedPlayers);
    }

    public Set<UUID> getClaimedBy() {
        return Collections.unmodifiableSet(claimedBy);
    }

    /**
     * The test is strictly greater, so at a now equal to expiresAt the envelope is still open.
     */
    public boolean isExpired(long now) {
        return now > expiresAt;
    }

    public boolean hasClaimed(UUID playerUuid) {
        return claimedBy.contains(playerUuid);
    }

    public boolean isSender(UUID playerUuid) {
        return senderUuid.equals(playerUuid);
    }

    /**
     * The sender gets no special case here: with an empty set this is true for the sender as well,
     * so isSender has to be checked on its own.
     */
    public boolean isAllowed(UUID playerUuid) {
        return allowedPlayers.isEmpty() || allowedPlayers.contains(playerUuid);
    }

    /** 指定了可领取玩家的红包。 */
    public boolean isTargeted() {
        return !allowedPlayers.isEmpty();
    }

    /** 记录一次领取；金额和份数的校验由 RedEnvelopeManager 负责。 */
    public void claim(UUID playerUuid, long amount) {
        // Neither field is bounded below, and claiming twice for one player lowers both again
        // while the set still holds that player once.
        claimedBy.add(playerUuid);
        remainingAmount -= amount;
        remainingCount--;
    }
}
