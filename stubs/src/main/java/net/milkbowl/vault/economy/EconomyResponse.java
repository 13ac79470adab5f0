// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse), written for the ZenviTro stand-in host.
package net.milkbowl.vault.economy;

/** The answer to a Vault economy call. */
public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }

    /** How the call ended. */
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }
}
