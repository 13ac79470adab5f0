package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {

    @Test
    void enableWritesFilesOpensTheDatabaseAndStartsBothModules() {
        // Exact line: version 1.0.0 comes from the plugin description, and the 2 currencies come
        // from the bundled config.
        assertTrue(server.output().contains("[ZenviTro] INFO: ZenviTro 1.0.0 enabled with 2 currencies."));
        // The estate module must have started, so its "off" notice must never be printed.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("Estate module is off")));
        File data = new File(folder, "plugins/ZenviTro");
        for (String name : new String[] {"config.yml", "messages_en.yml", "messages_tr.yml", "data.db"})
            assertTrue(new File(data, name).isFile(), name);
    }

    @Test
    void balanceAnswersThePlayerWithEveryCurrency() {
        server.run("join Alice");
        // Both currencies start at 0, each in its own format: Credits without a symbol, Dollars
        // with $.
        expect("Alice: /balance", "[Alice]  - Credits: 0.00");
        assertTrue(server.output().contains("[Alice]  - Dollars: $0.00"));
    }
}
