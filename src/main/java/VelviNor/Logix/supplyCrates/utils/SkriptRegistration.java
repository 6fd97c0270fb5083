/*
 * Registers this plugin's crate events, event-scoped expressions and a drop effect with Skript, so
 * scripts can react to crate drops, spawns and openings and can trigger drops themselves. register
 * must run once before scripts are parsed, because Skript uses these registrations to parse the
 * patterns. The three expressions check at parse time that they are used inside a matching crate
 * event, and read the value from that event when the script runs. The effect builds a loot-table
 * key and an optionally scattered location, then hands them to CrateManager as a plane drop or a
 * timed crate spawn.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.events.CrateDropEvent;
import VelviNor.Logix.supplyCrates.events.CrateOpenEvent;
import VelviNor.Logix.supplyCrates.events.CrateSpawnEvent;

import ch.njol.skript.Skript;
import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.ExpressionType;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.skript.lang.util.SimpleEvent;
import ch.njol.skript.lang.util.SimpleExpression;
import ch.njol.skript.util.Timespan;
import ch.njol.util.Kleenean;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

public class SkriptRegistration {

    public static void register(SupplyCrates plugin) {
        // Eventi
        Skript.registerEvent("Crate Drop", SimpleEvent.class, CrateDropEvent.class, "[supply] crate drop[ping]");
        Skript.registerEvent("Crate Spawn", SimpleEvent.class, CrateSpawnEvent.class, "[supply] crate spawn[ing]",
                "[supply] crate land[ing]");
        Skript.registerEvent("Crate Open", SimpleEvent.class, CrateOpenEvent.class, "[supply] crate open[ing]");

        // Espressioni
        Skript.registerExpression(ExprCrateLocation.class, Location.class, ExpressionType.SIMPLE, "[the] crate location");
        Skript.registerExpression(ExprCrateLoot.class, String.class, ExpressionType.SIMPLE, "[the] crate loot [pool]");
        Skript.registerExpression(ExprCratePlayer.class, org.bukkit.entity.Player.class, ExpressionType.SIMPLE,
                "[the] crate player");

        // Effetti
        Skript.registerEffect(DropCrateEffect.class,
                "drop [a] supply crate at %location% with loot[ table] %string%[ in %-timespan%][ with radius %-number%][ using plane %-boolean%]");
    }

    public static class DropCrateEffect extends Effect {
        private Expression<Location> locExpr;
        private Expression<String> lootExpr;
        private Expression<Timespan> timeExpr;
        private Expression<Number> radiusExpr;
        private Expression<Boolean> planeExpr;

        @Override
        @SuppressWarnings("unchecked")
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                SkriptParser.ParseResult parseResult) {
            // Indices follow the order of the % slots in the registered pattern: location, loot,
            // time, radius, plane.
            this.locExpr = (Expression<Location>) exprs[0];
            this.lootExpr = (Expression<String>) exprs[1];
            this.timeExpr = (Expression<Timespan>) exprs[2];
            this.radiusExpr = (Expression<Number>) exprs[3];
            this.planeExpr = (Expression<Boolean>) exprs[4];
            return true;
        }

        @Override
        protected void execute(Event event) {
            Location loc = locExpr.getSingle(event);
            String loot = lootExpr.getSingle(event);
            if (loc == null || loot == null)
                return;

            // The timespan is truncated to whole seconds, e.g. 2.5 seconds gives 2; without a time
            // the config's global drop time is used.
            int time = (timeExpr != null && timeExpr.getSingle(event) != null)
                    ? (int) (timeExpr.getSingle(event).getMilliSeconds() / 1000)
                    : SupplyCrates.getInstance().getConfigManager().getGlobalDropTime();

            // A fractional radius is truncated, e.g. 3.7 gives 3; a missing or non-positive radius
            // means no scatter.
            int radius = radiusExpr != null && radiusExpr.getSingle(event) != null
                    ? radiusExpr.getSingle(event).intValue()
                    : 0;
            boolean usePlane = planeExpr != null && planeExpr.getSingle(event) != null ? planeExpr.getSingle(event)
                    : false;

            NamespacedKey key;
            // Text with a colon is taken as a full key after lowercasing, e.g. "MyPack:Chest"
            // becomes mypack:chest; plain text such as "Rare" becomes supplycrates:custom_rare.
            if (loot.contains(":")) {
                key = NamespacedKey.fromString(loot.toLowerCase());
            } else {
                key = new NamespacedKey("supplycrates", "custom_" + loot.toLowerCase());
            }

            Location dropLoc = loc;
            if (radius > 0) {
                double offsetX = (Math.random() * (radius * 2.0)) - radius;
                double offsetZ = (Math.random() * (radius * 2.0)) - radius;
                // The offset is applied to a clone so the script's location object is not changed;
                // each axis moves within [-radius, radius).
                dropLoc = loc.clone().add(offsetX, 0, offsetZ);
            }

            // The time value is passed only to the direct spawn; the plane drop receives just the
            // location and key.
            if (usePlane) {
                SupplyCrates.getInstance().getCrateManager().startPlaneDrop(dropLoc, key);
            } else {
                SupplyCrates.getInstance().getCrateManager().spawnCrate(dropLoc, time, key);
            }
        }

        @Override
        public String toString(@Nullable Event event, boolean debug) {
            return "drop supply crate at " + locExpr.toString(event, debug) + " with loot "
                    + lootExpr.toString(event, debug);
        }
    }

    public static class ExprCrateLocation extends SimpleExpression<Location> {
        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                SkriptParser.ParseResult parseResult) {
            // This check rejects the script while it is being parsed, so get only ever runs inside
            // one of these three event types.
            if (!getParser().isCurrentEvent(CrateDropEvent.class, CrateSpawnEvent.class,
                    CrateOpenEvent.class)) {
                Skript.error("Cannot use 'crate location' outside of a supply crate event!");
                return false;
            }
            return true;
        }

        @Override
        @SuppressWarnings("null")
        protected Location[] get(Event event) {
            if (event instanceof CrateDropEvent) {
                return new Location[] { ((CrateDropEvent) event).getLocation() };
            } else if (event instanceof CrateSpawnEvent) {
                return new Location[] { ((CrateSpawnEvent) event).getLocation() };
            } else if (event instanceof CrateOpenEvent) {
                return new Location[] { ((CrateOpenEvent) event).getLocation() };
            }
            return new Location[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends Location> getReturnType() {
            return Location.class;
        }

        @Override
        public String toString(@Nullable Event event, boolean debug) {
            return "crate location";
        }
    }

    public static class ExprCrateLoot extends SimpleExpression<String> {
        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                SkriptParser.ParseResult parseResult) {
            if (!getParser().isCurrentEvent(CrateDropEvent.class, CrateSpawnEvent.class,
                    CrateOpenEvent.class)) {
                Skript.error("Cannot use 'crate loot' outside of a supply crate event!");
                return false;
            }
            return true;
        }

        @Override
        @SuppressWarnings("null")
        protected String[] get(Event event) {
            if (event instanceof CrateDropEvent) {
                // A crate without a loot table yields an empty string rather than no value, so
                // scripts always get exactly one string.
                return new String[] { ((CrateDropEvent) event).getLootTable() != null
                        ? ((CrateDropEvent) event).getLootTable().toString()
                        : "" };
            } else if (event instanceof CrateSpawnEvent) {
                return new String[] { ((CrateSpawnEvent) event).getLootTable() != null
                        ? ((CrateSpawnEvent) event).getLootTable().toString()
                        : "" };
            } else if (event instanceof CrateOpenEvent) {
                return new String[] { ((CrateOpenEvent) event).getLootTable() != null
                        ? ((CrateOpenEvent) event).getLootTable().toString()
                        : "" };
            }
            return new String[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends String> getReturnType() {
            return String.class;
        }

        @Override
        public String toString(@Nullable Event event, boolean debug) {
            return "crate loot";
        }
    }

    public static class ExprCratePlayer extends SimpleExpression<org.bukkit.entity.Player> {
        @Override
        public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
                SkriptParser.ParseResult parseResult) {
            // Only CrateOpenEvent carries a player, so this expression is narrower than the
            // location and loot expressions.
            if (!getParser().isCurrentEvent(CrateOpenEvent.class)) {
                Skript.error("Cannot use 'crate player' outside of a crate open event!");
                return false;
            }
            return true;
        }

        @Override
        @SuppressWarnings("null")
        protected org.bukkit.entity.Player[] get(Event event) {
            if (event instanceof CrateOpenEvent) {
                return new org.bukkit.entity.Player[] { ((CrateOpenEvent) event).getPlayer() };
            }
            return new org.bukkit.entity.Player[0];
        }

        @Override
        public boolean isSingle() {
            return true;
        }

        @Override
        public Class<? extends org.bukkit.entity.Player> getReturnType() {
            return org.bukkit.entity.Player.class;
        }

        @Override
        public String toString(@Nullable Event event, boolean debug) {
            return "crate player";
        }
    }
}
