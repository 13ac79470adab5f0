/*
 * Exercises the player-facing economy commands on the shared test server, and at the end calls the
 * amount parser and formatter directly. Commands run as the console or as a named player and are
 * checked against the lines they print. Config is changed either by editing config.yml and
 * reloading or through applyConfigChanges, and the tests that change it set it back so later tests
 * see the defaults. printed looks for an exact line already printed, without waiting for it.
 */
package dev.zenvitro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

import dev.zenvitro.ServerTest;

/** Jobs 6-9 and 16: /balance, /pay, /baltop, /credits and large-transfer alerts; amount rules. */
class EconomyCommandsTest extends ServerTest {

    static boolean printed(String line) {
        return server.output().contains(line);
    }

    @Test
    void balanceForSelfAnotherPlayerOneCurrencyAndTheConsole() {
        server.run("join Bal1");
        server.run("op Bal2");
        server.run("join Bal2");
        expect("/zenvitro give Bal1 12.5", "Gave $12.50");
        // A player's own credits balance prints 0.00 even before anything has been given.
        expect("Bal1: /bal credits", "[Bal1] [ZenviTro] Your balance: 0.00 Credits");
        expect("Bal2: /balance Bal1 money", "[Bal2] [ZenviTro] Balance of Bal1: $12.50 Dollars");
        // Bal1 is not an operator and may not see another player's balance, while Bal2, opped
        // before joining, may.
        expect("Bal1: /balance Bal2", "[Bal1] [ZenviTro] You do not have permission to do that.");
        // The console has no balance of its own, so it must name a player.
        expect("/balance", "[console] [ZenviTro] Usage: /balance <player> [currency]");
        expect("/balance Bal1", "[console]  - Dollars: $12.50");
        expect("/balance Bal1 gold", "[console] [ZenviTro] Unknown currency gold. Available: money, credits");
    }

    @Test
    void payMovesMoneyAndRefusesWhatItMustNot() throws Exception {
        server.run("join Pay1");
        server.run("join Pay2");
        expect("/zenvitro give Pay1 100", "Gave $100.00");
        expect("Pay1: /pay Pay2 10", "[Pay1] [ZenviTro] You paid $10.00 Dollars to Pay2. New balance: $90.00");
        assertTrue(server.await("[Pay2] [ZenviTro] You received $10.00 Dollars from Pay1."));
        // The self-payment check ignores case, so pay1 counts as Pay1.
        expect("Pay1: /pay pay1 5", "[Pay1] [ZenviTro] You cannot pay yourself.");
        expect("Pay1: /pay Pay2 1000", "[Pay1] [ZenviTro] Your balance ($90.00) is not enough to pay $1,000.00 Dollars.");

        File config = new File(folder, "plugins/ZenviTro/config.yml");
        String original = Files.readString(config.toPath());
        // Each replace relies on the exact text of the default config.yml. If a pattern stops
        // matching, that setting stays at its default and the assertions below fail.
        Files.writeString(config.toPath(), original.replace("min-amount: 0.01", "min-amount: 5.0")
                .replace("confirm-above: 0.0", "confirm-above: 50.0").replace("pay-per-minute: 10", "pay-per-minute: 3")
                .replace("transferable: true\n    vault: false", "transferable: false\n    vault: false"));
        try {
            expect("/zenvitro reload", "Settings and messages reloaded.");
            expect("Pay1: /pay Pay2 2", "[Pay1] [ZenviTro] The smallest payment is $5.00.");
            // 60 is above the confirm threshold of 50, so the first attempt only prints the
            // command to confirm with.
            expect("Pay1: /pay Pay2 60", "Type /pay Pay2 60 money confirm to confirm.");
            expect("Pay1: /pay Pay2 60 money confirm", "[Pay1] [ZenviTro] You paid $60.00 Dollars to Pay2. New balance: $30.00");
            expect("Pay1: /pay Pay2 1 credits", "[Pay1] [ZenviTro] Credits cannot be transferred.");
            expect("Pay1: /pay Pay2 6", "New balance: $24.00");
            expect("Pay1: /pay Pay2 6", "New balance: $18.00");
            // Three payments (60, 6, 6) have gone through within the minute, so the fourth hits
            // the limit of 3 per minute.
            expect("Pay1: /pay Pay2 6", "[Pay1] [ZenviTro] You are doing that too often. Try again in a minute.");
        } finally {
            // The original file is written back and reloaded even when an assertion fails.
            Files.writeString(config.toPath(), original);
            expect("/zenvitro reload", "Settings and messages reloaded.");
        }
    }

    @Test
    void baltopRanksPagesAndLeavesOutHiddenPlayers() {
        server.run("join TopH");
        // TopH gets the hidden permission and rejoins before being given the largest balance,
        // which must then stay out of the ranking.
        server.run("perm TopH zenvitro.baltop.hidden true");
        server.run("quit TopH");
        server.run("join TopH");
        server.run("join Top1");
        expect("/zenvitro give TopH 990000", "Gave $990,000.00");
        expect("/zenvitro give Top1 900000", "Gave $900,000.00");
        expect("/zenvitro give Top1 800000 credits", "Gave 800,000.00 Credits");
        // Clearing the ranking makes it rebuild from the balances just given.
        plugin().baltop().clear();
        expect("Top1: /baltop", "[Top1] #1 Top1 - $900,000.00");
        assertTrue(printed("[Top1] [ZenviTro] Richest players - Dollars (page 1/1)"));
        assertTrue(server.await("[Top1] Your balance: $900,000.00"));
        assertTrue(server.output().stream().noneMatch(line -> line.startsWith("[Top1] #") && line.contains("TopH")));
        expect("Top1: /baltop credits", "[Top1] #1 Top1 - 800,000.00");
        expect("Top1: /baltop credits 2", "[Top1] [ZenviTro] That page does not exist. Pages: 1");
        server.run("join Top2");
        expect("/zenvitro give Top2 850000", "Gave $850,000.00");
        // With one player per page, page 2 holds the second richest: Top1 has 900,000, then Top2
        // 850,000, and TopH is left out.
        assertTrue(plugin().applyConfigChanges(java.util.Map.of("baltop.page-size", 1)));
        expect("Top1: /baltop 2", "[Top1] #2 Top2 - $850,000.00");
        assertTrue(server.await("[Top1] [ZenviTro] Richest players - Dollars (page 2/"));
        assertTrue(plugin().applyConfigChanges(java.util.Map.of("baltop.page-size", 10)));
    }

