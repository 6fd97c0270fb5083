/*
 * Parses /supplycrates subcommands and their tab completions, then calls the crate, signal,
 * loot-table, config or auto-drop manager to do the work. onCommand lower-cases the first argument
 * and picks a branch. Each branch reads its values through the shared helpers player, arg, number
 * and loot, and each helper throws Fail on bad input, so the branch stops before any manager is
 * called. The constructor fills the settings map once. set looks keys up in that map and
 * onTabComplete offers the same keys and value words, so both read from one table. onCommand
 * returns true whether or not a Fail was caught.
 */
package VelviNor.Logix.supplyCrates.commands;

import VelviNor.Logix.supplyCrates.CrateManager;
import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.model.AutoDrop;
import VelviNor.Logix.supplyCrates.utils.AutoDropManager;
import VelviNor.Logix.supplyCrates.utils.ConfigManager;
import VelviNor.Logix.supplyCrates.utils.MessageUtil;
import VelviNor.Logix.supplyCrates.utils.SignalManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTables;
import org.jetbrains.annotations.NotNull;

/**
 * The /supplycrates command (alias /sc). Every subcommand only parses its arguments and hands the
 * work to the manager that already does it. A bad argument is reported by throwing Fail, which
 * onCommand turns into one error message.
 */
public class SupplyCratesCommand implements CommandExecutor, TabCompleter {

    /**
     * Put in front of every reply and every error message; the error path adds a red cross after
     * it.
     */
    private static final String PREFIX = "<#D488FF>ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇꜱ <#444444>» <#F0F0F0>";
    /**
     * The same ten words the switch in onCommand accepts, offered when the first argument is being
     * typed.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "drop", "signal", "give", "fill", "list",
            "removeall", "reload", "set", "autodrop");
    /**
     * Match the case labels of the switch in autodrop; the default branch there is only reached by
     * other words.
     */
    private static final List<String> AUTODROP_ACTIONS = List.of("create", "remove", "list", "dashboard");
    /**
     * Serve both as the completions of every toggle setting and as the only values toggle accepts.
     */
    private static final List<String> BOOLEANS = List.of("true", "false");
    /**
     * Used by the mode setting both as its completions and as its list of accepted values.
     */
    private static final List<String> MODES = List.of("chest", "barrel", "model");
    /**
     * Usage and description of each help line, in the order they are listed.
     */
    private static final String[][] HELP = {
            { "drop [time] [radius] [x y z]", "ᴏᴘᴇɴ ᴛʜᴇ ᴅʀᴏᴘ ᴍᴇɴᴜ" },
            { "signal [time] [radius]", "ᴏᴘᴇɴ ᴛʜᴇ ꜰʟᴀʀᴇ ɢᴜɴ ᴍᴇɴᴜ" },
            { "give <player> [time] [loot] [radius]", "ɢɪᴠᴇ ᴀ ꜰʟᴀʀᴇ ɢᴜɴ" },
            { "fill <loot>", "ꜰɪʟʟ ᴛʜᴇ ʙʟᴏᴄᴋ ʏᴏᴜ ʟᴏᴏᴋ ᴀᴛ" },
            { "list", "ʟɪꜱᴛ ᴛʜᴇ ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ" },
            { "removeall", "ʀᴇᴍᴏᴠᴇ ᴇᴠᴇʀʏ ᴄʀᴀᴛᴇ" },
            { "reload", "ʀᴇʟᴏᴀᴅ ᴄᴏɴꜰɪɢ, ᴍᴏᴅᴇʟꜱ, ᴘᴏᴏʟꜱ ᴀɴᴅ ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ" },
            { "set <key> <value>", "ᴄʜᴀɴɢᴇ ᴀ ꜱᴇᴛᴛɪɴɢ" },
            { "autodrop create <id> <interval-seconds> <loot> [radius] [drop-time]", "ɴᴇᴡ ᴀᴜᴛᴏ ᴅʀᴏᴘ ʜᴇʀᴇ" },
            { "autodrop remove <id>", "ᴅᴇʟᴇᴛᴇ ᴀɴ ᴀᴜᴛᴏ ᴅʀᴏᴘ" },
            { "autodrop list", "ʟɪꜱᴛ ᴛʜᴇ ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ" },
            { "autodrop [dashboard]", "ᴏᴘᴇɴ ᴛʜᴇ ᴀᴜᴛᴏ ᴅʀᴏᴘ ᴅᴀꜱʜʙᴏᴀʀᴅ" } };

