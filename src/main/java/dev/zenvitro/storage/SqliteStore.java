package dev.zenvitro.storage;

import dev.zenvitro.economy.EconomyStore;
import dev.zenvitro.economy.Transaction;
import dev.zenvitro.economy.TransactionKind;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * SQLite storage for accounts, transactions, auction and estate tables, players and
 * notices. The schema version is kept under {@code schema} in the {@code meta} table.
 */
public final class SqliteStore implements EconomyStore {

	/**
	 * Highest schema this code can create; migrate() refuses a file whose stored version is above
	 * it.
	 */
	public static final int SCHEMA = 1;

	/**
	 * Path of the database file; its parent folder is created on open if it is missing.
	 */
	private final File file;
	private final Logger logger;
	/**
	 * Null before open() and after close(); isOpen() reports exactly this.
	 */
	private Connection connection;

	public SqliteStore(File file, Logger logger) {
		this.file = file;
		this.logger = logger;
	}

	/** Whether the SQLite driver is on the classpath. */
	public static boolean driverPresent() {
		try {
			// Loading the class by name registers the driver with DriverManager; a LinkageError
			// counts as absent too, so a driver that is present but fails to link returns false.
			Class.forName("org.sqlite.JDBC");
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/** Opens the connection, switches to WAL and migrates the schema. */
	public void open() throws SQLException {
		File parent = file.getParentFile();
		// The second exists() check accepts a folder that was created by someone else between the
		// first check and mkdirs(), so only a folder that still does not exist fails.
		if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
			throw new SQLException("Could not create " + parent);
		connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		try (Statement statement = connection.createStatement()) {
			// WAL lets reads run while a write is in progress, NORMAL syncs less often than FULL,
			// foreign_keys is off by default in SQLite, and busy_timeout makes a locked database
			// wait up to 5000 ms before failing.
			statement.execute("PRAGMA journal_mode=WAL");
			statement.execute("PRAGMA synchronous=NORMAL");
			statement.execute("PRAGMA foreign_keys=ON");
			statement.execute("PRAGMA busy_timeout=5000");
			migrate();
		} catch (SQLException e) {
			// Closing on failure leaves connection null, so a half-opened store never looks open
			// to callers.
			close();
			throw e;
		}
	}

	public void close() {
		if (connection == null) return;
		try {
			connection.close();
		} catch (SQLException e) {
			logger.warning("Could not close the database: " + e.getMessage());
		}
		// Cleared even when close() threw, so the store counts as closed either way.
		connection = null;
	}

	public boolean isOpen() {
		return connection != null;
	}

	/**
	 * The raw connection, or null when the store is not open.
	 */
	public Connection connection() {
		return connection;
	}

	/** Walks the schema up to {@link #SCHEMA}. */
	private void migrate() throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Created outside the migration transaction because schemaVersion() has to read this
			// table first.
			statement.execute("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)");
		}
		int version = schemaVersion();
		if (version > SCHEMA)
			throw new SQLException("data.db was written by a newer ZenviTro (schema " + version
					+ "); update ZenviTro.");
		// Autocommit is turned off so all tables, indexes and the version mark commit together or
		// not at all; the earlier setting is restored in finally.
		boolean auto = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try (Statement statement = connection.createStatement()) {
			// Version 0 covers both a new file and a missing or unreadable mark; every statement
			// uses IF NOT EXISTS, so running this step on an existing schema changes nothing.
			if (version < 1) {
				statement.execute("CREATE TABLE IF NOT EXISTS accounts("
						+ "uuid TEXT, name TEXT, currency TEXT, balance INTEGER, updated INTEGER, "
						+ "PRIMARY KEY(uuid, currency))");
				statement.execute("CREATE TABLE IF NOT EXISTS transactions("
						+ "id TEXT PRIMARY KEY, ts INTEGER, kind TEXT, currency TEXT, "
						+ "from_uuid TEXT, to_uuid TEXT, amount INTEGER, from_after INTEGER, "
						+ "to_after INTEGER, note TEXT, external_id TEXT UNIQUE, reversed_by TEXT)");
				statement.execute("CREATE TABLE IF NOT EXISTS auction_listings("
						+ "id TEXT PRIMARY KEY, seller TEXT, seller_name TEXT, item BLOB, amount INTEGER, "
						+ "price INTEGER, currency TEXT, created INTEGER, expires INTEGER, status TEXT, "
						+ "buyer TEXT, tax INTEGER DEFAULT 0)");
				statement.execute("CREATE TABLE IF NOT EXISTS collect_box("
						+ "id INTEGER PRIMARY KEY, owner TEXT, item BLOB, reason TEXT, ts INTEGER)");
				statement.execute("CREATE TABLE IF NOT EXISTS estate_listings("
						+ "id TEXT PRIMARY KEY, owner TEXT, owner_name TEXT, world TEXT, chunks TEXT, "
						+ "type TEXT, price INTEGER, currency TEXT, days INTEGER, created INTEGER, "
						+ "expires INTEGER, status TEXT)");
				statement.execute("CREATE TABLE IF NOT EXISTS estate_leases("
						+ "id TEXT PRIMARY KEY, listing_id TEXT, owner TEXT, tenant TEXT, "
						+ "tenant_name TEXT, world TEXT, chunks TEXT, price INTEGER, currency TEXT, "
						+ "days INTEGER, started INTEGER, paid_until INTEGER, autorenew INTEGER, "
						+ "status TEXT)");
				statement.execute("CREATE TABLE IF NOT EXISTS players("
						+ "uuid TEXT PRIMARY KEY, name TEXT, language TEXT, last_seen INTEGER)");
				statement.execute("CREATE TABLE IF NOT EXISTS notices("
						+ "id INTEGER PRIMARY KEY, player TEXT, message TEXT, args TEXT, ts INTEGER)");
				statement.execute("CREATE INDEX IF NOT EXISTS transactions_from "
						+ "ON transactions(from_uuid, ts)");
				statement.execute("CREATE INDEX IF NOT EXISTS transactions_to "
						+ "ON transactions(to_uuid, ts)");
				statement.execute("CREATE INDEX IF NOT EXISTS accounts_top "
						+ "ON accounts(currency, balance)");
				statement.execute("CREATE INDEX IF NOT EXISTS players_name "
						+ "ON players(name COLLATE NOCASE)");
				statement.execute("CREATE INDEX IF NOT EXISTS auction_status "
						+ "ON auction_listings(status, expires)");
				statement.execute("CREATE INDEX IF NOT EXISTS collect_owner "
						+ "ON collect_box(owner)");
				statement.execute("CREATE INDEX IF NOT EXISTS notices_player "
						+ "ON notices(player)");
			}
			// Written on every open, even when the version already matches.
			setMeta("schema", String.valueOf(SCHEMA));
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(auto);
		}
	}

