/*
 * Persists estate listings and leases as rows of two SQLite tables and rebuilds the objects from
 * those rows. Every statement fetches the connection anew through db(), which fails when the
 * supplier yields null. prepare() brings older tables up to the columns that the reads and inserts
 * name. Load methods return only open records, find methods return one row of any status or null,
 * and writes are inserts, a guarded status swap for listings, and an update of the lease fields
 * that change.
 */
package dev.zenvitro.estate;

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
 * Stores estate listings and leases in SQLite.
 */
public final class EstateStore implements EstateService.Storage {

    /**
     * The order here fixes the positional indexes used by readListing and insertListing, so moving
     * a column means renumbering both.
     */
    private static final String LISTING_COLUMNS =
            "id, owner, owner_name, world, chunks, type, price, currency, days, created, expires, status, tax";

    /**
     * The same rule holds for the 17 lease columns, readLease and insertLease.
     */
    private static final String LEASE_COLUMNS =
            "id, listing_id, owner, owner_name, tenant, tenant_name, world, chunks, "
                    + "price, currency, days, started, paid_until, autorenew, evicted, tax, status";

    /**
     * Asked for a connection on each call instead of holding one, so each query uses whatever the
     * supplier returns at that moment.
     */
    private final Supplier<Connection> connection;

    /**
     * Uses the store's connection; every query asks the store for it rather than holding one.
     */
    public EstateStore(SqliteStore store) {
        this(store::connection);
    }

    /** @param connection supplies the current connection. */
    public EstateStore(Supplier<Connection> connection) {
        this.connection = connection;
    }

    /**
     * Turns a null connection into an SQLException, so callers get a checked failure instead of a
     * NullPointerException on the first statement.
     */
    private Connection db() throws SQLException {
        Connection open = connection.get();
        if (open == null) {
            throw new SQLException("The database is closed");
        }
        return open;
    }

    /** Adds columns missing from older tables and creates the status indexes. */
    public void prepare() throws SQLException {
        addColumn("estate_listings", "tax", "INTEGER DEFAULT 0");
        addColumn("estate_leases", "tax", "INTEGER DEFAULT 0");
        addColumn("estate_leases", "owner_name", "TEXT");
        addColumn("estate_leases", "evicted", "INTEGER DEFAULT 0");
        // These indexes back the status filters of loadListings and loadLeases, and IF NOT EXISTS
        // lets prepare run again without error.
        try (Statement statement = db().createStatement()) {
            statement.execute("CREATE INDEX IF NOT EXISTS estate_listings_status ON estate_listings(status)");
            statement.execute("CREATE INDEX IF NOT EXISTS estate_leases_status ON estate_leases(status)");
        }
    }

