/*
 * Describes the two balances a player holds, coins as a long and points as an int, with the
 * command argument, display name, message keys and upper limit of each. Commands parse amounts,
 * compute transfer tax and check headroom here, while each constant routes the actual reads and
 * writes to the matching EcoData methods.
 */
package com.plugin.coinsandpoint.command;

import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoData;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum Currency {
    COINS("coins", "金币", "coins-self", "%coins%", Long.MAX_VALUE) {
        @Override
        long balance(EcoData data) {
            return data.getCoins();
        }

        @Override
        void addUnchecked(EcoData data, long amount, String reason) {
            data.addCoins(amount, reason);
        }

        @Override
        boolean take(EcoData data, long amount, String reason) {
            return data.takeCoins(amount, reason);
        }
    },
    POINT("point", "点券", "point-self", "%point%", Integer.MAX_VALUE) {
        @Override
        long balance(EcoData data) {
            return data.getPoint();
        }

        @Override
        void addUnchecked(EcoData data, long amount, String reason) {
            data.addPoint((int) amount);
        }

        @Override
        boolean take(EcoData data, long amount, String reason) {
            return data.takePoint((int) amount);
        }
    };

    private final String argument;
    private final String displayName;
    private final String selfMessage;
    private final String placeholder;
    /**
     * Inclusive upper bound for both a single parsed amount and a resulting balance.
     */
    private final long maxAmount;

    Currency(String argument, String displayName, String selfMessage, String placeholder, long maxAmount) {
        this.argument = argument;
        this.displayName = displayName;
        this.selfMessage = selfMessage;
        this.placeholder = placeholder;
        this.maxAmount = maxAmount;
    }

    String argument() {
        return argument;
    }

    String displayName() {
        return displayName;
    }

    String selfMessage() {
        return selfMessage;
    }

    String placeholder() {
        return placeholder;
    }

    long parseAmount(String input) {
        // Non-numeric text and values beyond the long range already throw NumberFormatException,
        // and the range check reuses that type so callers need one catch; for example "0" is
        // rejected, and "3000000000" is rejected for POINT but accepted for COINS.
        long amount = Long.parseLong(input);
        if (amount <= 0 || amount > maxAmount) {
            throw new NumberFormatException("Amount is outside the supported range");
        }
        return amount;
    }

    long calculateTax(long amount) {
        // The configured rate is read as a percentage and the result is rounded down: 1000 at rate
        // 5 gives 5000, shifted to 50.00, so the tax is 50; 99 at rate 2.5 gives 2.475, so the tax
        // is 2.
        return BigDecimal.valueOf(amount)
                .multiply(ConfigManager.getTransferTaxRate(argument))
                .movePointLeft(2)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact();
    }

    boolean canAdd(EcoData data, long amount) {
        // Written as balance <= max - amount so the sum is never computed and cannot overflow; for
        // POINT, a balance of 2147483000 plus 1000 fails because the limit minus 1000 is
        // 2147482647.
        return amount > 0 && balance(data) <= maxAmount - amount;
    }

    boolean add(EcoData data, long amount) {
        return add(data, amount, "管理员增加" + displayName);
    }

    boolean add(EcoData data, long amount, String reason) {
        if (!canAdd(data, amount)) {
            return false;
        }
        addUnchecked(data, amount, reason);
        return true;
    }

    boolean take(EcoData data, long amount) {
        return take(data, amount, "管理员扣除" + displayName);
    }

    abstract long balance(EcoData data);

    abstract void addUnchecked(EcoData data, long amount, String reason);

    abstract boolean take(EcoData data, long amount, String reason);

    /**
     * Matches the argument name without regard to case and returns null when nothing matches,
     * which callers treat as an unknown currency.
     */
    static Currency fromArgument(String input) {
        for (Currency currency : values()) {
            if (currency.argument.equalsIgnoreCase(input)) {
                return currency;
            }
        }
        return null;
    }
}
