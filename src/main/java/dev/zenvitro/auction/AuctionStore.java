/*
 * Stores auction listings and collect-box entries in SQL tables, as the storage side of the
 * auction service. Every call gets its connection through db(), which turns a null connection into
 * an SQLException. Listing rows are read and written through COLUMNS, whose order fixes the
 * parameter indexes in insert and the column indexes in read. Status changes are compare-and-set
 * updates, and transitionToCollect and takeAllCollect group their statements into one transaction,
 * restoring the earlier auto-commit mode afterwards. prepare must have run against an older table
 * before the listing queries, since they all name the tax column.
 */
package dev.zenvitro.auction;

import dev.zenvitro.storage.SqliteStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * JDBC persistence for auction listings and collect boxes. {@link #prepare()} adds the per-listing
 * tax column to older tables.
 */
public final class AuctionStore implements AuctionService.Storage {

    /**
     * Positional column list: read uses indexes 1 to 12 and insert binds parameters 1 to 12 in
     * this order (status 10, buyer 11, tax 12), so adding or reordering a column means changing
     * both methods.
     */
    private static final String COLUMNS =
            "id, seller, seller_name, item, amount, price, currency, created, expires, status, buyer, tax";

    /**
     * Asked for a connection on every db() call rather than once, so a connection that the owner
     * replaces or closes is seen at the next call; a null result means closed.
     */
    private final Supplier<Connection> connection;

    public AuctionStore(SqliteStore store) {
        // The method reference defers to the store, so each db() call gets whatever connection the
        // store holds at that moment.
        this(store::connection);
    }

    public AuctionStore(Supplier<Connection> connection) {
        this.connection = connection;
    }

    private Connection db() throws SQLException {
        Connection connection = this.connection.get();
        if (connection == null) {
            throw new SQLException("The database is closed");
        }
        return connection;
    }

    /** Adds the tax column to the listings table when it is missing. */
    public void prepare() throws SQLException {
        boolean hasTax = false;
        try (Statement statement = db().createStatement();
             ResultSet result = statement.executeQuery("PRAGMA table_info(auction_listings)")) {
            while (result.next()) {
                if ("tax".equalsIgnoreCase(result.getString("name"))) {
                    hasTax = true;
                }
            }
        }
        if (!hasTax) {
            try (Statement statement = db().createStatement()) {
                statement.execute("ALTER TABLE auction_listings ADD COLUMN tax INTEGER DEFAULT 0");
            }
        }
    }

    @Override
    public List<Listing> loadActive() throws SQLException {
        List<Listing> listings = new ArrayList<>();
        // Only ACTIVE rows, ascending by created; the status is bound as the enum name, the same
        // text insert and transition write.
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + COLUMNS + " FROM auction_listings WHERE status = ? ORDER BY created")) {
            statement.setString(1, ListingStatus.ACTIVE.name());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    listings.add(read(result));
                }
            }
        }
        return listings;
    }

    public Listing find(String id) throws SQLException {
        try (PreparedStatement statement =
                     db().prepareStatement("SELECT " + COLUMNS + " FROM auction_listings WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                // Returns null when no row has this id.
                return result.next() ? read(result) : null;
            }
        }
    }

    /**
     * The constructor takes tax before status, so column 12 is passed ahead of column 10. An
     * unknown status text becomes REMOVED through parse, a null buyer stays null, and a null tax
     * reads as 0 through getInt.
     */
    private static Listing read(ResultSet result) throws SQLException {
        String buyer = result.getString(11);
        return new Listing(
                result.getString(1),
                UUID.fromString(result.getString(2)),
                result.getString(3),
                result.getBytes(4),
                result.getInt(5),
                result.getLong(6),
                result.getString(7),
                result.getLong(8),
                result.getLong(9),
                result.getInt(12),
                ListingStatus.parse(result.getString(10)),
                buyer == null ? null : UUID.fromString(buyer)
        );
    }

    @Override
    public void insert(Listing listing) throws SQLException {
        // Binds values in COLUMNS order; the buyer is written as SQL NULL when the listing has
        // none.
        try (PreparedStatement statement = db().prepareStatement("INSERT INTO auction_listings(" + COLUMNS
                + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, listing.id());
            statement.setString(2, listing.seller().toString());
            statement.setString(3, listing.sellerName());
            statement.setBytes(4, listing.item());
            statement.setInt(5, listing.amount());
            statement.setLong(6, listing.price());
            statement.setString(7, listing.currency());
            statement.setLong(8, listing.created());
            statement.setLong(9, listing.expires());
            statement.setString(10, listing.status().name());
            statement.setString(11, listing.buyer() == null ? null : listing.buyer().toString());
            statement.setInt(12, listing.taxBasisPoints());
            statement.executeUpdate();
        }
    }

    @Override
    public boolean transition(String id, ListingStatus from, ListingStatus to, UUID buyer) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "UPDATE auction_listings SET status = ?, buyer = ? WHERE id = ? AND status = ?")) {
            statement.setString(1, to.name());
            // A null buyer clears the column rather than leaving it untouched.
            statement.setString(2, buyer == null ? null : buyer.toString());
            statement.setString(3, id);
            statement.setString(4, from.name());
            return statement.executeUpdate() == 1;
        }
    }

    @Override
    public boolean transitionToCollect(String id, ListingStatus to, UUID owner, String reason, long timestamp)
            throws SQLException {
        // The nested transition call fetches its connection through db() again, so it is part of
        // this transaction only as long as the supplier returns this same connection.
        Connection db = db();
        // The status change and the collect-box row are written as one transaction.
        boolean auto = db.getAutoCommit();
        // The earlier auto-commit mode is saved first so the finally block can restore it on every
        // exit: success, false return or exception.
        db.setAutoCommit(false);
        try {
            // Only a listing that is still ACTIVE can move. On false nothing was written, and the
            // rollback just ends the open transaction.
            if (!transition(id, ListingStatus.ACTIVE, to, null)) {
                db.rollback();
                return false;
            }
            // INSERT ... SELECT copies the item bytes from the stored listing row, so the collect
            // box receives exactly the persisted item and not a copy from the caller.
            try (PreparedStatement statement = db.prepareStatement(
                    "INSERT INTO collect_box(owner, item, reason, ts) "
                            + "SELECT ?, item, ?, ? FROM auction_listings WHERE id = ?")) {
                statement.setString(1, owner.toString());
                statement.setString(2, reason);
                statement.setLong(3, timestamp);
                statement.setString(4, id);
                // With no matching row nothing is inserted; the exception reaches the catch below,
                // which also undoes the status change.
                if (statement.executeUpdate() != 1) {
                    throw new SQLException("Listing " + id + " has no item");
                }
            }
            db.commit();
            return true;
        } catch (SQLException failure) {
            // Undoes both statements, then rethrows the original failure to the caller.
            db.rollback();
            throw failure;
        } finally {
            db.setAutoCommit(auto);
        }
    }

    @Override
    public long addCollect(UUID owner, byte[] item, String reason, long timestamp) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO collect_box(owner, item, reason, ts) VALUES(?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, owner.toString());
            statement.setBytes(2, item);
            statement.setString(3, reason);
            statement.setLong(4, timestamp);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    @Override
    public List<CollectEntry> collectBox(UUID owner) throws SQLException {
        List<CollectEntry> entries = new ArrayList<>();
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT id, owner, item, reason, ts FROM collect_box WHERE owner = ? ORDER BY id")) {
            statement.setString(1, owner.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    entries.add(readEntry(result));
                }
            }
        }
        return entries;
    }

    /**
     * Column positions match the SELECT lists in collectBox and takeCollect: id, owner, item,
     * reason, ts.
     */
    private static CollectEntry readEntry(ResultSet result) throws SQLException {
        return new CollectEntry(
                result.getLong(1),
                UUID.fromString(result.getString(2)),
                result.getBytes(3),
                result.getString(4),
                result.getLong(5)
        );
    }

    @Override
    public int collectCount(UUID owner) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement("SELECT COUNT(*) FROM collect_box WHERE owner = ?")) {
            statement.setString(1, owner.toString());
            try (ResultSet result = statement.executeQuery()) {
                // COUNT(*) always returns one row, so the 0 fallback only covers an empty result
                // set.
                return result.next() ? result.getInt(1) : 0;
            }
        }
    }

    @Override
    public CollectEntry takeCollect(long id, UUID owner) throws SQLException {
        // Reads the row, then deletes it; the entry is only returned if the delete removed it.
        CollectEntry entry;
        // Both statements filter by owner as well as id, so an id that belongs to another owner
        // yields null.
        try (PreparedStatement statement =
                     db().prepareStatement("SELECT id, owner, item, reason, ts FROM collect_box WHERE id = ? AND owner = ?")) {
            statement.setLong(1, id);
            statement.setString(2, owner.toString());
            try (ResultSet result = statement.executeQuery()) {
                entry = result.next() ? readEntry(result) : null;
            }
        }
        if (entry == null) {
            return null;
        }
        try (PreparedStatement statement =
                     db().prepareStatement("DELETE FROM collect_box WHERE id = ? AND owner = ?")) {
            statement.setLong(1, id);
            statement.setString(2, owner.toString());
            // If the row was deleted between the select and this delete, the count is 0 and null
            // is returned, so a racing second call gets null instead of the same entry.
            return statement.executeUpdate() == 1 ? entry : null;
        }
    }

    @Override
    public List<CollectEntry> takeAllCollect(UUID owner) throws SQLException {
        // Reads and deletes the whole box in one transaction so both succeed or fail together.
        Connection db = db();
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // collectBox fetches its own connection through db(), so the read shares this
            // transaction only while the supplier returns this connection.
            List<CollectEntry> all = collectBox(owner);
            try (PreparedStatement statement =
                         db.prepareStatement("DELETE FROM collect_box WHERE owner = ?")) {
                statement.setString(1, owner.toString());
                // The delete count is not checked; the caller receives the entries read just
                // before, which is an empty list for an empty box.
                statement.executeUpdate();
            }
            db.commit();
            return all;
        } catch (SQLException failure) {
            db.rollback();
            throw failure;
        } finally {
            db.setAutoCommit(auto);
        }
    }
}
