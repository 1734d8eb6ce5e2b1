/*
 * Checks that /financelist pages a player's history newest first, ten entries to a page, that
 * links point only to pages that exist, and that a zero page, an unknown filter word and an empty
 * history each give their own message.
 */
package com.plugin.coinsandpoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FinanceListCommandTest extends ServerTest {

    @Test
    void pagesNewestFirstWithNavigation() {
        for (int index = 1; index <= 12; index++) {
            // Twelve entries, reason-01 to reason-12, make two pages: 12 down to 03 on the first,
            // then 02 and 01.
            eco("Bob").addCoins(index, String.format("reason-%02d", index));
        }
        String recent = run("Bob /financelist");
        assertTrue(recent.indexOf("reason-12") < recent.indexOf("reason-03"));
        // Plain /financelist shows the first page without any navigation link, though a second
        // page exists.
        assertFalse(recent.contains("reason-02") || recent.contains("<click:"));

        String second = run("Bob /financelist all 2");
        assertTrue(second.contains(msg("finance-title-all", "%page%", "2", "%pages%", "2", "%total%", "12")));
        assertTrue(second.indexOf("reason-02") < second.indexOf("reason-01"));
        assertFalse(second.contains("reason-03"));
        assertTrue(second.contains("<click: /financelist all 1>"));
        assertFalse(second.contains("<click: /financelist all 3>"));

        assertTrue(run("Bob /financelist all 0").contains(msg("finance-page-invalid")));
        assertTrue(run("Bob /financelist some").contains(msg("finance-usage")));
        assertTrue(run("Carl /financelist").contains(msg("finance-empty")));
    }
}
