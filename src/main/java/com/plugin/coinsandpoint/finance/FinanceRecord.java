/*
 * One saved coin change: time in epoch milliseconds, nonzero amount, balance and reason text.
 */
package com.plugin.coinsandpoint.finance;

public record FinanceRecord(long timestamp, long amount, long balance, String reason) {
}
