/*
 * Drives the commands through console lines on the server and checks printed messages and
 * balances: /money, /coins and /point show the caller's own balance, admin changes need the same
 * command twice from an op, /pay takes a transfer tax, and tab completion filters by typed prefix
 * and by permission.
 */
package com.plugin.coinsandpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void moneyShowsCoinsAndPoints() {
        // Running a line as Bob brings him online, which the admin commands need since they refuse
        // offline targets.
        run("Bob /money");
        confirm("/coins add Bob 30");
        confirm("/point add Bob 7");
        assertTrue(run("Bob /money").contains(msg("money-self", "%PlayerCoins%", "30", "%PlayerPoint%", "7")));
    }

    @Test
    void coinsAndPointShowOwnBalance() {
        eco("Bob").addCoins(12);
        eco("Bob").addPoint(3);
        assertTrue(run("Bob /coins").contains(msg("coins-self", "%coins%", "12")));
        assertTrue(run("Bob /point").contains(msg("point-self", "%point%", "3")));
    }

    @Test
    void adminChangeNeedsConfirmation() {
        // The line as Bob puts him online, and op Alice gives Alice the op status the admin
        // commands check.
        run("Bob /money", "op Alice");
        assertTrue(run("Alice /coins add Bob 100").contains(msg("op-add-hint", "%player%", "Bob", "%num%", "100")));
        assertEquals(0, eco("Bob").getCoins());
        assertTrue(run("Alice /coins add Bob 100").contains(msg("op-confirm-success")));
        assertEquals(100, eco("Bob").getCoins());

        // A different command replaces the pending one instead of confirming it.
        run("Alice /coins take Bob 5");
        // The hint for 6 shows the new action was stored in place of take 5, and no coins moved.
        assertTrue(run("Alice /coins take Bob 6").contains(msg("op-take-hint", "%player%", "Bob", "%num%", "6")));
        assertEquals(100, eco("Bob").getCoins());

        run("Alice /point take Bob 5");
        // Bob has 0 points, so taking 5 is refused at the confirming second run with
        // negative-forbid.
        assertTrue(run("Alice /point take Bob 5").contains(msg("negative-forbid")));
        assertTrue(run("Bob /coins add Bob 1").contains(msg("no-perm")));
        assertTrue(run("Alice /coins add Nobody 1").contains(msg("target-offline")));
        assertTrue(run("Alice /coins add Bob 0").contains(msg("number-error")));
        // An offline name is not taken as the start of another online player's name.
        run("Bobby /money", "quit Bob");
        assertTrue(run("Alice /coins add Bob 1").contains(msg("target-offline")));
        assertEquals(100, eco("Bob").getCoins());
    }

    @Test
    void payTakesTheTax() {
        eco("Alice").addPoint(150);
        // Worked tax: 100 points with a tax of 10 means Bob receives 90, and Alice keeps 150 - 100
        // = 50.
        String out = run("Bob /money", "Alice /pay point Bob 100");
        assertEquals(50, eco("Alice").getPoint());
        assertEquals(90, eco("Bob").getPoint());
        assertTrue(out.contains(msg("pay-target-record", "%player%", "Alice", "%currency%", "点券", "%amount%", "100",
                "%tax%", "10", "%received%", "90", "%balance%", "90")));

        // Alice now has 50, less than 100, so a second payment of 100 fails and her balance stays
        // 50.
        assertTrue(run("Alice /pay point Bob 100").contains(msg("pay-not-enough")));
        assertTrue(run("Alice /pay point Nobody 10").contains(msg("target-offline")));
        assertTrue(run("Alice /pay point Bob 0").contains(msg("number-error")));
        run("Bobby /money", "quit Bob");
        assertTrue(run("Alice /pay point Bob 10").contains(msg("target-offline")));
        assertEquals(50, eco("Alice").getPoint());
    }

    @Test
    void tabCompletion() {
        run("Bob /money", "op Alice");
        // The printed line holds the matches joined by commas, so a single match is followed
        // straight by the newline.
        assertTrue(run("Alice tab /pay c").contains("[Alice] tab: coins\n"));
        assertTrue(run("Alice tab /pay coins B").contains("[Alice] tab: Bob\n"));
        assertTrue(run("Alice tab /coins a").contains("[Alice] tab: add\n"));
        // Bob is not an op, so no admin subcommand is offered and the list is empty.
        assertTrue(run("Bob tab /coins a").contains("[Bob] tab: \n"));
        assertTrue(run("Bob tab /financelist a").contains("[Bob] tab: all\n"));
        // The third /redenvelope argument completes online player names, and lower-case al still
        // matches Alice.
        assertTrue(run("Bob tab /redenvelope 10 1 al").contains("[Bob] tab: Alice\n"));
        assertFalse(run("Alice tab /pay coins ").contains("Alice,"));
    }
}
