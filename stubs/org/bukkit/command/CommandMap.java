// Stand-in for the Bukkit server API: the server's commands by name.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class CommandMap {

	final Map<String, Command> knownCommands = new HashMap<String, Command>();

	public Command getCommand(String name) {
		return knownCommands.get(name);
	}

	// Registers the command under its name, or under fallbackPrefix:name when the name is taken.
	public boolean register(String fallbackPrefix, Command command) {
		// Bukkit also always adds the prefixed name.
		if (knownCommands.putIfAbsent(command.getName(), command) == null) return true;
		knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
		return false;
	}
}
