// Stand-in for Paper's org.bukkit.command.Command API (only the members SupplyCrates calls).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