	public int schemaVersion() throws SQLException {
		String value = meta("schema");
		try {
			// A missing or non-numeric value reads as 0, which sends migrate() through the
			// version-1 step again.
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String meta(String key) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT value FROM meta WHERE key = ?")) {
			statement.setString(1, key);
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? result.getString(1) : null;
			}
		}
	}

	public void setMeta(String key, String value) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO meta(key, value) VALUES(?, ?) ON CONFLICT(key) "
						+ "DO UPDATE SET value = excluded.value")) {
			statement.setString(1, key);
			statement.setString(2, value);
			statement.executeUpdate();
		}
	}

	/**
	 * Copies the database into {@code folder} under a dated name and deletes old
	 * backups beyond {@code keep}. The copy is written as {@code .tmp} first and then
	 * renamed.
	 */
	public static void backup(File database, File folder, LocalDate date, int keep) throws IOException {
		// No database file yet means there is nothing to back up, and the folder is not created.
		if (!database.isFile()) return;
		Files.createDirectories(folder.toPath());
		// Only a trailing ".db" is stripped; "data.db" with an ISO date gives
		// "data-YYYY-MM-DD.db".
		String base = database.getName().replaceFirst("\\.db$", "");
		Path target = folder.toPath().resolve(base + "-" + date + ".db");
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
		// Copying to the .tmp name and then moving keeps a target file that only ever holds a
		// finished copy; an older copy from the same date is replaced.
		Files.copy(database.toPath(), temporary, StandardCopyOption.REPLACE_EXISTING);
		Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		// Rotation: only the `keep` most recent by name (ISO date → lexicographic = chronological).
		File[] copies = folder.listFiles((dir, name) -> name.startsWith(base + "-")
				&& name.endsWith(".db"));
		// listFiles returns null when the folder cannot be read, and rotation is then skipped.
		if (copies == null || copies.length <= keep) return;
		// Newest first; with keep 3 and five copies, indices 3 and 4, the two oldest, are deleted.
		Arrays.sort(copies, Comparator.comparing(File::getName).reversed());
		for (int i = keep; i < copies.length; i++)
			Files.deleteIfExists(copies[i].toPath());
	}

	// --- EconomyStore (accounts + transactions) ---

	@Override
	public EconomyStore.StoredAccount loadAccount(UUID id) throws SQLException {
		// Currency to balance, one entry per accounts row of this player.
		Map<String, Long> balances = new HashMap<>();
		String name = null;
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT name, currency, balance FROM accounts WHERE uuid = ?")) {
			statement.setString(1, id.toString());
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					// A null name in a row does not overwrite a name taken from an earlier row.
					if (result.getString(1) != null) name = result.getString(1);
					balances.put(result.getString(2), result.getLong(3));
				}
			}
		}
		// Prefer the name stored in `players` when there is one.
		PlayerRow player = player(id);
		if (player != null && player.name() != null) name = player.name();
		// Null only when the player has no account rows and no known name; a known name with no
		// balances still gives an account with an empty map.
		if (balances.isEmpty() && name == null) return null;
		return new EconomyStore.StoredAccount(name, balances);
	}

	@Override
	public boolean externalIdExists(String externalId) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT 1 FROM transactions WHERE external_id = ?")) {
			statement.setString(1, externalId);
			try (ResultSet result = statement.executeQuery()) {
				// Any matching row is enough; the column is UNIQUE, so there is at most one.
				return result.next();
			}
		}
	}

	@Override
	public Transaction transaction(String id) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT * FROM transactions WHERE id = ?")) {
			statement.setString(1, id);
			try (ResultSet result = statement.executeQuery()) {
				// Null when no transaction has this id.
				return result.next() ? read(result) : null;
			}
		}
	}

	@Override
	public void save(List<EconomyStore.AccountSnapshot> accounts, List<Transaction> transactions,
			Map<String, String> reversals) throws SQLException {
		boolean auto = connection.getAutoCommit();
		connection.setAutoCommit(false);
		// One timestamp for all account rows written in this save.
		long now = System.currentTimeMillis();
		// All three statements run inside one transaction: on any SQLException the whole save is
		// rolled back and rethrown, and the caller's autocommit setting is restored in finally.
		try (PreparedStatement account = connection.prepareStatement(
				"INSERT INTO accounts(uuid, name, currency, balance, updated) VALUES(?, ?, ?, ?, ?) "
						+ "ON CONFLICT(uuid, currency) DO UPDATE SET name = excluded.name, "
						+ "balance = excluded.balance, updated = excluded.updated");
				PreparedStatement insert = connection.prepareStatement(
						"INSERT OR IGNORE INTO transactions(id, ts, kind, currency, from_uuid, to_uuid, "
								+ "amount, from_after, to_after, note, external_id, reversed_by) "
								+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement reverse = connection.prepareStatement(
						"UPDATE transactions SET reversed_by = ? WHERE id = ? AND reversed_by IS NULL")) {
			for (EconomyStore.AccountSnapshot snapshot : accounts) {
				// One row per (player, currency) pair, so a snapshot with two currencies writes
				// two upserts.
				for (Map.Entry<String, Long> balance : snapshot.balances().entrySet()) {
					account.setString(1, snapshot.id().toString());
					account.setString(2, snapshot.name());
					account.setString(3, balance.getKey());
					account.setLong(4, balance.getValue());
					account.setLong(5, now);
					account.addBatch();
				}
			}
			account.executeBatch();
			for (Transaction transaction : transactions) {
				insert.setString(1, transaction.id());
				insert.setLong(2, transaction.timestamp());
				insert.setString(3, transaction.kind().name());
				insert.setString(4, transaction.currency());
				uuid(insert, 5, transaction.from());
				uuid(insert, 6, transaction.to());
				insert.setLong(7, transaction.amount());
				insert.setLong(8, transaction.fromAfter());
				insert.setLong(9, transaction.toAfter());
				insert.setString(10, transaction.note());
				insert.setString(11, transaction.externalId());
				insert.setString(12, transaction.reversedBy());
				// Each insert runs on its own rather than in a batch so its row count can be
				// checked; OR IGNORE gives 0 when the id or the unique external_id is already
				// stored, and the row is skipped with a warning instead of failing the save.
				if (insert.executeUpdate() == 0)
					logger.warning("Transaction " + transaction.id() + " was already stored; skipped.");
			}
			// Map keys are the reversed transaction ids and values the reversing ids; the IS NULL
			// guard means a transaction already marked keeps its first mark.
			for (Map.Entry<String, String> mark : reversals.entrySet()) {
				reverse.setString(1, mark.getValue());
				reverse.setString(2, mark.getKey());
				reverse.addBatch();
			}
			reverse.executeBatch();
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(auto);
		}
	}

	/** Transactions of a player, newest first, paged. */
	public List<Transaction> transactions(UUID player, int offset, int limit) throws SQLException {
		List<Transaction> list = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT * FROM transactions WHERE from_uuid = ? OR to_uuid = ? "
						+ "ORDER BY ts DESC, id LIMIT ? OFFSET ?")) {
			statement.setString(1, player.toString());
			statement.setString(2, player.toString());
			statement.setInt(3, limit);
			statement.setInt(4, offset);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) list.add(read(result));
			}
		}
		return list;
	}

	public int transactionCount(UUID player) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT COUNT(*) FROM transactions WHERE from_uuid = ? OR to_uuid = ?")) {
			statement.setString(1, player.toString());
			statement.setString(2, player.toString());
			try (ResultSet result = statement.executeQuery()) {
				// A transaction between a player and themself matches both sides but is still
				// counted once.
				return result.next() ? result.getInt(1) : 0;
			}
		}
	}

	/**
	 * The top {@code limit} accounts with a positive balance in a currency, leaving
	 * out the accounts in {@code skip}.
	 */
	public List<TopEntry> top(String currency, int limit, Set<UUID> skip) throws SQLException {
		List<TopEntry> list = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT a.uuid, COALESCE(p.name, a.name), a.balance FROM accounts a "
						+ "LEFT JOIN players p ON p.uuid = a.uuid WHERE a.currency = ? AND a.balance > 0 "
						+ "ORDER BY a.balance DESC, a.uuid LIMIT ?")) {
			statement.setString(1, currency);
			// Fetches limit plus the skip size so enough rows remain even if every skipped account
			// is among the top; limit 10 with 2 skipped asks for 12 rows.
			statement.setInt(2, limit + skip.size());
			try (ResultSet result = statement.executeQuery()) {
				// Stops as soon as limit entries are collected, even if more rows were fetched.
				while (result.next() && list.size() < limit) {
					UUID id = UUID.fromString(result.getString(1));
					if (skip.contains(id)) continue;
					list.add(new TopEntry(id, result.getString(2), result.getLong(3)));
				}
			}
		}
		return list;
	}

	/** All balances of a currency. */
	public Map<UUID, Long> balances(String currency) throws SQLException {
		// Unordered, with one entry per account that has a row in this currency.
		Map<UUID, Long> map = new HashMap<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT uuid, balance FROM accounts WHERE currency = ?")) {
			statement.setString(1, currency);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) map.put(UUID.fromString(result.getString(1)),
						result.getLong(2));
			}
		}
		return map;
	}

	// --- Players ---

	public void upsertPlayer(UUID id, String name, long lastSeen) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO players(uuid, name, last_seen) VALUES(?, ?, ?) ON CONFLICT(uuid) "
						+ "DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen")) {
			statement.setString(1, id.toString());
			statement.setString(2, name);
			statement.setLong(3, lastSeen);
			statement.executeUpdate();
		}
	}

	public PlayerRow player(UUID id) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT uuid, name, language, last_seen FROM players WHERE uuid = ?")) {
			statement.setString(1, id.toString());
			try (ResultSet result = statement.executeQuery()) {
				// Null when the id has no row.
				return result.next() ? new PlayerRow(id, result.getString(2),
						result.getString(3), result.getLong(4)) : null;
			}
		}
	}

	public PlayerRow playerByName(String name) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT uuid, name, language, last_seen FROM players WHERE name = ? COLLATE NOCASE "
						+ "ORDER BY last_seen DESC LIMIT 1")) {
			statement.setString(1, name);
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? new PlayerRow(UUID.fromString(result.getString(1)),
						result.getString(2), result.getString(3), result.getLong(4)) : null;
			}
		}
	}

	public void setLanguage(UUID id, String language) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO players(uuid, language, last_seen) VALUES(?, ?, ?) ON CONFLICT(uuid) "
						+ "DO UPDATE SET language = excluded.language")) {
			statement.setString(1, id.toString());
			// Both "auto" and null are stored as NULL.
			if ("auto".equals(language) || language == null) statement.setNull(2, Types.VARCHAR);
			else statement.setString(2, language);
			statement.setLong(3, System.currentTimeMillis());
			statement.executeUpdate();
		}
	}

	/**
	 * Moves all ownership entries and notices of {@code from} onto {@code to} and
	 * marks the old player row as merged.
	 */
	public void mergeOwnership(UUID from, UUID to, String toName) throws SQLException {
		boolean auto = connection.getAutoCommit();
		connection.setAutoCommit(false);
		// All moves and the rename commit together, and on failure everything rolls back and the
		// caller's autocommit setting comes back in finally.
		try {
			update("UPDATE auction_listings SET seller = ?, seller_name = COALESCE(?, seller_name) WHERE seller = ?",
					to, toName, from);
			// Two-placeholder statements pass null for the name, which update() never binds.
			update("UPDATE auction_listings SET buyer = ? WHERE buyer = ?", to, null, from);
			update("UPDATE collect_box SET owner = ? WHERE owner = ?", to, null, from);
			update("UPDATE estate_listings SET owner = ?, owner_name = COALESCE(?, owner_name) WHERE owner = ?",
					to, toName, from);
			update("UPDATE estate_leases SET owner = ? WHERE owner = ?", to, null, from);
			update("UPDATE estate_leases SET tenant = ?, tenant_name = COALESCE(?, tenant_name) WHERE tenant = ?",
					to, toName, from);
			update("UPDATE notices SET player = ? WHERE player = ?", to, null, from);
			try (PreparedStatement statement = connection.prepareStatement(
					"UPDATE players SET name = COALESCE(name, '') || ' (merged into ' || ? || ')' "
							+ "WHERE uuid = ?")) {
				// Only the old player's row changes; no row is created for it when it has none.
				statement.setString(1, toName == null ? to.toString() : toName);
				statement.setString(2, from.toString());
				statement.executeUpdate();
			}
			connection.commit();
		} catch (SQLException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(auto);
		}
	}

	private void update(String sql, UUID to, String name, UUID from) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			// The placeholder count picks the binding: with three, the name goes second and the
			// old id third; with two, the old id goes second.
			long count = sql.chars().filter(c -> c == '?').count(); // 2 or 3 placeholders
			statement.setString(1, to.toString());
			if (count == 3) {
				statement.setString(2, name);
				statement.setString(3, from.toString());
			} else {
				statement.setString(2, from.toString());
			}
			statement.executeUpdate();
		}
	}

	// --- Notifications ---

	/** Stores a notice for a player, to be picked up by {@link #takeNotices}. */
	public void addNotice(UUID player, String key, Map<String, String> values) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO notices(player, message, args, ts) VALUES(?, ?, ?, ?)")) {
			statement.setString(1, player.toString());
			statement.setString(2, key);
			// The map is flattened with encode() and rebuilt by decode() in takeNotices.
			statement.setString(3, encode(values));
			statement.setLong(4, System.currentTimeMillis());
			statement.executeUpdate();
		}
	}

	public List<Notice> takeNotices(UUID player) throws SQLException {
		List<Notice> list = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT id, message, args FROM notices WHERE player = ? ORDER BY id")) {
			statement.setString(1, player.toString());
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) list.add(new Notice(result.getLong(1),
						result.getString(2), decode(result.getString(3))));
			}
		}
		// The delete stops at the last id read above, so a notice added between the select and the
		// delete stays for the next take. The two statements share no transaction here.
		if (!list.isEmpty()) {
			try (PreparedStatement statement = connection.prepareStatement(
					"DELETE FROM notices WHERE player = ? AND id <= ?")) {
				statement.setString(1, player.toString());
				statement.setLong(2, list.get(list.size() - 1).id());
				statement.executeUpdate();
			}
		}
		return list;
	}

	/** Args encode as {@code key 0x1F value} pairs, separated by {@code 0x1E}. */
	static String encode(Map<String, String> values) {
		// For {amount=5, item=x} the result is amount, 0x1F, 5, 0x1E, item, 0x1F, x; a null value
		// is written as an empty string.
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (!text.isEmpty()) text.append('\u001E');
			text.append(entry.getKey()).append('\u001F'
			).append(entry.getValue() == null ? "" : entry.getValue());
		}
		return text.toString();
	}

	static Map<String, String> decode(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		// Null and empty text both give an empty map.
		if (text == null || text.isEmpty()) return values;
		for (String pair : text.split("\u001E")) {
			int split = pair.indexOf('\u001F');
			// A pair without the 0x1F mark or with an empty key is dropped, so a round trip keeps
			// the same map only when keys are non-empty and neither keys nor values contain either
			// mark.
			if (split <= 0) continue;
			// LinkedHashMap keeps the stored order, and a repeated key keeps its last value.
			values.put(pair.substring(0, split), pair.substring(split + 1));
		}
		return values;
	}

	// --- Helper ---

	private static void uuid(PreparedStatement statement, int index, UUID value) throws SQLException {
		// A missing side of a transaction is stored as SQL NULL.
		if (value == null) statement.setNull(index, Types.VARCHAR);
		else statement.setString(index, value.toString());
	}

	private static UUID uuid(String value) {
		// SQL NULL reads back as a null UUID, mirroring the setter above.
		return value == null ? null : UUID.fromString(value);
	}

	private static Transaction read(ResultSet result) throws SQLException {
		// Columns are read by name, so this works with the SELECT * queries whatever the column
		// order.
		return new Transaction(result.getString("id"), result.getLong("ts"),
				TransactionKind.parse(result.getString("kind")), result.getString("currency"),
				uuid(result.getString("from_uuid")), uuid(result.getString("to_uuid")),
				result.getLong("amount"), result.getLong("from_after"), result.getLong("to_after"),
				result.getString("note"), result.getString("external_id"),
				result.getString("reversed_by"));
	}

	/** A row for {@link #top}. */
	public record TopEntry(UUID id, String name, long balance) {
	}

	/** A player from the {@code players} table. */
	public record PlayerRow(UUID id, String name, String language, long lastSeen) {
	}

	/** A stored text notification. */
	public record Notice(long id, String key, Map<String, String> values) {
	}
}
