package dev.zenvitro.auction;

import java.math.BigInteger;
import java.util.UUID;

/**
 * One auction listing: a serialized item asking a {@code long} price in {@link #currency()}. The
 * material, item name, search text and icon are a render cache that is not persisted.
 */
public final class Listing {

    private final String id;
    /**
     * The mutable fields are volatile because the GUI reads them on other threads while the
     * service updates them.
     */
    private volatile UUID seller;
    private volatile String sellerName;
    /**
     * The array is kept by reference and returned by item(), so the caller must not modify it.
     */
    private final byte[] item;
    private final int amount;
    private final long price;
    private final String currency;
    private final long created;
    private final long expires;
    /** Tax rate applied to this listing's price, in basis points. */
    private final int taxBasisPoints;
    private volatile ListingStatus status;
    private volatile UUID buyer;

    /** Non-persisted render cache; empty until {@code describe} fills it. */
    private volatile String material = "";
    private volatile String itemName = "";
    private volatile String search = "";
    private volatile Object icon;

    public Listing(String id, UUID seller, String sellerName, byte[] item, int amount, long price, String currency,
                   long created, long expires, int taxBasisPoints, ListingStatus status, UUID buyer) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.item = item;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
        this.created = created;
        this.expires = expires;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
        this.buyer = buyer;
    }

    public String id() {
        return id;
    }

    public UUID seller() {
        return seller;
    }

    /** Last known seller name; the shortened seller uuid when none is stored. */
    public String sellerName() {
        // A null name falls back to the first 8 characters of the uuid; this needs a non-null
        // seller.
        return sellerName == null ? seller.toString().substring(0, 8) : sellerName;
    }

    /** Serialized item stack held by the auction. */
    public byte[] item() {
        return item;
    }

    public int amount() {
        return amount;
    }

    /** Asking price in the smallest currency unit. */
    public long price() {
        return price;
    }

    public String currency() {
        return currency;
    }

    public long created() {
        return created;
    }

    public long expires() {
        return expires;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public ListingStatus status() {
        return status;
    }

    /** Buyer of the listing, or null when it has none. */
    public UUID buyer() {
        return buyer;
    }

    public String material() {
        return material;
    }

    /** Display name, falling back to material until the item is described. */
    public String itemName() {
        return itemName.isEmpty() ? material : itemName;
    }

    /** Normalized text consumed by market search. */
    public String search() {
        return search;
    }

    /** Cached item icon; null until set. */
    public Object icon() {
        return icon;
    }

    /** Tax on the price: {@link #price} times the basis points, divided by 10000. */
    public long tax() {
        // Uses BigInteger so price times rate cannot overflow a long; the result rounds toward
        // zero, for example 1999 at 250 bp gives 499750 / 10000 = 49.
        return BigInteger.valueOf(price)
                .multiply(BigInteger.valueOf(taxBasisPoints))
                .divide(BigInteger.valueOf(10_000))
                .longValue();
    }

    /** True once {@code now} reaches the expiry timestamp. */
    public boolean expired(long now) {
        // Expiry is inclusive: now equal to expires already counts as expired.
        return now >= expires;
    }

    /** Updates the cached status. */
    void status(ListingStatus status) {
        this.status = status;
    }

    /** Updates the cached buyer. */
    void buyer(UUID buyer) {
        this.buyer = buyer;
    }

    /** Updates the seller; the name is only replaced when one is given. */
    void seller(UUID seller, String name) {
        this.seller = seller;
        if (name != null) {
            this.sellerName = name;
        }
    }

    /** Stores the material, display name and search text of the item. */
    public void describe(String material, String itemName, String search) {
        // Null inputs become empty strings, so search() and itemName() never return null.
        this.material = material == null ? "" : material;
        this.itemName = itemName == null ? "" : itemName;
        this.search = search == null ? "" : search;
    }

    /** Stores the item icon used for rendering. */
    public void icon(Object icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Listing#" + id + "(" + status + ")";
    }
}
