/*
 * Drives the admin side of the economy through console and player commands on the shared test
 * server, and checks the lines they print. It covers balance edits and credit top-ups with a
 * repeatable transaction id, paged logs, rollbacks, merges, imports from Essentials files and from
 * another Vault economy, and help and language switching. Each test joins players with its own
 * names, so the tests can share one server without clashing. logId reads a log id back out of the
 * printed output for rollback. id rebuilds the offline-mode UUID that names each Essentials file.
 */
package dev.zenvitro.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import dev.zenvitro.ServerTest;

/** Jobs 10-15: give/take/set and top-ups, log, rollback, merge, import, help and language. */
class AdminCommandsTest extends ServerTest {

    /** The id of the newest log line of that kind and sign printed so far. */
    static String logId(String kindAndSign) {
        // Matches a console log line whose third token is a 12-digit hex id followed by the exact
        // kind and sign; quoting keeps $ and + literal, so "PAY +$300.00 Rb1" is matched as text
        // rather than as a regex.
        Pattern line = Pattern.compile("\\[console\\] \\S+ \\S+ ([0-9a-f]{12}) " + Pattern.quote(kindAndSign));
        String id = null;
        // Every printed line is scanned and each later match overwrites the earlier one, so the
        // newest id wins; null is returned when nothing matches.
        for (String printed : server.output()) {
            Matcher match = line.matcher(printed);
            if (match.find()) id = match.group(1);
        }
        return id;
    }

    @Test
    void giveTakeSetAndTopUpsWithATransactionId() {
        server.run("join Adm1");
        expect("/zenvitro give Adm1 100", "[console] [ZenviTro] Gave $100.00 Dollars to Adm1. New balance: $100.00");
        expect("/zenvitro take Adm1 30", "[console] [ZenviTro] Took $30.00 Dollars from Adm1. New balance: $70.00");
        expect("/zenvitro set Adm1 5 credits", "[console] [ZenviTro] The Credits balance of Adm1 is now 5.00.");
        expect("/zenvitro take Adm1 6 credits", "is not enough");
        expect("/zenvitro give Adm1 -5", "[console] [ZenviTro] Invalid amount: -5");
        expect("/zenvitro give Nobody 5", "[console] [ZenviTro] Player Nobody was not found.");
        expect("Adm1: /zenvitro give Adm1 5", "[Adm1] [ZenviTro] You do not have permission to do that.");

        // With a 10 percent bonus, a 100-credit top-up on a balance of 5 gives 5 + 100 + 10 = 115.
        assertTrue(plugin().applyConfigChanges(Map.of("credits.topup-bonus-percent", 10.0)));
        try {
            expect("/zenvitro give Adm1 100 credits order-1",
                    "Gave 100.00 Credits plus a bonus of 10.00 to Adm1. New balance: 115.00 [");
            assertTrue(server.await("[Adm1] [ZenviTro] Your top-up of 100.00 Credits has arrived."));
            // Sending the same transaction id order-1 again changes nothing, so the balance
            // checked below stays at 115 instead of 225.
            expect("/zenvitro give Adm1 100 credits order-1",
                    "[console] [ZenviTro] Transaction order-1 was already delivered to Adm1. Nothing changed.");
            expect("/balance Adm1 credits", "Balance of Adm1: 115.00 Credits");
        } finally {
            // The bonus is reset even when an assertion fails, so later tests run without a bonus.
            assertTrue(plugin().applyConfigChanges(Map.of("credits.topup-bonus-percent", 0.0)));
        }
    }

