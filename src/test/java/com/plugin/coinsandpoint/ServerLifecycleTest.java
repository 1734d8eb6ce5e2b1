/*
 * Restarts the server around edits to its files to check that balances and history persist, that
 * an old config gains missing keys while keeping its own values, that unreadable economy data is
 * left as it was, that auto-save writes the data file and that economy API calls are recorded in
 * history.
 */
package com.plugin.coinsandpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ServerLifecycleTest extends ServerTest {

    @Test
    void restartKeepsBalancesAndHistory() throws Exception {
        run("Bob /money");
        confirm("/coins add Bob 40");
        confirm("/point add Bob 4");
        // An empty change just stops the server and starts it again.
        restart(folder -> {
        });
        assertEquals(40, eco("Bob").getCoins());
        assertEquals(4, eco("Bob").getPoint());
        assertTrue(run("Bob /financelist").contains("+40 管理员 Admin 增加金币"));
    }

    @Test
    void oldConfigGetsMissingKeysAndKeepsItsOwn() throws Exception {
        // The old config holds one custom message only; the default tax and the red-envelope
        // messages must be added while that message is kept.
        restart(folder -> Files.writeString(folder.resolve("config.yml"), "msg:\n  coins-self: 'mine %coins%'\n"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(root.resolve("plugins/CoinsAndPoint/config.yml").toFile());
        assertEquals(10, saved.getInt("transfer-tax.point"));
        assertTrue(saved.contains("msg.red-envelope-expired"));
        assertTrue(run("Bob /coins").contains("[Bob] mine 0"));
    }

    @Test
    void unreadableEconomyDataIsNotOverwritten() throws Exception {
        Path data = root.resolve("plugins/CoinsAndPoint/economy-data.yml");
        restart(folder -> Files.writeString(data, "coins: [broken\n"));
        // The second restart reads the file while stopped, after the plug-in has started and shut
        // down with the broken data.
        restart(folder -> assertEquals("coins: [broken\n", Files.readString(data)));
    }

    @Test
    void autoSaveWritesBeforeStop() throws Exception {
        Path data = root.resolve("plugins/CoinsAndPoint/economy-data.yml");
        restart(folder -> {
            Files.writeString(folder.resolve("config.yml"), "auto-save-tick: 1000\n");
            // With the file deleted, only a save made after start can bring it back.
            Files.delete(data);
        });
        eco("Bob").addCoins(7);
        // Waits up to 60 × 100 ms, six seconds, for auto-save to write Bob's 7 coins.
        for (int wait = 0; wait < 60 && !(Files.exists(data) && Files.readString(data).contains("coins: 7")); wait++) {
            Thread.sleep(100);
        }
        assertEquals(7, YamlConfiguration.loadConfiguration(data.toFile()).getLong(uuid("Bob") + ".coins"));
    }

    @Test
    void economyApiChangesLandInHistory() {
        eco("Bob").addCoins(100);
        eco("Bob").setCoins(30);
        String out = run("Bob /financelist");
        // Setting 30 after 100 is recorded as -70, and the newer entry is printed first.
        assertTrue(out.indexOf("-70 API 设置金币余额") < out.indexOf("+100 API 增加金币"));
        // Taking 31 from 30 fails and leaves the balance, so taking exactly 30 then succeeds.
        assertTrue(!eco("Bob").takeCoins(31) && eco("Bob").takeCoins(30));
    }
}