    private void addColumn(String table, String column, String type) throws SQLException {
        boolean present = false;
        try (Statement statement = db().createStatement();
             ResultSet result = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) {
                    present = true;
                }
            }
        }
        if (!present) {
            try (Statement statement = db().createStatement()) {
                statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        }
    }

    @Override
    public List<EstateListing> loadListings() throws SQLException {
        List<EstateListing> listings = new ArrayList<>();
        // Only ACTIVE and LEASED listings load, oldest created first. Rows with any other status
        // stay in the table and are reached only through findListing.
        try (PreparedStatement statement = db().prepareStatement("SELECT " + LISTING_COLUMNS
                + " FROM estate_listings WHERE status IN (?, ?) ORDER BY created")) {
            statement.setString(1, EstateListing.Status.ACTIVE.name());
            statement.setString(2, EstateListing.Status.LEASED.name());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    listings.add(readListing(result));
                }
            }
        }
        return listings;
    }

    public EstateListing findListing(String id) throws SQLException {
        try (PreparedStatement statement =
                     db().prepareStatement("SELECT " + LISTING_COLUMNS + " FROM estate_listings WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                // Returns null when no row has the id. Otherwise only the first matching row is
                // read.
                return result.next() ? readListing(result) : null;
            }
        }
    }

    private static EstateListing readListing(ResultSet result) throws SQLException {
        // Arguments follow the constructor order rather than column order, so column 13 (tax) is
        // passed before column 12 (status). An owner string that is not a UUID makes
        // UUID.fromString throw.
        return new EstateListing(
                result.getString(1), UUID.fromString(result.getString(2)), result.getString(3), result.getString(4),
                ChunkPos.decode(result.getString(5)), EstateListing.Type.parse(result.getString(6)), result.getLong(7),
                result.getString(8), result.getInt(9), result.getLong(10), result.getLong(11),
                result.getInt(13), EstateListing.Status.parse(result.getString(12)));
    }

    @Override
    public void insertListing(EstateListing listing) throws SQLException {
        // Type and status are stored by enum name, so their parse methods can read them back.
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO estate_listings(" + LISTING_COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, listing.id());
            statement.setString(2, listing.owner().toString());
            statement.setString(3, listing.ownerName());
            statement.setString(4, listing.world());
            statement.setString(5, ChunkPos.encode(listing.chunks()));
            statement.setString(6, listing.type().name());
            statement.setLong(7, listing.price());
            statement.setString(8, listing.currency());
            statement.setInt(9, listing.days());
            statement.setLong(10, listing.created());
            statement.setLong(11, listing.expires());
            statement.setString(12, listing.status().name());
            statement.setInt(13, listing.taxBasisPoints());
            statement.executeUpdate();
        }
    }

    /** Changes the status only while it is still the expected one; true when a row changed. */
    @Override
    public boolean transitionListing(String id, EstateListing.Status from, EstateListing.Status to) throws SQLException {
        // Works as a compare-and-set on status because the WHERE clause repeats the expected old
        // status. If two calls move the same listing from ACTIVE to LEASED, only the first changes
        // a row and returns true. The second matches 0 rows and returns false, as does a missing
        // id.
        try (PreparedStatement statement =
                     db().prepareStatement("UPDATE estate_listings SET status = ? WHERE id = ? AND status = ?")) {
            statement.setString(1, to.name());
            statement.setString(2, id);
            statement.setString(3, from.name());
            return statement.executeUpdate() == 1;
        }
    }

    @Override
    public List<Lease> loadLeases() throws SQLException {
        List<Lease> leases = new ArrayList<>();
        // Only ACTIVE and GRACE leases load, earliest started first, and ENDED leases stay
        // reachable through findLease.
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + LEASE_COLUMNS + " FROM estate_leases WHERE status IN (?, ?) ORDER BY started")) {
            statement.setString(1, Lease.Status.ACTIVE.name());
            statement.setString(2, Lease.Status.GRACE.name());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    leases.add(readLease(result));
                }
            }
        }
        return leases;
    }

    /** Looks up a lease by id, whatever its status. */
    public Lease findLease(String id) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement("SELECT " + LEASE_COLUMNS + " FROM estate_leases WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? readLease(result) : null;
            }
        }
    }

    private static Lease readLease(ResultSet result) throws SQLException {
        // Booleans are stored as 0 or 1. Any nonzero value reads as true, and a SQL NULL reads as
        // false because JDBC getInt returns 0 for it.
        return new Lease(
                result.getString(1), result.getString(2), UUID.fromString(result.getString(3)), result.getString(4),
                UUID.fromString(result.getString(5)), result.getString(6), result.getString(7),
                ChunkPos.decode(result.getString(8)), result.getLong(9), result.getString(10), result.getInt(11),
                result.getLong(12), result.getLong(13), result.getInt(14) != 0, result.getInt(15) != 0,
                result.getInt(16), Lease.Status.parse(result.getString(17)));
    }

    @Override
    public void insertLease(Lease lease) throws SQLException {
        // Writes every column, including started, price and tax, which updateLease never changes
        // later.
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO estate_leases(" + LEASE_COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, lease.id());
            statement.setString(2, lease.listingId());
            statement.setString(3, lease.owner().toString());
            statement.setString(4, lease.ownerName());
            statement.setString(5, lease.tenant().toString());
            statement.setString(6, lease.tenantName());
            statement.setString(7, lease.world());
            statement.setString(8, ChunkPos.encode(lease.chunks()));
            statement.setLong(9, lease.price());
            statement.setString(10, lease.currency());
            statement.setInt(11, lease.days());
            statement.setLong(12, lease.started());
            statement.setLong(13, lease.paidUntil());
            statement.setInt(14, lease.autorenew() ? 1 : 0);
            statement.setInt(15, lease.evicted() ? 1 : 0);
            statement.setInt(16, lease.taxBasisPoints());
            statement.setString(17, lease.status().name());
            statement.executeUpdate();
        }
    }

    @Override
    public void updateLease(Lease lease) throws SQLException {
        // Writes back only the four fields that change after creation, so the rest of the row
        // keeps what insertLease stored.
        try (PreparedStatement statement = db().prepareStatement(
                "UPDATE estate_leases SET paid_until = ?, autorenew = ?, evicted = ?, status = ? WHERE id = ?")) {
            statement.setLong(1, lease.paidUntil());
            statement.setInt(2, lease.autorenew() ? 1 : 0);
            statement.setInt(3, lease.evicted() ? 1 : 0);
            statement.setString(4, lease.status().name());
            statement.setString(5, lease.id());
            // Zero rows means no row has this id, so the call fails instead of dropping the
            // change.
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Lease " + lease.id() + " is not stored");
            }
        }
    }
}