    @Test
    void logPagesThroughAPlayersTransactions() {
        server.run("join Log1");
        // A tick between gives, so no two share a timestamp and the newest-first order is fixed.
        for (int i = 1; i <= 11; i++) {
            expect("/zenvitro give Log1 " + i, "Gave $" + i + ".00 Dollar");
            server.run("wait 1");
        }
        // The eleven gives span two pages, newest first: +$11 is on page 1 and +$1, the oldest, is
        // on page 2. Asking for page 3 is refused and the reply gives the page count.
        expect("/zenvitro log Log1", "[console] [ZenviTro] Transactions of Log1 (page 1/2):");
        assertTrue(server.await("GIVE +$11.00 - by CONSOLE"));
        expect("/zenvitro log Log1 2", "[console] [ZenviTro] Transactions of Log1 (page 2/2):");
        assertTrue(server.await("GIVE +$1.00 - by CONSOLE"));
        expect("/zenvitro log Log1 3", "[console] [ZenviTro] That page does not exist. Pages: 2");
    }

    @Test
    void rollbackReversesOnceAndForceTakesWhatIsLeft() {
        server.run("join Rb1");
        server.run("join Rb2");
        expect("/zenvitro give Rb1 500", "Gave $500.00");
        expect("Rb1: /pay Rb2 300", "You paid $300.00");
        expect("/zenvitro log Rb2", "PAY +$300.00 Rb1");
        // Rb1 pays Rb2 300 out of 500, which leaves 200 and 300; the id of that payment is read
        // from the log printed just above.
        String pay = logId("PAY +$300.00 Rb1");
        expect("/zenvitro take Rb2 200", "New balance: $100.00");
        // After the take Rb2 holds only 100, so reversing 300 would leave -200, and without force
        // the reversal is refused.
        expect("/zenvitro rollback " + pay, "[console] [ZenviTro] Reversing " + pay + " would leave a balance below zero.");
        // With force only the 100 that Rb2 still holds is taken back, so Rb1 ends at 200 + 100 =
        // 300 and Rb2 at 0.
        expect("/zenvitro rollback " + pay + " force", "[console] [ZenviTro] Transaction " + pay + " reversed ($100.00 Dollars).");
        expect("/zenvitro rollback " + pay, "[console] [ZenviTro] Transaction " + pay + " was already reversed.");
        expect("/zenvitro rollback 000000000000", "[console] [ZenviTro] Transaction 000000000000 was not found.");
        expect("/balance Rb1 money", "Balance of Rb1: $300.00 Dollars");
        expect("/balance Rb2 money", "Balance of Rb2: $0.00 Dollars");
        expect("/zenvitro log Rb1", "(reversed by ");
    }

    @Test
    void mergeMovesEveryBalanceToTheOtherPlayer() {
        server.run("join Mg1");
        server.run("join Mg2");
        expect("/zenvitro give Mg1 20", "Gave $20.00");
        expect("/zenvitro give Mg1 7 credits", "Gave 7.00");
        expect("/zenvitro give Mg2 5", "Gave $5.00");
        server.run("quit Mg1");
        // Mg1 is offline here. Each of Mg1's balances is added to Mg2's: 20 + 5 = 25 Dollars and 7
        // Credits. The count of 2 matches Mg1's two gives, and Mg1 is left at zero.
        expect("/zenvitro merge Mg1 Mg2", "[console] [ZenviTro] Merged Mg1 into Mg2 (2 transactions).");
        expect("/balance Mg2", "[console]  - Dollars: $25.00");
        assertTrue(server.await("[console]  - Credits: 7.00"));
        expect("/balance Mg1 money", "Balance of Mg1: $0.00 Dollars");
        expect("/zenvitro merge Mg2 Mg2", "[console] [ZenviTro] A player cannot be merged into themselves.");
    }

