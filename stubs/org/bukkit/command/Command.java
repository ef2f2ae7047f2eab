// Stand-in for the Bukkit server API: a command that the server dispatches.
package org.bukkit.command;

public abstract class Command {

	private final String name;
	private String description;
	private String usage;
	private String permission;

	protected Command(String name) {
		this.name = name;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	// After this the map no longer finds the command.
	public boolean unregister(CommandMap commandMap) {
		// Bukkit's unregister only detaches the command, leaving the map entry.
		return commandMap.knownCommands.values().remove(this);
	}
}
