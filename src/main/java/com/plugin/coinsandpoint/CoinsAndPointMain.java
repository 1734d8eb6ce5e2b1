/*
 * Boots the plugin. On enable it writes the default config if it is absent, loads settings, builds
 * the finance, economy and red-envelope managers, binds six commands and the red-envelope
 * listener. On disable it shuts those managers down and clears the static instance. The managers
 * built here are passed to the commands that need them, while the currency and pay commands fetch
 * the economy singleton themselves, so onEnable has to finish before any command runs.
 */
package com.plugin.coinsandpoint;

import com.plugin.coinsandpoint.command.Currency;
import com.plugin.coinsandpoint.command.CurrencyCommand;
import com.plugin.coinsandpoint.command.FinanceListCommand;
import com.plugin.coinsandpoint.command.MoneyCommand;
import com.plugin.coinsandpoint.command.PayCommand;
import com.plugin.coinsandpoint.command.RedEnvelopeCommand;
import com.plugin.coinsandpoint.config.ConfigManager;
import com.plugin.coinsandpoint.economy.EcoManager;
import com.plugin.coinsandpoint.finance.FinanceManager;
import com.plugin.coinsandpoint.red.RedEnvelopeListener;
import com.plugin.coinsandpoint.red.RedEnvelopeManager;
import com.plugin.coinsandpoint.util.ConfirmCache;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoinsAndPointMain extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null outside the enabled period.
     */
    private static CoinsAndPointMain instance;
    private EcoManager economy;
    private FinanceManager finance;
    private RedEnvelopeManager redEnvelopeManager;

    public static CoinsAndPointMain getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Runs before loadConfig so that a config file exists on disk when the settings are read.
        saveDefaultConfig();
        ConfigManager.loadConfig();
        finance = new FinanceManager(this);
        economy = EcoManager.getInstance();
        // Takes the economy reference, so it has to be built after the economy is fetched.
        redEnvelopeManager = new RedEnvelopeManager(this, economy);

        registerCommand("money", new MoneyCommand());
        registerCommand("coins", new CurrencyCommand(Currency.COINS));
        registerCommand("point", new CurrencyCommand(Currency.POINT));
        registerCommand("pay", new PayCommand());
        registerCommand("financelist", new FinanceListCommand(finance));
        registerCommand("redenvelope", new RedEnvelopeCommand(redEnvelopeManager));

        getServer().getPluginManager().registerEvents(new RedEnvelopeListener(redEnvelopeManager), this);
        getLogger().info("CoinsAndPoint 0.1.6 已加载");
    }

    @Override
    public void onDisable() {
        ConfirmCache.clear();
        // Each manager is null-checked because Bukkit also calls onDisable when onEnable throws
        // partway, for example when registerCommand finds a missing command.
        if (redEnvelopeManager != null) {
            redEnvelopeManager.shutdown();
            redEnvelopeManager = null;
        }
        if (economy != null) {
            economy.shutdown();
            economy = null;
        }
        if (finance != null) {
            finance.shutdown();
            finance = null;
        }
        instance = null;
        getLogger().info("全部货币与收支记录数据已保存");
    }

    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("plugin.yml 缺少命令: " + name);
        }
        command.setExecutor(executor);
        // An executor that also implements TabCompleter is reused as the completer; for any other
        // executor no completer is set here.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }
}