    @Test
    void importEssentialsAndVaultKeepChangedBalances() throws Exception {
        File userdata = new File(folder, "plugins/Essentials/userdata");
        userdata.mkdirs();
        // Essentials files are named by the player's offline UUID; the quoted '1234.5' checks that
        // an amount stored as a string is still read.
        Files.writeString(new File(userdata, id("Ess1") + ".yml").toPath(), "money: '1234.5'\nlast-account-name: Ess1\n");
        Files.writeString(new File(userdata, id("Ess2") + ".yml").toPath(), "money: 500\nlast-account-name: Ess2\n");
        // A file whose name is not a UUID is counted as skipped.
        Files.writeString(new File(userdata, "notes.yml").toPath(), "money: 5\n");
        server.run("join Ess2");
        expect("/zenvitro give Ess2 10", "Gave $10.00");
        // Ess1 has no balance here, so it is imported. Ess2 was already given 10, so it is kept at
        // 10 instead of being overwritten with 500.
        expect("/zenvitro import essentials", "[console] [ZenviTro] Import finished: 1 imported, 1 kept, 1 skipped.");
        expect("/balance Ess1 money", "Balance of Ess1: $1,234.50 Dollars");
        expect("/balance Ess2 money", "Balance of Ess2: $10.00 Dollars");

        server.run("join Vlt1");
        server.run("join Vlt2");
        expect("/zenvitro give Vlt2 10", "Gave $10.00");
        // othereco sets balances in the second Vault economy. Vlt2 keeps its 10 for the same
        // reason as Ess2, and since no files are read nothing is skipped.
        server.run("othereco Vlt1 77");
        server.run("othereco Vlt2 55");
        expect("/zenvitro import vault", "[console] [ZenviTro] Import finished: 1 imported, 1 kept, 0 skipped.");
        expect("/balance Vlt1 money", "Balance of Vlt1: $77.00 Dollars");
        expect("/balance Vlt2 money", "Balance of Vlt2: $10.00 Dollars");
    }

    @Test
    void helpAndLanguageForPlayersAndTheConsoleWithTurkishWords() throws Exception {
        server.run("join Lng1");
        server.run("join Lng2");
        expect("/zenvitro help", "[console] /zenvitro give|take|set <player> <amount> [currency] - change balances");
        expect("Lng1: /zenvitro help", "[Lng1] /pay <player> <amount> [currency] - pay a player");
        // A player's help leaves out the admin-only reload line that the console's help shows.
        assertFalse(server.output().stream().anyMatch(line -> line.startsWith("[Lng1] /zenvitro reload")));
        expect("Lng1: /zenvitro language tr", "[Lng1] [ZenviTro] Dilin artık: Türkçe");
        // Once a player has chosen tr, the Turkish command words work too, both for /zenvitro and
        // for the credits send subcommand.
        expect("Lng1: /zenvitro yardım", "[Lng1] [ZenviTro] Komutlar:");
        expect("/zenvitro give Lng1 3 credits", "Gave 3.00");
        expect("Lng1: /credits gonder Lng2 1", "[Lng1] [ZenviTro] Gönderildi: 1.00 Credit, alıcı Lng2.");
        expect("Lng1: /zenvitro language auto", "[Lng1] [ZenviTro] Your language is now automatic");

        // Setting the language from the console changes the server default and writes it to
        // config.yml, so Lng2, still on automatic, now gets Turkish.
        expect("/zenvitro language tr", "[console] [ZenviTro] Sunucu dili artık: Türkçe");
        assertTrue(Files.readString(new File(folder, "plugins/ZenviTro/config.yml").toPath()).contains("default: tr"));
        expect("Lng2: /balance", "[Lng2] [ZenviTro] Bakiyelerin:");
        expect("/zenvitro dil oto", "[console] [ZenviTro] The server language is now automatic");
        expect("Lng2: /balance", "[Lng2] [ZenviTro] Your balances:");
        // Only en, tr and auto are accepted.
        expect("/zenvitro language fr", "[console] [ZenviTro] Usage: /zenvitro language <en|tr|auto>");
    }

    @Test
    void aTurkishClientIsAnsweredFromTheTurkishFile() {
        // The client locale tr_tr is enough on its own to select the Turkish messages, with no
        // language command needed.
        server.run("join Ayse tr_tr");
        expect("Ayse: /balance", "[Ayse] [ZenviTro] Bakiyelerin:");
        assertTrue(server.await("[Ayse]  - Credits: 0.00"));
        expect("Ayse: /pay Ayse 1", "[Ayse] [ZenviTro] Kendine ödeme yapamazsın.");
    }

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, the same form offline-mode
     * servers use, so the file names above match the players who join.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
