/*
 * Abstracts an outside economy whose balances and transfers are counted in minor units.
 */
package dev.zenvitro.economy;

import java.util.UUID;

public interface ExternalEconomy {
    boolean available();

    long balance(UUID player);

    boolean withdraw(UUID player, long minor);

    boolean deposit(UUID player, long minor);
}