    @Test
    void creditsShowSendExchangeAndHelp() {
        server.run("join Cre1");
        server.run("join Cre2");
        expect("/zenvitro give Cre1 10 credits", "Gave 10.00 Credits");
        expect("Cre1: /credits", "[Cre1] [ZenviTro] Your credits: 10.00");
        expect("Cre1: /credits send Cre2 2", "[Cre1] [ZenviTro] You sent 2.00 Credits to Cre2.");
        assertTrue(server.await("[Cre2] [ZenviTro] You received 2.00 Credits from Cre1."));
        // 3 credits become $3,000.00, so one credit exchanges for $1,000 here.
        expect("Cre1: /credits exchange 3", "[Cre1] [ZenviTro] You exchanged 3.00 credits for $3,000.00. New balance: $3,000.00");
        expect("Cre1: /credits exchange 0.5", "[Cre1] [ZenviTro] You must exchange at least 1.00.");
        // A full money balance refuses the exchange in money's name and limit.
        expect("/zenvitro set Cre1 999999000", "Cre1 is now $999,999,000.00.");
        // 999,999,000 plus 2 × 1,000 would be 1,000,001,000, which is over the Dollars limit of
        // 1,000,000,000.
        expect("Cre1: /credits exchange 2", "[Cre1] [ZenviTro] That would go over the Dollars limit of $1,000,000,000.00.");
        expect("/zenvitro set Cre1 0", "Cre1 is now $0.00.");
        expect("Cre1: /credits help", "[Cre1] /credits - your credits");
        // 10 given, minus 2 sent and 3 exchanged, leaves 5.
        expect("Cre1: /balance credits", "[Cre1] [ZenviTro] Your balance: 5.00 Credits");
    }

    @Test
    void largeTransfersAlertTheConsoleAndHoldersOfTheAlertPermission() {
        server.run("join Alr1");
        server.run("join Alr2");
        server.run("join AlrMod");
        server.run("perm AlrMod zenvitro.admin.alerts true");
        expect("/zenvitro give Alr1 250000", "Gave $250,000.00");
        String alert = "[ZenviTro] [Alert] Large PAY: $100,000.00 from Alr1 to Alr2";
        // A payment of exactly 100,000 alerts the console and AlrMod; Alr2 lacks the permission
        // and gets no alert.
        expect("Alr1: /pay Alr2 100000", "[console] " + alert);
        assertTrue(server.await("[AlrMod] " + alert));
        expect("Alr1: /pay Alr2 99999.99", "[Alr1] [ZenviTro] You paid $99,999.99");
        // The wait gives any late alert time to print before the test checks that 99,999.99 raised
        // none.
        server.run("wait 5");
        assertFalse(printed("[Alr2] " + alert));
        assertFalse(server.output().stream().anyMatch(line -> line.contains("Large PAY: $99,999.99")));
    }

    @Test
    void amountsParseInTheCurrencyLocaleAndFormatWithItsSymbol() {
        Currency money = plugin().currencies().get("money");
        // parse returns minor units, with two decimals for money: "1,500.50" gives 150050, "1.5k"
        // gives 150000 and "2m" gives 200000000. "1,5" takes the comma as the decimal mark (1.50
        // gives 150), and a space groups thousands.
        String[][] parsed = {{"1,500.50", "150050"}, {"1500.5", "150050"}, {"$12", "1200"}, {"1.5k", "150000"},
                {"2m", "200000000"}, {"1,5", "150"}, {"1 000", "100000"}, {".5", "50"}, {"0", "0"}};
        for (String[] c : parsed) assertEquals(OptionalLong.of(Long.parseLong(c[1])), CurrencyFormat.parse(money, c[0]), c[0]);
        // Refused inputs are a negative, a third decimal, an exponent, dot grouping under money's
        // locale, misplaced groups, letters and empty text.
        for (String bad : new String[] {"-5", "0.001", "1e3", "1.500,50", "12,34,567", "abc", ""})
            assertTrue(CurrencyFormat.parse(money, bad).isEmpty(), bad);
        // Under tr-TR the marks swap: a dot groups thousands, a comma marks decimals, and the
        // formatted amount puts the symbol after the number.
        Currency lira = new Currency("lira", "Lira", "Lira", "TL", true, 2, java.util.Locale.forLanguageTag("tr-TR"),
                0, Long.MAX_VALUE / 4, true, false, "internal");
        assertEquals(OptionalLong.of(150050), CurrencyFormat.parse(lira, "1.500,50"));
        assertEquals("1.500,50 TL", CurrencyFormat.format(lira, 150050));
        assertEquals("$1,234,567.89", CurrencyFormat.format(money, 123456789));
        // A negative amount puts its sign before the symbol.
        assertEquals("-$1.50", CurrencyFormat.format(money, -150));
        // The singular name is used for exactly one unit (100 minor units), and the plural
        // otherwise.
        assertEquals("Dollar", money.displayName(100));
        assertEquals("Dollars", money.displayName(150));
    }
}
