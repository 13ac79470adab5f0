// Stand-in for the Bukkit API: org.bukkit.util.io.BukkitObjectInputStream; reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/** Reads objects, items among them, from a stream. */
public class BukkitObjectInputStream extends ObjectInputStream {

    /** Stored bytes may be tampered with, so only API and core JDK classes are built from them. */
    private static final ObjectInputFilter ALLOWED =
            ObjectInputFilter.Config.createFilter("org.bukkit.**;java.lang.*;java.util.*;!*");

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        setObjectInputFilter(ALLOWED);
    }
}
