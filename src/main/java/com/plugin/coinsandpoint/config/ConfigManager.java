/*
 * Holds the plugin config as static state. loadConfig reads the live config and the config.yml
 * bundled in the jar, copies listed missing keys from the bundle into the live file and caches the
 * two transfer tax rates. The other getters read the live config on every call, mostly with a
 * fixed default and a lower bound. getMsg falls back from the live file to the bundle and then to
 * a red marker text. loadConfig must run before any getter, because config and the tax rates are
 * only set there.
 */
package com.plugin.coinsandpoint.config;

import com.plugin.coinsandpoint.CoinsAndPointMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** 配置和消息统一入口。 */
public final class ConfigManager {
    /**
     * Upper bound for tax rates, which are percentages.
     */
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    /**
     * Only these keys are copied from the bundled config into an existing file. Any other key
     * missing from the file stays absent, and the code default is used for it.
     */
    private static final List<String> MIGRATION_PATHS = List.of(
            "transfer-tax.coins",
            "transfer-tax.point",
            "msg.pay-sender-record",
            "msg.pay-target-record",
            "msg.finance-usage",
            "msg.finance-page-invalid",
            "msg.finance-empty",
            "msg.finance-title-recent",
            "msg.finance-title-all",
            "msg.finance-record",
            "msg.finance-previous",
            "msg.finance-previous-disabled",
            "msg.finance-next",
            "msg.finance-next-disabled",
            "msg.finance-page-indicator",
            "msg.finance-page-hover",
            "red-envelope.cooldown-minutes",
            "red-envelope.expire-minutes",
            "red-envelope.check-seconds",
            "red-envelope.max-count",
            "msg.red-envelope-usage",
            "msg.red-envelope-invalid",
            "msg.red-envelope-cooldown",
            "msg.red-envelope-created",
            "msg.red-envelope-broadcast",
            "msg.red-envelope-target-broadcast",
            "msg.red-envelope-click",
            "msg.red-envelope-button",
            "msg.red-envelope-claimed",
            "msg.red-envelope-already-claimed",
            "msg.red-envelope-sender-forbidden",
            "msg.red-envelope-target-self",
            "msg.red-envelope-not-allowed",
            "msg.red-envelope-empty",
            "msg.red-envelope-balance-limit",
            "msg.red-envelope-expired"
    );

    private static FileConfiguration config;
    /**
     * Null when the bundled config.yml is missing or unreadable; getMsg and copyMissingDefaults
     * then skip the bundle.
     */
    private static FileConfiguration defaultConfig;
    private static BigDecimal coinsTaxRate;
    private static BigDecimal pointTaxRate;

    private ConfigManager() {
    }

    /** 读取内置默认并把缺失配置补到磁盘文件。 */
    public static void loadConfig() {
        CoinsAndPointMain plugin = CoinsAndPointMain.getInstance();
        config = plugin.getConfig();
        defaultConfig = loadBundledConfig(plugin);

        // 不覆盖管理员已有取值，只为缺失的配置项写入插件内置默认值。
        migrateMissingDefaults(plugin);
        coinsTaxRate = readTaxRate("coins", BigDecimal.ZERO);
        // When a tax key is absent, points default to a 10% tax and coins to 0%.
        pointTaxRate = readTaxRate("point", BigDecimal.TEN);
    }

    /** 获取颜色字符已转换的消息；优先使用用户配置。 */
    public static String getMsg(String key) {
        String path = "msg." + key;
        String value = config.getString(path);
        if (value == null && defaultConfig != null) {
            value = defaultConfig.getString(path);
        }
        if (value == null) {
            value = "§c文本缺失: " + key;
        }
        // Turns '&' color codes into '§' in every message, including text written by users.
        return value.replace('&', '§');
    }

    /** 返回自动保存间隔（毫秒），设置过小会被调整到一秒。 */
    public static long getAutoSaveMs() {
        // A configured value below the floor, such as 200, becomes 1000.
        return Math.max(1000L, config.getLong("auto-save-tick", 30000L));
    }

