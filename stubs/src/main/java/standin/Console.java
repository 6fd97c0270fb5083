// Stand-in server: the console lines (players, clicks, blocks, entities, waits); other lines are server commands.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import standin.item.ItemText;

final class Console {
    private final StandInServer s;

    /** An unknown player, a bad number or missing arguments: printed as one error line. */
    static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    Console(StandInServer s) {
        this.s = s;
    }

    void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#"))
            return;
        String[] a = line.split("\\s+");
        String word = a[0].toLowerCase(Locale.ROOT);
        StandInWorld w = s.world;
        try {
            switch (word) {
                case "join" -> join(arg(a, 1, "join NAME [noop]"), a.length > 2 && a[2].equalsIgnoreCase("noop"));
                case "quit" -> {
                    StandInPlayer p = player(a);
                    p.closeInventory();
                    p.remove();
                    s.players.remove(p.getName());
                    s.print(p.getName() + " left the game");
                }
                case "as" -> s.dispatch(player(a), rest(line, 2, "as NAME COMMAND..."));
                case "tab" -> {
                    String who = arg(a, 1, "tab NAME|console COMMAND...");
                    CommandSender sender = who.equalsIgnoreCase("console") ? s.consoleSender : s.player(who);
                    s.print("[tab] " + String.join(", ", s.complete(sender, rest(raw.stripLeading(), 2, "tab NAME COMMAND..."))));
                }
                case "tp" -> {
                    StandInPlayer p = player(a);
                    org.bukkit.World to = a.length > 2 ? s.getWorld(a[2]) : null;
                    int i = to == null ? 2 : 3;
                    p.teleport(new Location(to == null ? w : to, num(a, i), num(a, i + 1), num(a, i + 2),
                            a.length > i + 3 ? (float) num(a, i + 3) : p.yaw, a.length > i + 4 ? (float) num(a, i + 4) : p.pitch));
                }
                case "give" -> {
                    Material m = Material.matchMaterial(arg(a, 2, "give NAME MATERIAL [AMOUNT]"));
                    if (m == null || !m.isItem())
                        throw new Bad("unknown material: " + a[2]);
                    player(a).getInventory().addItem(new ItemStack(m, a.length > 3 ? (int) num(a, 3) : 1));
                }
                case "rightclick", "leftclick" -> {
                    StandInPlayer p = player(a);
                    ItemStack hand = p.getInventory().getItemInMainHand();
                    Block b = a.length > 2 ? block(a, 2) : null;
                    boolean left = word.equals("leftclick");
                    PlayerInteractEvent e = call(new PlayerInteractEvent(p, b == null
                            ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                            : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK), hand.isEmpty() ? null : hand, b,
                            EquipmentSlot.HAND));
                    StandInWorld.Box box = b == null || left ? null : w.box(b);
                    if (!e.isCancelled() && box != null) {
                        if (box.lock != null && !box.lock.isEmpty())
                            p.sendActionBar(Component.text(ItemText.plain(box.inventory.title) + " is locked!"));
                        else
                            p.openInventory(box.inventory);
                    }
                }
                case "rightclick-entity" -> call(new PlayerInteractEntityEvent(player(a), w.entity((int) num(a, 2)),
                        EquipmentSlot.HAND));
                case "sneak" -> {
                    StandInPlayer p = player(a);
                    boolean on = arg(a, 2, "sneak NAME on|off").equalsIgnoreCase("on");
                    if (!call(new PlayerToggleSneakEvent(p, on)).isCancelled())
                        p.sneaking = on;
                }
                case "chat" -> {
                    // Fired on the tick thread here, though Paper fires AsyncPlayerChatEvent off
                    // the main thread; the line is always printed as <name> message, so any format
                    // or recipients set by listeners are ignored.
                    AsyncPlayerChatEvent e = call(new AsyncPlayerChatEvent(player(a), rest(line, 2, "chat NAME TEXT...")));
                    if (!e.isCancelled())
                        s.print("<" + e.getPlayer().getName() + "> " + e.getMessage());
                }
                case "click" -> click(player(a), (int) num(a, 2), a.length > 3 ? a[3] : "left");
                case "close" -> player(a).closeInventory();
                case "inv" -> {
                    StandInPlayer p = player(a);
                    if (p.view == null)
                        s.print("[inv " + p.getName() + "] no open inventory");
                    else {
                        s.print("[inv " + p.getName() + "] " + ItemText.plain(p.view.title()));
                        list("[inv " + p.getName() + "] ", p.view.top());
                    }
                }
                case "hand" -> {
                    StandInPlayer p = player(a);
                    ItemStack hand = p.getInventory().getItemInMainHand();
                    s.print("[hand " + p.getName() + "] " + (hand.isEmpty() ? "empty" : ItemText.describe(hand)));
                }
                case "items" -> list("[items " + player(a).getName() + "] ", player(a).getInventory());
                case "break" -> {
                    Block b = block(a, 2);
                    // An uncancelled break only sets air, so no items drop as they can on Paper.
                    if (!call(new BlockBreakEvent(b, player(a))).isCancelled())
                        b.setType(Material.AIR);
                }
                case "explode" -> {
                    Block c = block(a, 1);
                    double r = num(a, 4);
                    List<Block> list = new ArrayList<>();
                    for (int x = (int) -r; x <= r; x++)
                        for (int y = (int) -r; y <= r; y++)
                            for (int z = (int) -r; z <= r; z++)
                                if (x * x + y * y + z * z <= r * r && !w.type(c.getX() + x, c.getY() + y, c.getZ() + z).isAir())
                                    list.add(w.getBlockAt(c.getX() + x, c.getY() + y, c.getZ() + z));
                    // The event gets a null entity, which Paper does not pass; listeners that read
                    // the exploding entity receive null.
                    EntityExplodeEvent e = call(new EntityExplodeEvent(null, list));
                    if (!e.isCancelled())
                        e.blockList().forEach(b -> b.setType(Material.AIR));
                }
                case "piston" -> {
                    Block b = block(a, 1);
                    // The piston is taken to be the block one step toward -x, with no check that a
                    // piston is there, and only the named block is listed as moved; Paper fires
                    // this event only for a real piston and lists every block it pushes.
                    if (!call(new BlockPistonExtendEvent(w.getBlockAt(b.getX() - 1, b.getY(), b.getZ()), new ArrayList<>(List.of(b))))
                            .isCancelled() && !b.getType().isAir())
                        w.move(b, 1, 0, 0);
                }
                case "damage" -> {
                    Entity e = w.entity((int) num(a, 1));
                    if (!call(new EntityDamageEvent(e)).isCancelled() && !(e instanceof Player))
                        e.remove();
                }
                case "setblock" -> {
                    Block b = block(a, 1);
                    Material m = Material.matchMaterial(arg(a, 4, "setblock X Y Z MATERIAL"));
                    if (m == null || !m.isBlock())
                        throw new Bad("unknown block: " + a[4]);
                    b.setType(m);
                }
                case "block" -> {
                    Block b = block(a, 1);
                    StandInWorld.Box box = w.box(b);
                    String where = "[block " + b.getX() + " " + b.getY() + " " + b.getZ() + "] ";
                    s.print(where + b.getType() + (box != null && box.lock != null && !box.lock.isEmpty() ? " locked=" + box.lock : ""));
                    if (box != null)
                        list(where, box.inventory);
                }
                case "entities" -> {
                    for (StandInEntity e : w.entities)
                        s.print("[entity] #" + e.getEntityId() + " " + e.type() + " " + f(e.x) + " " + f(e.y) + " " + f(e.z)
                                + " tags=" + e.data.values().keySet() + " " + e.shows());
                }
                case "chunkload" -> {
                    org.bukkit.Chunk c = w.getChunkAt((int) num(a, 1), (int) num(a, 2));
                    call(new EntitiesLoadEvent(c, Arrays.stream(c.getEntities()).filter(e -> !(e instanceof Player))
                            .collect(java.util.stream.Collectors.toCollection(ArrayList::new))));
                }
                case "wait" -> s.tick((int) num(a, 1));
                case "stop" -> s.stop();
                default -> {
                    Consumer<List<String>> h = s.consoleCommands.get(word);
                    if (h != null)
                        h.accept(List.of(a).subList(1, a.length));
                    else
                        s.dispatch(s.consoleSender, line);
                }
            }
        } catch (Bad e) {
            s.print("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            s.print("[error] " + line + ": " + e);
            e.printStackTrace();
        }
    }

    private <E extends Event> E call(E event) {
        s.getPluginManager().callEvent(event);
        return event;
    }

    private void join(String name, boolean noop) {
        if (s.players.containsKey(name))
            throw new Bad(name + " is already online");
        StandInPlayer p = new StandInPlayer(s.world, name, !noop);
        s.players.put(name, p);
        s.world.entities.add(p);
        s.print(name + " joined the game");
    }

    /** Raw slots: the top inventory first, then the player's (storage 9-35, then hotbar 0-8). */
    private void click(StandInPlayer p, int raw, String how) {
        StandInInventory.View v = p.view;
        if (v == null)
            throw new Bad(p.getName() + " has no open inventory");
        if (raw < 0 || raw >= v.top().getSize() + 36)
            throw new Bad("no slot " + raw + " in this view");
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> throw new Bad("click type must be left, right, shift-left or shift-right");
        };
        ItemStack current = new InventoryClickEvent(v, raw, type, InventoryAction.NOTHING).getCurrentItem();
        // Only shift-clicks move items: a plain left or right click raises PICKUP_ALL or
        // PICKUP_HALF, but nothing is picked up or moved afterwards.
        InventoryClickEvent e = call(new InventoryClickEvent(v, raw, type, current == null ? InventoryAction.NOTHING
                : type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : type.isLeftClick() ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF));
        if (!e.isCancelled() && e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && p.view == v) {
            Inventory from = e.getClickedInventory(), to = from == v.top() ? v.getBottomInventory() : v.top();
            HashMap<Integer, ItemStack> left = to.addItem(current);
            from.setItem(e.getSlot(), left.get(0));
        }
    }

    private void list(String prefix, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++)
            if (inv.getItem(i) != null)
                s.print(prefix + i + ": " + ItemText.describe(inv.getItem(i)));
    }

    private StandInPlayer player(String[] a) {
        return s.player(arg(a, 1, "NAME"));
    }

    private Block block(String[] a, int i) {
        return s.world.getBlockAt((int) Math.floor(num(a, i)), (int) Math.floor(num(a, i + 1)), (int) Math.floor(num(a, i + 2)));
    }

    private static String arg(String[] a, int i, String usage) {
        if (i >= a.length)
            throw new Bad("missing arguments, usage: " + (usage.equals("NAME") ? a[0] + " NAME ..." : usage));
        return a[i];
    }

    private static double num(String[] a, int i) {
        String v = arg(a, i, a[0] + " ... (a number at position " + i + ")");
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Bad("bad number: " + v);
        }
    }

    /** The line after its first n words. */
    private static String rest(String line, int n, String usage) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n || parts[n].isEmpty())
            throw new Bad("missing arguments, usage: " + usage);
        return parts[n];
    }

    private static String f(double d) {
        return String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
