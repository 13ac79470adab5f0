package dev.zenvitro.util;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The only class that touches Adventure, so Colors loads on servers without it and calls this
 * only after checking that both classes are there.
 */
final class MiniMessageBridge {

    /**
     * Writes with the § character and hex colours in the repeated-character §x form that legacy
     * text uses.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat()
            .build();

    private MiniMessageBridge() {}

    /** MiniMessage text to legacy § text; & codes are left for Colors to translate afterwards. */
    static String toLegacy(String input) {
        return LEGACY.serialize(MiniMessage.miniMessage().deserialize(input));
    }
}
