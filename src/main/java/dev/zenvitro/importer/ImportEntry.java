package dev.zenvitro.importer;

import java.math.BigDecimal;
import java.util.UUID;

/** One importable balance: the player uuid, best-known account name, and the amount. */
public record ImportEntry(UUID id, String name, BigDecimal amount) {}