    /**
     * The loot-table, custom-drop, auto-drop and config managers are fetched from plugin at each
     * call, while the crate and signal managers are kept from construction.
     */
    private final SupplyCrates plugin;
    private final CrateManager crateManager;
    private final SignalManager signalManager;
    /**
     * Setting keys by config path, in the order they are tab-completed.
     */
    private final Map<String, Setting> settings = new LinkedHashMap<>();

    /**
     * values are the tab completions of the value; apply parses the value and calls the setter,
     * throwing IllegalArgumentException before anything changes when the value is of the wrong
     * kind.
     */
    private record Setting(List<String> values, Consumer<String> apply) {
    }

    /**
     * An error shown to the sender; the message is MiniMessage text.
     */
    private static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /**
     * Settings are registered in the order written here, and the LinkedHashMap keeps that order
     * for tab completion of set keys.
     */
    public SupplyCratesCommand(SupplyCrates plugin, CrateManager crateManager, SignalManager signalManager) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        this.signalManager = signalManager;

        // One entry per ConfigManager setter. Every setter saves config.yml itself.
        ConfigManager config = plugin.getConfigManager();
        // An unknown mode throws before setMode runs, so config.yml keeps its old value and set
        // reports an invalid value.
        text("mode", MODES, mode -> {
            if (!MODES.contains(mode))
                throw new IllegalArgumentException();
            config.setMode(mode);
        });
        // Integer.parseInt rejects "2.5", so set fails for such a value, unlike the number helper,
        // which would truncate it to 2.
        whole("global-drop-time", config::setGlobalDropTime);
        whole("open-time", config::setOpenTime);
        // Beacons on crates already in the world start or stop right away; only the saved flag
        // would change without these calls.
        toggle("beacon-enabled", enabled -> {
            config.setBeaconEnabled(enabled);
            if (enabled) {
                crateManager.startAllBeacons();
            } else {
                crateManager.stopAllBeacons();
            }
        });
        // Holograms are respawned so they appear, vanish or show the new open instruction.
        toggle("holograms-enabled", enabled -> {
            config.setHologramsEnabled(enabled);
            crateManager.updateAllHolograms();
        });
        toggle("proximity-sound-enabled", config::setProximitySoundEnabled);
        toggle("global-progress", config::setGlobalProgressEnabled);
        // Double.parseDouble accepts any decimal, such as "1.5" or "2".
        decimal("crate-drop-duration", config::setCrateDropDuration);
        // setSmokeColor accepts any text, so a colour is checked here as six hex digits.
        text("smoke-color", List.of(), hex -> {
            // "#FF8800" and "ff8800" pass the pattern, while "#FFF" or "#GG0000" throw and leave
            // the colour unchanged.
            if (!hex.matches("#?[0-9a-fA-F]{6}"))
                throw new IllegalArgumentException();
            config.setSmokeColor(hex);
        });
        toggle("parachute-enabled", config::setParachuteEnabled);
        toggle("right-click-to-open", enabled -> {
            config.setRightClickToOpenEnabled(enabled);
            crateManager.updateAllHolograms();
        });
        toggle("announce-coords", config::setAnnounceCoordsEnabled);
        decimal("crate-open-animation-speed", config::setCrateOpenAnimationSpeed);
        whole("despawn-time", config::setDespawnTime);
        toggle("prevent-water-spawn", config::setPreventWaterSpawn);
        decimal("falling-height-offset", config::setFallingHeightOffset);
        toggle("use-highest-block", config::setUseHighestBlock);
        // The crate model is reloaded at once, so crates dropped after this use the new file
        // without a reload.
        text("crate-model-file", List.of(), file -> {
            config.setCrateModelFile(file);
            crateManager.reloadModels();
        });
        // The animation name is stored as given, with no check against the model.
        text("crate-open-animation", List.of(), config::setCrateOpenAnimation);
        // The value arrives as "x y z"; all three are parsed before the setter runs.
        text("crate-model-offset", List.of(), xyz -> {
            // set joins its arguments with single spaces, so "/sc set crate-model-offset 0 1.5 0"
            // gives three parts here, while "0 1.5" gives two and throws.
            String[] parts = xyz.split(" ");
            if (parts.length != 3)
                throw new IllegalArgumentException();
            // A non-numeric part throws NumberFormatException here, before setCrateOffset is
            // reached.
            config.setCrateOffset(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]));
        });
        // The plane-drop keys keep their dotted config paths, and a dot in a key has no special
        // meaning in the settings map.
        toggle("plane-drop.enabled", config::setPlaneDropEnabled);
        text("plane-drop.model-file", List.of(), file -> {
            config.setPlaneModelFile(file);
            crateManager.reloadModels();
        });
        decimal("plane-drop.scale", config::setPlaneScale);
        decimal("plane-drop.fly-speed", config::setPlaneFlySpeed);
        decimal("plane-drop.height-above-crate", config::setPlaneHeightAboveCrate);
        decimal("plane-drop.animation-speed", config::setPlaneAnimationSpeed);
        decimal("plane-drop.fly-distance", config::setPlaneFlyDistance);
    }

    /**
     * A second registration under the same key replaces the first, because put overwrites.
     */
    private void text(String key, List<String> values, Consumer<String> apply) {
        settings.put(key, new Setting(values, apply));
    }

    /**
     * Only the exact words true and false are booleans.
     */
    private void toggle(String key, Consumer<Boolean> setter) {
        // Values are not lower-cased in set, so "TRUE" or "yes" is rejected here and only the
        // exact lower-case words pass.
        text(key, BOOLEANS, value -> {
            if (!BOOLEANS.contains(value))
                throw new IllegalArgumentException();
            setter.accept(value.equals("true"));
        });
    }

    /**
     * NumberFormatException is an IllegalArgumentException, so a bad number counts as a wrong
     * kind.
     */
    private void whole(String key, IntConsumer setter) {
        text(key, List.of(), value -> setter.accept(Integer.parseInt(value)));
    }

    private void decimal(String key, DoubleConsumer setter) {
        // Parsing happens before the setter, so a bad decimal leaves the old value in place.
        text(key, List.of(), value -> setter.accept(Double.parseDouble(value)));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        try {
            // No arguments shows help, and Locale.ROOT lower-casing lets "DROP" match "drop" on
            // any server locale.
            switch (args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT)) {
                case "help" -> {
                    MessageUtil.send(sender, PREFIX + "ᴄᴏᴍᴍᴀɴᴅꜱ");
                    // MiniMessage leaves unknown tags such as <player> as plain text.
                    for (String[] line : HELP) {
                        // The label the player typed is echoed, so help shows /sc when they used
                        // the alias.
                        MessageUtil.send(sender, "<#444444>• <#D488FF>/" + label + " " + line[0]
                                + " <#444444>» <#A0A0A0>" + line[1]);
                    }
                }
                // -1 and a null location tell the menu to use the global drop time and the
                // player's own spot.
                case "drop" -> {
                    Player player = player(sender);
                    // The time is truncated to an int, so "/sc drop 30.9" asks for 30; radius 0 is
                    // passed when it is absent.
                    int time = (int) number(args, 1, -1.0);
                    int radius = (int) number(args, 2, 0.0);
                    // A fourth argument makes all three coordinates required: "/sc drop 30 10 100
                    // 64 -20" drops at (100, 64, -20) in the player's world, while "/sc drop 30 10
                    // 100" fails as a missing argument.
                    Location location = args.length > 3 ? new Location(player.getWorld(), number(args, 3, null),
                            number(args, 4, null), number(args, 5, null)) : null;
                    plugin.getLootTableManager().openCategorySelector(player, false, time, location, radius);
                }
                // Same parsing as drop, but the true flag selects the flare-gun menu and no
                // location can be given.
                case "signal" -> plugin.getLootTableManager().openCategorySelector(player(sender), true,
                        (int) number(args, 1, -1.0), null, (int) number(args, 2, 0.0));
                case "give" -> give(sender, args);
                case "fill" -> {
                    Player player = player(sender);
                    // The loot is required; "/sc fill" alone fails in arg before the target block
                    // is looked up.
                    NamespacedKey loot = loot(arg(args, 1));
                    // Looks at most five blocks away; when nothing solid is hit, the player's own
                    // position is filled instead.
                    Block target = player.getTargetBlockExact(5);
                    Location location = target != null ? target.getLocation() : player.getLocation();
                    crateManager.fillContainer(location, loot);
                    MessageUtil.send(sender, PREFIX + "ꜰɪʟʟᴇᴅ <#FFFFFF>" + coords(location)
                            + " <#F0F0F0>ᴡɪᴛʜ <#FFFFFF>" + loot);
                }
                case "list" -> {
                    Set<Location> crates = crateManager.getActiveCrates();
                    // Every active crate is printed as its world name and block coordinates.
                    MessageUtil.send(sender, PREFIX + "ᴀᴄᴛɪᴠᴇ ᴄʀᴀᴛᴇꜱ: <#FFFFFF>" + crates.size());
                    for (Location location : crates) {
                        MessageUtil.send(sender, "<#444444>• <#F0F0F0>" + location.getWorld().getName()
                                + " <#A0A0A0>" + coords(location));
                    }
                }
                case "removeall" -> {
                    // The count is read before removeAll runs, so the reply reports how many
                    // crates existed.
                    int count = crateManager.getActiveCrates().size();
                    crateManager.removeAll();
                    MessageUtil.send(sender, PREFIX + "<#A5FF8A>ʀᴇᴍᴏᴠᴇᴅ <#FFFFFF>" + count + " <#A5FF8A>ᴄʀᴀᴛᴇꜱ");
                }
                // Config first, since the model files and holograms are read from it.
                case "reload" -> {
                    // The reload order continues after the config: models, custom pools, auto
                    // drops, then fill tables, and holograms last so they use the reloaded
                    // settings.
                    plugin.getConfigManager().loadConfig();
                    crateManager.reloadModels();
                    plugin.getCustomDropManager().loadPools();
                    plugin.getAutoDropManager().loadAutoDrops();
                    plugin.getLootTableManager().refreshFillLootTables();
                    crateManager.updateAllHolograms();
                    MessageUtil.send(sender, PREFIX + "<#A5FF8A>ʀᴇʟᴏᴀᴅᴇᴅ ꜱᴜᴄᴄᴇꜱꜱꜰᴜʟʟʏ!");
                }
                case "set" -> set(sender, args);
                case "autodrop" -> autodrop(sender, args);
                default -> throw new Fail("ᴜɴᴋɴᴏᴡɴ ꜱᴜʙᴄᴏᴍᴍᴀɴᴅ. ꜱᴇᴇ <#FFFFFF>/" + label + " help");
            }
        } catch (Fail e) {
            // Every Fail ends here as a single red line; only a player sender also hears the
            // refusal sound.
            MessageUtil.send(sender, PREFIX + "<#FF5555>❌ " + e.getMessage());
            if (sender instanceof Player player) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
            }
        }
        // Returning true stops Bukkit from printing the command's usage text after an error
        // already shown.
        return true;
    }

    /**
     * A flare gun that does not fit in the inventory is dropped at the player's feet.
     */
    private void give(CommandSender sender, String[] args) {
        // The player argument is required; a name matching no player returns null and becomes a
        // Fail that echoes the typed name.
        Player target = Bukkit.getPlayer(arg(args, 1));
        if (target == null)
            throw new Fail("ᴘʟᴀʏᴇʀ ɴᴏᴛ ꜰᴏᴜɴᴅ: <#FFFFFF>" + args[1]);
        // Unlike drop, an absent time falls back to the configured global drop time rather than
        // -1.
        int time = (int) number(args, 2, (double) plugin.getConfigManager().getGlobalDropTime());
        // Without a fourth argument the loot key is null, and that null is passed on to
        // getSignalItem.
        NamespacedKey loot = args.length > 3 ? loot(args[3]) : null;
        ItemStack flare = signalManager.getSignalItem(time, loot, (int) number(args, 4, 0.0));
        // addItem returns the stacks it could not place, so a non-empty map means the flare did
        // not fit.
        boolean full = !target.getInventory().addItem(flare).isEmpty();
        if (full) {
            target.getWorld().dropItemNaturally(target.getLocation(), flare);
        }
        MessageUtil.send(sender, PREFIX + "ɢᴀᴠᴇ ᴀ ꜰʟᴀʀᴇ ɢᴜɴ ᴛᴏ <#FFFFFF>" + target.getName()
                + (full ? " <#A0A0A0>(ɪɴᴠᴇɴᴛᴏʀʏ ꜰᴜʟʟ, ᴅʀᴏᴘᴘᴇᴅ ᴀᴛ ᴛʜᴇɪʀ ꜰᴇᴇᴛ)" : ""));
    }

    /**
     * Everything after the key is the value, so file names may contain spaces and the offset takes
     * its three numbers.
     */
    private void set(CommandSender sender, String[] args) {
        // Keys are matched lower-cased, so "Open-Time" finds open-time.
        String key = arg(args, 1).toLowerCase(Locale.ROOT);
        Setting setting = settings.get(key);
        if (setting == null)
            throw new Fail("ᴜɴᴋɴᴏᴡɴ ꜱᴇᴛᴛɪɴɢ: <#FFFFFF>" + key);
        arg(args, 2); // fails when no value follows the key
        // Everything from the third argument is joined, so "/sc set crate-model-file my
        // crate.bbmodel" gives the value "my crate.bbmodel".
        String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        try {
            // Every setter in the map throws IllegalArgumentException or NumberFormatException for
            // a value of the wrong kind, and both are caught here.
            setting.apply().accept(value);
        } catch (IllegalArgumentException e) {
            throw new Fail("ɪɴᴠᴀʟɪᴅ ᴠᴀʟᴜᴇ ꜰᴏʀ <#FFFFFF>" + key + "<#FF5555>: <#FFFFFF>" + value);
        }
        // The reply echoes the value as typed, not as stored.
        MessageUtil.send(sender, PREFIX + "<#A5FF8A>✔ <#F0F0F0>" + key + " ꜱᴇᴛ ᴛᴏ <#FFFFFF>" + value);
    }

    private void autodrop(CommandSender sender, String[] args) {
        AutoDropManager autoDrops = plugin.getAutoDropManager();
        // "/sc autodrop" with no action opens the dashboard.
        switch (args.length < 2 ? "dashboard" : args[1].toLowerCase(Locale.ROOT)) {
            // Enabled with Discord announcements on, the defaults autodrops.yml loads with.
            case "create" -> {
                // The drop is placed at the sender's exact position and world, so create needs a
                // player.
                Player player = player(sender);
                String id = arg(args, 2);
                if (id.contains(".")) // autodrops.yml keeps each drop under its id as one key
                    throw new Fail("ɪɴᴠᴀʟɪᴅ ɪᴅ: <#FFFFFF>" + id);
                // The interval is required and truncated, so 90.7 becomes 90 seconds.
                int interval = (int) number(args, 3, null);
                NamespacedKey loot = loot(arg(args, 4));
                Location at = player.getLocation();
                // An omitted radius gives 0 and an omitted drop time gives -1.
                autoDrops.registerAutoDrop(new AutoDrop(id, interval, at.getWorld().getName(), at.getX(), at.getY(),
                        at.getZ(), (int) number(args, 5, 0.0), loot, (int) number(args, 6, -1.0), true, true));
                MessageUtil.send(sender, PREFIX + "<#A5FF8A>ᴀᴜᴛᴏ ᴅʀᴏᴘ <#FFFFFF>" + id + " <#A5FF8A>ᴄʀᴇᴀᴛᴇᴅ"
                        + " <#A0A0A0>(ᴇᴠᴇʀʏ " + interval + "ꜱ)");
            }
            case "remove" -> {
                String id = arg(args, 2);
                // An unknown id is reported as a Fail here instead of being passed to
                // removeAutoDrop.
                if (autoDrops.getAutoDrop(id) == null)
                    throw new Fail("ᴜɴᴋɴᴏᴡɴ ᴀᴜᴛᴏ ᴅʀᴏᴘ: <#FFFFFF>" + id);
                autoDrops.removeAutoDrop(id);
                MessageUtil.send(sender, PREFIX + "<#FF5555>ᴀᴜᴛᴏ ᴅʀᴏᴘ <#FFFFFF>" + id + " <#FF5555>ʀᴇᴍᴏᴠᴇᴅ");
            }
            case "list" -> {
                MessageUtil.send(sender, PREFIX + "ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ: <#FFFFFF>" + autoDrops.getAutoDrops().size());
                for (AutoDrop drop : autoDrops.getAutoDrops()) {
                    // Coordinates are cast to int, which drops the fraction toward zero, so -20.7
                    // shows as -20.
                    MessageUtil.send(sender, "<#444444>• <#D488FF>" + drop.getId() + " <#F0F0F0>" + drop.getWorld()
                            + " <#A0A0A0>(" + (int) drop.getX() + ", " + (int) drop.getY() + ", " + (int) drop.getZ()
                            + ") ᴇᴠᴇʀʏ " + drop.getIntervalSeconds() + "ꜱ <#FFFFFF>" + drop.getLootTable() + " "
                            + (drop.isEnabled() ? "<#A5FF8A>ᴇɴᴀʙʟᴇᴅ" : "<#FF5555>ᴅɪꜱᴀʙʟᴇᴅ"));
                }
            }
            case "dashboard" -> autoDrops.openDashboard(player(sender));
            // args[1] exists here, because fewer than two arguments already chose dashboard.
            default -> throw new Fail("ᴜɴᴋɴᴏᴡɴ ᴀᴜᴛᴏᴅʀᴏᴘ ᴀᴄᴛɪᴏɴ: <#FFFFFF>" + args[1]);
        }
    }

    private static Player player(CommandSender sender) {
        if (sender instanceof Player player)
            return player;
        // The console and command blocks reach this Fail for any subcommand that needs a location
        // or a menu.
        throw new Fail("ᴏɴʟʏ ᴘʟᴀʏᴇʀꜱ ᴄᴀɴ ᴜꜱᴇ ᴛʜɪꜱ ᴄᴏᴍᴍᴀɴᴅ!");
    }

    /**
     * Any index past the end fails with the same missing-argument message, whichever subcommand
     * asked.
     */
    private static String arg(String[] args, int index) {
        if (index >= args.length)
            throw new Fail("ᴍɪꜱꜱɪɴɢ ᴀʀɢᴜᴍᴇɴᴛ! ꜱᴇᴇ <#FFFFFF>/sc help");
        return args[index];
    }

    /**
     * The number at index, or fallback when it is absent; a null fallback makes it required.
     * Callers wanting whole numbers truncate, so 2.5 gives 2, as the Skript effect does.
     */
    private static double number(String[] args, int index, Double fallback) {
        // An absent argument with a fallback returns the fallback, while an absent argument
        // without one falls through to arg, which throws the missing-argument Fail.
        if (index >= args.length && fallback != null)
            return fallback;
        try {
            return Double.parseDouble(arg(args, index));
        } catch (NumberFormatException e) {
            // A present but unparseable value, as in "/sc drop abc", fails with "abc" echoed.
            throw new Fail("ɴᴏᴛ ᴀ ɴᴜᴍʙᴇʀ: <#FFFFFF>" + args[index]);
        }
    }

    /**
     * Same rule as the Skript effect: with a ':' the value is a full key, lower-cased
     * ("minecraft:chests/simple_dungeon", "fillloot:boss"); a bare name "Rare" is the custom pool
     * supplycrates:custom_rare.
     */
    private static NamespacedKey loot(String value) {
        // Lower-casing comes after the prefix is added, so "Minecraft:Chests/Simple_Dungeon"
        // becomes "minecraft:chests/simple_dungeon".
        NamespacedKey key = NamespacedKey.fromString(
                (value.contains(":") ? value : "supplycrates:custom_" + value).toLowerCase(Locale.ROOT));
        // fromString returns null for text that is not a valid key, such as a name containing a
        // space, and that becomes a Fail.
        if (key == null)
            throw new Fail("ɪɴᴠᴀʟɪᴅ ʟᴏᴏᴛ: <#FFFFFF>" + value);
        return key;
    }

    private static String coords(Location location) {
        // Block coordinates are floored, so x = -0.5 prints as -1.
        return "(" + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ() + ")";
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        // The last argument is empty just after a space, so then every option passes the filter.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Both sides are lower-cased, so typing "Dr" still offers "drop".
        return options(args).stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed))
                .collect(Collectors.toList());
    }

    /**
     * Candidates for the last argument, chosen by the subcommand and the argument's position.
     */
    private List<String> options(String[] args) {
        // Position 0 is the subcommand itself; each later position is counted from there.
        int position = args.length - 1;
        if (position == 0)
            return SUBCOMMANDS;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give":
                if (position == 1)
                    return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
                // Only the loot argument of give has completions; time and radius get none.
                return position == 3 ? lootKeys() : List.of();
            case "fill":
                return position == 1 ? lootKeys() : List.of();
            case "set":
                if (position == 1)
                    return new ArrayList<>(settings.keySet());
                // An unknown key gives no value completions, and position 3 or later also gives
                // none.
                Setting setting = settings.get(args[1].toLowerCase(Locale.ROOT));
                return position == 2 && setting != null ? setting.values() : List.of();
            case "autodrop":
                if (position == 1)
                    return AUTODROP_ACTIONS;
                // Existing ids are offered for remove, the only action that takes an id that
                // already exists.
                if (position == 2 && args[1].equalsIgnoreCase("remove"))
                    return plugin.getAutoDropManager().getAutoDrops().stream().map(AutoDrop::getId)
                            .collect(Collectors.toList());
                // Position 4 of create is the loot argument, after id and interval.
                return position == 4 && args[1].equalsIgnoreCase("create") ? lootKeys() : List.of();
            default:
                return List.of();
        }
    }

    /**
     * Vanilla tables, the FillLoot table files (read from the folder LootTableManager scans) and
     * custom pools by their bare name.
     */
    private List<String> lootKeys() {
        // The list is rebuilt on every completion request, so new table files and pools show up
        // without a reload.
        List<String> keys = new ArrayList<>();
        for (LootTables table : LootTables.values()) {
            keys.add(table.getKey().toString());
        }
        // The path is relative to the server's working directory, and listFiles returns null when
        // the folder is missing.
        File[] tables = new File("plugins/FillLoot/tables").listFiles((dir, name) -> name.endsWith(".yml"));
        if (tables != null) {
            for (File table : tables) {
                // "Boss.yml" becomes "fillloot:boss", the same form loot() accepts.
                keys.add("fillloot:" + table.getName().replace(".yml", "").toLowerCase(Locale.ROOT));
            }
        }
        for (String pool : plugin.getCustomDropManager().getPoolNames()) {
            // Bare pool names carry no colon, so loot() turns "rare" into
            // supplycrates:custom_rare.
            keys.add(pool.toLowerCase(Locale.ROOT));
        }
        return keys;
    }
}
