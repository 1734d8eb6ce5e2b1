/*
 * Holds one player's coin and point balances, which never go negative, with synchronized reads and
 * writes. Every real change calls onChange, which EcoManager uses to mark its cache dirty. Coin
 * changes also call onCoinChange with the signed amount, the new balance and a reason; point
 * changes do not.
 */
package com.plugin.coinsandpoint.economy;

import java.util.UUID;

/** 玩家金币和点券的单一数据对象。 */
public class EcoData {
    private final UUID uuid;
    private long coins;
    private int point;
    private final Runnable onChange;
    private final CoinChangeListener onCoinChange;

    /** 创建一个只使用内存、不触发回调的对象。 */
    public EcoData(UUID uuid) {
        // The callbacks do nothing, so changes on this object are neither saved nor recorded.
        this(uuid, 0L, 0, () -> {
        }, (amount, balance, reason) -> {
        });
    }

    /** 由 EcoManager 安装脏标记和金币流水回调，避免对象直接操作文件。 */
    EcoData(UUID uuid, long coins, int point, Runnable onChange, CoinChangeListener onCoinChange) {
        this.uuid = uuid;
        // Negative stored balances are clamped to zero when the object is built.
        this.coins = Math.max(0, coins);
        this.point = Math.max(0, point);
        this.onChange = onChange;
        this.onCoinChange = onCoinChange;
    }

    public UUID getUuid() {
        return uuid;
    }

    public synchronized long getCoins() {
        return coins;
    }

    public synchronized int getPoint() {
        return point;
    }

    /** 增加金币并通知管理器；无效或空增减不标记脏数据。 */
    public void addCoins(long amount) {
        addCoins(amount, "API 增加金币");
    }

    public synchronized void addCoins(long amount, String reason) {
        // Zero or negative amounts are ignored and fire no callbacks.
        if (amount <= 0) {
            return;
        }
        // Math.addExact throws ArithmeticException on overflow before the balance changes or any
        // callback runs.
        coins = Math.addExact(coins, amount);
        onChange.run();
        onCoinChange.record(amount, coins, reason);
    }

    /** 扣除金币成功时返回 true；余额不足不会形成负数。 */
    public boolean takeCoins(long amount) {
        return takeCoins(amount, "API 扣除金币");
    }

    public synchronized boolean takeCoins(long amount, String reason) {
        // Returns false for a non-positive amount or a short balance, and leaves everything
        // unchanged.
        if (amount <= 0 || coins < amount) {
            return false;
        }
        coins -= amount;
        onChange.run();
        onCoinChange.record(-amount, coins, reason);
        return true;
    }

    /** 增加点券；无效数量直接忽略。 */
    public synchronized void addPoint(int amount) {
        if (amount <= 0) {
            return;
        }
        point = Math.addExact(point, amount);
        onChange.run();
    }

    /** 扣除点券成功时返回 true；余额不足不会形成负数。 */
    public synchronized boolean takePoint(int amount) {
        if (amount <= 0 || point < amount) {
            return false;
        }
        point -= amount;
        onChange.run();
        return true;
    }

    public void setCoins(long value) {
        setCoins(value, "API 设置金币余额");
    }

    public synchronized void setCoins(long value, String reason) {
        long normalized = Math.max(0, value);
        if (coins != normalized) {
            // Records the signed difference, so setting 100 to 40 records -60 with a balance of
            // 40.
            long change = normalized - coins;
            coins = normalized;
            onChange.run();
            onCoinChange.record(change, coins, reason);
        }
    }

    public synchronized void setPoint(int value) {
        int normalized = Math.max(0, value);
        if (point != normalized) {
            point = normalized;
            onChange.run();
        }
    }

    @FunctionalInterface
    interface CoinChangeListener {
        /** 记录金币真实变化；只会在余额确实发生变化时调用。 */
        void record(long amount, long balance, String reason);
    }
}
