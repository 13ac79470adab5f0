/*
 * Carries an outcome status, the transactions it produced and a balance. Results built through of
 * carry no transactions and a balance of zero unless one is given.
 */
package dev.zenvitro.economy;

import java.util.List;

public record TransactionResult(Status status, List<Transaction> transactions, long balance) {
    public enum Status { SUCCESS, INSUFFICIENT_FUNDS, MAX_BALANCE, INVALID_AMOUNT, UNKNOWN_CURRENCY,
        NOT_TRANSFERABLE, SAME_ACCOUNT, ALREADY_APPLIED, NOT_FOUND, ALREADY_REVERSED, CANCELLED,
        RATE_LIMITED, UNAVAILABLE, FAILED }

    public static TransactionResult of(Status status) { return new TransactionResult(status, List.of(), 0); }

    public static TransactionResult of(Status status, long balance) {
        return new TransactionResult(status, List.of(), balance);
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the result.
     */
    public static TransactionResult success(long balance, List<Transaction> transactions) {
        return new TransactionResult(Status.SUCCESS, List.copyOf(transactions), balance);
    }

    public boolean success() { return status == Status.SUCCESS; }

    /**
     * Returns the first transaction, or null when there is none, which is the case for every
     * result built through of.
     */
    public Transaction transaction() { return transactions.isEmpty() ? null : transactions.get(0); }
}