    /** 返回分数刷新周期。 */
    public static int getRefreshTick() {
        return config.getInt("score-refresh-tick", 100);
    }

    /** 返回指定转账币种的百分比税率，0 表示免税。 */
    public static BigDecimal getTransferTaxRate(String currency) {
        return "point".equalsIgnoreCase(currency) ? pointTaxRate : coinsTaxRate;
    }

    /** 返回红包发放冷却分钟数。 */
    public static int getRedEnvelopeCooldownMinutes() {
        // Each red-envelope getter has a floor of 1, so a configured 0 or negative value becomes
        // 1.
        return Math.max(1, config.getInt("red-envelope.cooldown-minutes", 5));
    }

    /** 返回红包过期分钟数。 */
    public static int getRedEnvelopeExpireMinutes() {
        return Math.max(1, config.getInt("red-envelope.expire-minutes", 15));
    }

    /** 返回红包过期检查间隔秒数。 */
    public static int getRedEnvelopeCheckSeconds() {
        return Math.max(1, config.getInt("red-envelope.check-seconds", 30));
    }

    /** 返回单个红包最大份数。 */
    public static int getRedEnvelopeMaxCount() {
        return Math.max(1, config.getInt("red-envelope.max-count", 100));
    }

    /** 保存配置。 */
    public static void save() {
        CoinsAndPointMain.getInstance().saveConfig();
    }

    private static FileConfiguration loadBundledConfig(CoinsAndPointMain plugin) {
        // getResource returns null when the jar has no such entry. That case is handled as a
        // missing bundle rather than as an error.
        try (InputStream inputStream = plugin.getResource("config.yml")) {
            if (inputStream == null) {
                plugin.getLogger().warning("插件内置 config.yml 缺失，无法使用默认消息回退");
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(
                    inputStream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().warning("读取插件内置 config.yml 失败: " + exception.getMessage());
            return null;
        }
    }

    private static void migrateMissingDefaults(CoinsAndPointMain plugin) {
        if (copyMissingDefaults()) {
            // Writes the file only when at least one key was copied.
            plugin.saveConfig();
        }
    }

    /** 为旧配置文件补齐列表中缺失的默认项。 */
    private static boolean copyMissingDefaults() {
        if (defaultConfig == null) {
            return false;
        }
        boolean changed = false;
        // 只迁移列出的路径，避免把内置配置的其他键无条件写回当前 config.yml。
        for (String path : MIGRATION_PATHS) {
            // contains(path, true) ignores in-memory defaults, so a key counts as present only if
            // it is actually set in the loaded file.
            if (!config.contains(path, true) && defaultConfig.contains(path)) {
                config.set(path, defaultConfig.get(path));
                changed = true;
            }
        }
        return changed;
    }

    /** 读取百分比税率；默认值只在用户配置缺失或损坏时作为统一兜底。 */
    private static BigDecimal readTaxRate(String currency, BigDecimal defaultRate) {
        // The raw value may be a number or a string; passing it through String.valueOf lets both
        // 2.5 and "2.5" parse.
        Object value = config.get("transfer-tax." + currency, defaultRate);
        BigDecimal rate;
        try {
            rate = new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException exception) {
            CoinsAndPointMain.getInstance().getLogger()
                    .warning(currency + " 转账税率格式无效，已使用默认值 " + defaultRate + "%");
            return defaultRate;
        }
        // In-range values drop trailing zeros, so 5.00 becomes 5.
        if (rate.compareTo(BigDecimal.ZERO) >= 0 && rate.compareTo(ONE_HUNDRED) <= 0) {
            return rate.stripTrailingZeros();
        }
        // Out-of-range values are clamped to the nearest bound with a warning, so 150 becomes 100
        // and -5 becomes 0.
        BigDecimal fixed = rate.max(BigDecimal.ZERO).min(ONE_HUNDRED);
        CoinsAndPointMain.getInstance().getLogger()
                .warning(currency + " 转账税率必须在 0-100 之间，已调整为 " + fixed + "%");
        return fixed;
    }
}
