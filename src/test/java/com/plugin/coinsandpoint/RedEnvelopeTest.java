/*
 * Creates envelopes with /redenvelope, opens them by the id in the clickable open link and clicks
 * slot 13 to claim, checking balances, the broadcast, argument errors, each refusal and the refund
 * of an expired envelope after a restart.
 */
package com.plugin.coinsandpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RedEnvelopeTest extends ServerTest {
    /**
     * Group 1 captures the 36-character UUID from the clickable open link.
     */
    private static final String OPEN = "<click: /redenvelope open ([0-9a-f-]{36})>";

    private String send(String sender, String args) {
        return find(OPEN, run(sender + " /redenvelope " + args));
    }

    private String claim(String player, String id) {
        // Open and click run as two lines, so the click reaches the screen the open line just
        // showed.
        return run(player + " /redenvelope open " + id, player + " click 13");
    }

    @Test
    void createBroadcastsAndChecksArguments() {
        eco("Alice").addCoins(500);
        // Bob is brought online first so the broadcast can be checked in his output.
        String out = run("Bob /money", "Alice /redenvelope 100 3");
        assertEquals(400, eco("Alice").getCoins());
        assertTrue(out.contains(msg("red-envelope-created", "%amount%", "100", "%count%", "3")));
        // Taking the id from Bob's line proves players other than the sender also get the open
        // link.
        String id = find("\\[Bob\\] .*" + OPEN, out);
        assertTrue(out.contains("[Alice] " + msg("red-envelope-broadcast", "%player%", "Alice", "%amount%", "100",
                "%count%", "3") + " <click: /redenvelope open " + id + ">"));

        // A second envelope straight after the first hits the five-minute cooldown.
        assertTrue(run("Alice /redenvelope 10 1").contains(msg("red-envelope-cooldown", "%minutes%", "5")));
        // Fewer coins than shares, 2 coins in 3 shares, is refused.
        assertTrue(run("Carl /redenvelope 2 3").contains(msg("red-envelope-invalid")));
        // A targeted envelope with more shares than named players is refused.
        assertTrue(run("Carl /redenvelope 10 2 Bob").contains(msg("red-envelope-invalid")));
        assertTrue(run("Carl /redenvelope 10 1 Carl").contains(msg("red-envelope-target-self")));
        // Carl has no coins, so the request fails on balance, and Alice's balance remains 400.
        assertTrue(run("Carl /redenvelope 10 1").contains(msg("pay-not-enough")));
        assertEquals(400, eco("Alice").getCoins());
    }

    @Test
    void claimsShareTheEnvelope() {
        eco("Alice").addCoins(100);
        String id = send("Alice", "100 3");
        long total = 0;
        int left = 3;
        for (String player : List.of("Bob", "Carl", "Dave")) {
            String out = claim(player, id);
            long share = eco(player).getCoins();
            // Each claimer starts with 0 coins, so the balance after claiming is the share, and
            // every share is at least 1.
            assertTrue(share >= 1 && out.contains("[" + player + "] slot 13: " + msg("red-envelope-button")));
            assertTrue(out.contains(msg("red-envelope-claimed", "%amount%", String.valueOf(share),
                    "%count%", String.valueOf(--left))));
            total += share;
        }
        // The three shares add up to exactly the 100 sent, and the count reaches 0.
        assertEquals(100, total);
        assertTrue(claim("Bob", id).contains(msg("red-envelope-already-claimed")));
        assertTrue(claim("Alice", id).contains(msg("red-envelope-sender-forbidden")));
        // Eve gets empty rather than not-allowed, since all three shares are gone.
        assertTrue(claim("Eve", id).contains(msg("red-envelope-empty")));

        eco("Frank").addCoins(10);
        String targeted = send("Frank", "10 1 Bob");
        assertTrue(claim("Carl", targeted).contains(msg("red-envelope-not-allowed")));
        long before = eco("Bob").getCoins();
        // The click on slot 0 is cancelled and claims nothing, but the screen stays open, so the
        // later click on 13 works without opening it again.
        run("Bob /redenvelope open " + targeted, "Bob click 0");
        assertEquals(before, eco("Bob").getCoins());
        run("Bob click 13");
        assertEquals(before + 10, eco("Bob").getCoins());
    }

    @Test
    void expiredEnvelopeIsRefundedAtStart() throws Exception {
        eco("Alice").addCoins(100);
        eco("Bob").addCoins(50);
        String expired = send("Alice", "100 2");
        String open = send("Bob", "50 1");
        claim("Carl", expired);
        // Alice's refund is what Carl did not take: 100 minus Carl's share.
        long refund = 100 - eco("Carl").getCoins();

        restart(folder -> {
            File file = folder.resolve("red-envelopes.yml").toFile();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // An expiry of 1 lies in the past, so the envelope counts as expired when the plug-in
            // starts again.
            yaml.set("envelopes." + expired + ".expires-at", 1L);
            yaml.save(file);
        });
        assertEquals(refund, eco("Alice").getCoins());
        assertTrue(run("Alice /financelist").contains("+" + refund + " 红包过期退回"));
        // Bob's unexpired single-share envelope survives the restart, so Alice takes all 50 and 0
        // shares remain.
        assertTrue(claim("Alice", open).contains(msg("red-envelope-claimed", "%amount%", "50", "%count%", "0")));
        assertTrue(claim("Dave", expired).contains(msg("red-envelope-expired")));
    }
}
