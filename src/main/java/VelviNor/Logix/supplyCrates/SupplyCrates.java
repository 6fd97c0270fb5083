/*
 * Bootstraps the supply-crate plugin and holds its shared managers. onEnable builds them in a
 * fixed order: the config and Discord managers first, because the console banner reads the
 * configured modes, then the crate manager, which the signal manager is given. It then registers
 * the command, the interaction listener and, when Skript is enabled, the Skript hooks, and starts
 * metrics and the update checker. onDisable saves crates and auto drops. Other classes reach the
 * managers through the static instance and its getters, which return null until onEnable has
 * created them.
 */
package VelviNor.Logix.supplyCrates;

import VelviNor.Logix.supplyCrates.commands.SupplyCratesCommand;
import VelviNor.Logix.supplyCrates.listeners.CrateInteractionListener;
import org.bstats.bukkit.Metrics;
import VelviNor.Logix.supplyCrates.utils.AutoDropManager;
import VelviNor.Logix.supplyCrates.utils.ConfigManager;
import VelviNor.Logix.supplyCrates.utils.CustomDropManager;
import VelviNor.Logix.supplyCrates.utils.DiscordManager;
import VelviNor.Logix.supplyCrates.utils.LootTableManager;
import VelviNor.Logix.supplyCrates.utils.MessageUtil;
import VelviNor.Logix.supplyCrates.utils.SignalManager;
import VelviNor.Logix.supplyCrates.utils.SkriptRegistration;
import VelviNor.Logix.supplyCrates.utils.UpdateChecker;

import ch.njol.skript.Skript;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class SupplyCrates extends JavaPlugin {

    /**
     * Set only in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static SupplyCrates instance;
    private ConfigManager configManager;
    private CrateManager crateManager;
    private SignalManager signalManager;
    private LootTableManager lootTableManager;
    private CustomDropManager customDropManager;
    private AutoDropManager autoDropManager;
    private DiscordManager discordManager;

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so code run inside the constructors below can
        // already reach this plugin through getInstance.
        instance = this;

        // Initialize Config
        this.configManager = new ConfigManager(this);
        this.discordManager = new DiscordManager(this);

        // Beautiful Startup Banner
        Bukkit.getConsoleSender()
                .sendMessage(MessageUtil.parse("<#D488FF>   _____                 _         <#F0F0F0>_____               _"));
        Bukkit.getConsoleSender()
                .sendMessage(
                        MessageUtil.parse("<#D488FF>  / ____|               | |       <#F0F0F0>/ ____|             | |"));
        Bukkit.getConsoleSender().sendMessage(
                MessageUtil.parse("<#D488FF> | (___  _   _ _ __  _ __ | |_   _<#F0F0F0>| |     _ __ __ _| |_ ___  ___"));
        Bukkit.getConsoleSender().sendMessage(MessageUtil
                .parse("<#D488FF>  \\___ \\| | | | '_ \\| '_ \\| | | | |<#F0F0F0>| |    | '__/ _` | __/ _ \\/ __|"));
        Bukkit.getConsoleSender().sendMessage(
                MessageUtil.parse("<#D488FF>  ____) | |_| | |_) | |_) | | |_| |<#F0F0F0>| |____| | | (_| | ||  __/_\\__ \\"));
        Bukkit.getConsoleSender().sendMessage(MessageUtil
                .parse("<#D488FF> |_____/ \\__,_| .__/| .__/|_|\\__, | <#F0F0F0>\\_____|_|  \\__,_|\\__\\___||___/"));
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse("<#D488FF>              | |   | |       __/ |"));
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse("<#D488FF>              |_|   |_|      |___/ "));
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse(" "));
        Bukkit.getConsoleSender()
                .sendMessage(MessageUtil.parse(
                        "<#444444>   » <#D488FF>ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇꜱ <#F0F0F0>ʟᴏᴀᴅᴇᴅ ꜱᴜᴄᴄᴇꜱꜱꜰᴜʟʟʏ! <#A0A0A0>(v" + getDescription().getVersion()
                                + ")"));
        // Reads the mode from configManager, so the config manager must be created above this
        // line. toUpperCase would throw if getMode returned null.
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse(
                "<#444444>   » <#F0F0F0>ᴄᴜʀʀᴇɴᴛ ᴍᴏᴅᴇ: <#FFFFFF>" + configManager.getMode().toUpperCase()));
        // Read straight from the Bukkit config with a fallback default and upper-cased only for
        // display. The banner does not check the value.
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse(
                "<#444444>   » <#F0F0F0>ᴅɪꜱᴄᴏʀᴅ ᴍᴏᴅᴇ: <#FFFFFF>"
                        + getConfig().getString("discord.mode", "DISCORDSRV").toUpperCase()));
        Bukkit.getConsoleSender().sendMessage(MessageUtil.parse(" "));

        // Initialize Managers
        this.crateManager = new CrateManager(this);
        // Gets the same CrateManager instance, so crateManager must be constructed before this
        // line.
        this.signalManager = new SignalManager(this, crateManager);
        this.lootTableManager = new LootTableManager(this);
        this.customDropManager = new CustomDropManager(this);
        this.autoDropManager = new AutoDropManager(this);

        // Register Commands
        if (getCommand("supplycrates") != null) {
            SupplyCratesCommand cmd = new SupplyCratesCommand(this, crateManager, signalManager);
            getCommand("supplycrates").setExecutor(cmd);
            getCommand("supplycrates").setTabCompleter(cmd);
        }

        // Register Listeners
        getServer().getPluginManager().registerEvents(new CrateInteractionListener(this, crateManager), this);

        // Register Skript Integration (if Skript is installed)
        if (getServer().getPluginManager().isPluginEnabled("Skript")) {
            // Catching Throwable also catches linkage errors raised while loading Skript classes.
            // A failed integration is only logged, and the rest of onEnable still runs.
            try {
                Skript.registerAddon(this);
                SkriptRegistration.register(this);
                getLogger().info("Successfully registered Skript integration!");
            } catch (Throwable t) {
                getLogger().severe("Failed to register Skript integration: " + t.getMessage());
                t.printStackTrace();
            }
        }

        // Starts bStats metrics. The UpdateChecker is built only for its side effects, and no
        // reference to it is kept.
        new Metrics(this, 29157);
        new UpdateChecker(this);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these managers were created. Crates
        // are saved before crateManager.onDisable runs.
        if (crateManager != null) {
            crateManager.saveCrates();
            crateManager.onDisable();
        }
        // Auto drops are saved independently of crates, so one missing manager does not block the
        // other save.
        if (autoDropManager != null) {
            autoDropManager.saveAutoDrops();
        }
        getLogger().info("SupplyCrates disabled!");
    }

    public static SupplyCrates getInstance() {
        return instance;
    }

    /**
     * Like the other getters below, this returns the field as set in onEnable, or null if that
     * step has not run.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public CrateManager getCrateManager() {
        return crateManager;
    }

    public LootTableManager getLootTableManager() {
        return lootTableManager;
    }

    public SignalManager getSignalManager() {
        return signalManager;
    }

    public CustomDropManager getCustomDropManager() {
        return customDropManager;
    }

    public AutoDropManager getAutoDropManager() {
        return autoDropManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }
}
