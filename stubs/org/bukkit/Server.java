// Stand-in for the Minecraft server, which is not rebuilt here: a console server that
// loads the plug-in from its plugin.yml, enables it and dispatches the commands typed at it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final Logger logger = Logger.getLogger("Server");
	private final CommandMap commandMap = new CommandMap();
	private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
	private JavaPlugin plugin;

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
		Server server = new Server();
		server.start();
		CommandSender console = () -> "CONSOLE";
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (!line.isBlank()) server.dispatchCommand(console, line);
		}
		server.stop();
	}

	public SimplePluginManager getPluginManager() {
		return pluginManager;
	}

	// Creates the main class that plugin.yml names, registers its commands and enables it.
	@SuppressWarnings("unchecked")
	public void start() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.initialize(this, name);
		Map<String, Map<String, String>> commands = (Map<String, Map<String, String>>) description.get("commands");
		for (Map.Entry<String, Map<String, String>> entry : commands.entrySet()) {
			commandMap.register(name, new Command(entry.getKey()) {

				@Override
				public boolean execute(CommandSender sender, String commandLabel, String[] args) {
					// The usage text is logged unchanged, whereas a Bukkit plugin command sends it
					// to the sender with <command> replaced. This also runs without checking the
					// command's permission.
					if (!plugin.onCommand(sender, this, commandLabel, args)) {
						logger.info("Usage: " + entry.getValue().get("usage"));
					}
					return true;
				}
			});
		}
		plugin.onEnable();
		logger.info("Enabled " + name + "; type a command, or stop");
	}

	public void stop() {
		plugin.onDisable();
	}

	// Runs a typed command line; false when no command has its name.
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		Command command = commandMap.getCommand(words[0]);
		if (command == null) {
			logger.info("Unknown command: " + words[0]);
			return false;
		}
		try {
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Error running " + commandLine, e);
		}
		return true;
	}
}
