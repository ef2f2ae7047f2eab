/*
 * Gives Lua scripts a registerCommand function that adds a new server command at runtime.
 * initialize first pulls the server's CommandMap out of SimplePluginManager through reflection and
 * then registers the Lua function. That function checks its one to four string arguments, builds a
 * Command whose execution is turned into script events, and records the command on
 * ScriptLoader.activeScript. The command runs no Lua itself: it forwards the sender name, label
 * and arguments through ScriptAPI.global.triggerEvent.
 */
package com.github.welnovan.luascripts.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.SimplePluginManager;
import org.ixnefen.luajava.JavaFunction;
import org.ixnefen.luajava.LuaException;
import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;

public class CommandHandler {

	/**
	 * Set only by initialize; it stays null when the plugin manager is not a SimplePluginManager
	 * or the reflective lookup throws.
	 */
	public CommandMap commands;

	public void initialize(final Logger logger, final LuaState L) {
		try {
			// grab a reference to the internal bukkit CommandMap
			if (Bukkit.getPluginManager() instanceof SimplePluginManager) {
				// commandMap is a private field of SimplePluginManager, so it has to be made
				// accessible before it can be read.
				Field f = SimplePluginManager.class.getDeclaredField("commandMap");
				f.setAccessible(true);

				commands = (CommandMap) f.get(Bukkit.getPluginManager());
			}

		} catch (SecurityException e) {
			logger.warning("Please disable the security manager.");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		JavaFunction registerCommand = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {
				int params = L.getTop() - 1;

				// Arguments are name, description, usage and permission in that order, at stack
				// indices 2 to 5; only the name is required.
				if (params < 1 || params > 4) {
					logger.warning("registerCommand() invalid amount of parameters, expected 1-4");
					return 0;
				}

				LuaObject commandObject = getParam(2);
				LuaObject descriptionObject = null;
				LuaObject usageObject = null;
				LuaObject permissionObject = null;

				String commandName = commandObject.getString();
				String description = null;
				String usage = null;
				String permission = null;

				if (!commandObject.isString() || commandObject.isNumber()) {
					logger.warning("registerCommand() expected first parameter as a string");
					return 0;
				}

				// Each optional argument is read only when enough were passed, e.g.
				// registerCommand("heal", "Heals you") gives params 2, so description is set while
				// usage and permission stay null and their setters below are skipped.
				if (params > 1) {
					descriptionObject = getParam(3);

					if (!descriptionObject.isString() || descriptionObject.isNumber()) {
						logger.warning("registerCommand() expected second parameter as a string");
						return 0;
					}

					description = descriptionObject.getString();
				}

				if (params > 2) {
					usageObject = getParam(4);
					if (!usageObject.isString() || usageObject.isNumber()) {
						logger.warning("registerCommand() expected third parameter as a string");
						return 0;
					}

					usage = usageObject.getString();
				}

				if (params > 3) {
					permissionObject = getParam(5);
					if (!permissionObject.isString() || permissionObject.isNumber()) {
						logger.warning("registerCommand() expected fourth parameter as a string");
						return 0;
					}

					permission = permissionObject.getString();
				}

				// A name the command map already knows, including another plugin's command, is
				// refused rather than replaced.
				if (commands.getCommand(commandName) != null) {
					logger.warning("registerCommand() '" + commandName + "' already exists");
					return 0;
				}

				Command cmd = new Command(commandName) {

					@Override
					public boolean execute(CommandSender sender, String commandLabel, String[] args) {

						ArrayList<String> newArgs = new ArrayList<String>();
						for (String arg : args) {
							newArgs.add(arg);
						}
						String senderName = sender.getName();

						// Every invocation raises command with the sender name; a second, narrower
						// event then separates the console (sender name CONSOLE), which gets
						// serverCommand, from everyone else, who get playerCommand.
						ScriptAPI.global.triggerEvent("command", senderName, commandLabel, newArgs);

						if (senderName.equals("CONSOLE")) {

							ScriptAPI.global.triggerEvent("serverCommand", commandLabel, newArgs);

						} else {

							ScriptAPI.global.triggerEvent("playerCommand", senderName, commandLabel, newArgs);

						}

						// Returning true keeps Bukkit from printing a usage message, whatever the
						// scripts did.
						return true;
					}
				};

				if (params > 1) {
					cmd.setDescription(description);
				}
				if (params > 2) {
					cmd.setUsage(usage);
				}
				if (params > 3) {
					cmd.setPermission(permission);
				}

				// The "/" string is passed as the fallback prefix for this registration.
				commands.register("/", cmd);
				// The command is recorded on the script currently marked active, which ties it to
				// that script.
				ScriptLoader.activeScript.commands.add(cmd);

				return 0;
			}
		};

		try {
			registerCommand.register("registerCommand");
		} catch (LuaException e) {
			e.printStackTrace();
		}

	}
}
