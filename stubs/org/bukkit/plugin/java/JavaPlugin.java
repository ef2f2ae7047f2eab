// Stand-in for the Bukkit server API: a plug-in's main class, as the server enables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;

public abstract class JavaPlugin {

	private Server server;
	private String name;

	// The server's part, before it enables the plug-in.
	public final void initialize(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}

	// plugins/<name>/config.yml when there, else the config.yml shipped with the plug-in.
	public Configuration getConfig() {
		// Rereads the file on each call, unlike Bukkit, which loads once and caches it.
		File file = new File(getDataFolder(), "config.yml");
		try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream("/config.yml")) {
			return new Configuration(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	public File getDataFolder() {
		return new File("plugins", name);
	}
}
