// Stand-in for the Bukkit API: org.bukkit.util.io.BukkitObjectOutputStream; items are Serializable, so plain Java serialization carries them.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes objects, items among them, to a stream. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
