/*
 * Encodes an item as a one-byte format tag followed by its serialized bytes, and decodes such
 * bytes back. The static block looks up Paper's byte serialization once through public method
 * handles. encode uses it when both handles were found and Bukkit object streams otherwise. decode
 * reads the tag and picks the matching reader.
 */
package dev.zenvitro.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns an item into bytes and back, in the format of the server it runs on.
 */
public final class ItemCodec {

    /** Stored with Paper's byte serialization. */
    public static final byte PAPER = 1;
    /** Stored with Bukkit object streams. */
    public static final byte BUKKIT = 2;

    // Paper's byte serialization, looked up once; null where the server lacks it.
    private static final MethodHandle SERIALIZE;
    private static final MethodHandle DESERIALIZE;

    static {
        // Both handles stay null if either lookup fails, because paperFormat needs both.
        MethodHandle ser = null, deser = null;
        try {
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            ser = l.findVirtual(ItemStack.class, "serializeAsBytes", MethodType.methodType(byte[].class));
            deser = l.findStatic(ItemStack.class, "deserializeBytes", MethodType.methodType(ItemStack.class, byte[].class));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Bukkit-format only.
        }
        SERIALIZE = ser;
        DESERIALIZE = deser;
    }

    private ItemCodec() {}

    public static boolean paperFormat() {
        return SERIALIZE != null && DESERIALIZE != null;
    }

    public static byte[] encode(ItemStack item) throws IOException {
        byte[] body;
        byte format;
        if (paperFormat()) {
            try {
                // Any failure from the handle, checked or not, is rethrown as an IOException
                // naming the item type.
                body = (byte[]) SERIALIZE.invoke(item);
                format = PAPER;
            } catch (Throwable t) {
                throw new IOException("Could not serialize " + item.getType(), t);
            }
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
                out.writeObject(item);
            }
            body = bytes.toByteArray();
            format = BUKKIT;
        }

        // The tag goes in front of the body, so a 10-byte body becomes 11 bytes with the tag at
        // index 0.
        byte[] out = new byte[body.length + 1];
        out[0] = format;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    public static ItemStack decode(byte[] data) throws IOException {
        // At least two bytes are required, the tag and one body byte, so a lone tag is rejected as
        // empty.
        if (data == null || data.length < 2) throw new IOException("Empty item data");
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        // The stored tag, not the current server, chooses the reader, so Bukkit-tagged data still
        // loads on Paper.
        if (data[0] == PAPER) {
            if (DESERIALIZE == null) {
                throw new IOException("This item was saved on Paper and needs a Paper-based server to load");
            }
            try {
                return (ItemStack) DESERIALIZE.invoke(body);
            } catch (Throwable t) {
                throw new IOException("Could not read a stored item", t);
            }
        }
        // Any tag other than the two constants is rejected before the Bukkit stream is opened.
        if (data[0] != BUKKIT) {
            throw new IOException("Unknown item format " + data[0]);
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(body))) {
            return (ItemStack) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Could not read a stored item", e);
        }
    }
}
