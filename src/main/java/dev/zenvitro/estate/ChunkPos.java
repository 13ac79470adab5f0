package dev.zenvitro.estate;

import java.util.ArrayList;
import java.util.List;

/**
 * A chunk position. Lists of them are serialized to one string as
 * {@code x1,z1;x2,z2;...}.
 */
public record ChunkPos(int x, int z) {

    /**
     * Entries are joined by ';' with no trailing separator, so [(1,2),(-3,4)] encodes to
     * "1,2;-3,4" and an empty list to "".
     */
    public static String encode(List<ChunkPos> chunks) {
        StringBuilder out = new StringBuilder();
        for (ChunkPos chunk : chunks) {
            if (!out.isEmpty()) out.append(';');
            out.append(chunk.x).append(',').append(chunk.z);
        }
        return out.toString();
    }

    /**
     * Never returns null; null or blank text yields an empty, mutable list.
     */
    public static List<ChunkPos> decode(String text) {
        List<ChunkPos> chunks = new ArrayList<>();
        if (text == null || text.isBlank()) return chunks;
        for (String part : text.split(";")) {
            int comma = part.indexOf(',');
            // Parts without a comma, such as the empty piece from a stray ';', are skipped.
            if (comma < 0) continue;
            try {
                chunks.add(new ChunkPos(Integer.parseInt(part.substring(0, comma).trim()),
                        Integer.parseInt(part.substring(comma + 1).trim())));
            } catch (NumberFormatException ignored) {
                // Skip a malformed entry rather than failing the whole decode.
            }
        }
        return chunks;
    }

    @Override
    public String toString() {
        return x + "," + z;
    }
}
