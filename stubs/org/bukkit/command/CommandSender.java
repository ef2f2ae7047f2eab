// Stand-in for the Bukkit server API: who typed a command; the console is named CONSOLE.
package org.bukkit.command;

public interface CommandSender {

	String getName();
}
