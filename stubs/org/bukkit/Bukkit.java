// Stand-in for the Bukkit server API: the static way to the running server.
package org.bukkit;

import org.bukkit.plugin.SimplePluginManager;

public final class Bukkit {

	static Server server;

	private Bukkit() {
	}

	public static SimplePluginManager getPluginManager() {
		return server.getPluginManager();
	}
}
