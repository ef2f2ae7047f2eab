// Stand-in for the Bukkit server API: when a handler runs; MONITOR only watches.
package org.bukkit.event;

public enum EventPriority {
	/**
	 * Bukkit also has LOWEST through HIGHEST.
	 */
	MONITOR
}
