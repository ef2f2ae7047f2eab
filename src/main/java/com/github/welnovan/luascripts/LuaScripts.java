/*
 * Plugin entry point that creates one shared Lua state and gives scripts getServer, log and warn,
 * along with the command and event functions. It loads scripts when the plugin is enabled and on
 * the loadscript and unloadscript commands. onEnable builds things in a fixed order: the Lua
 * state, the Bukkit listener, the core functions, the CommandHandler's registerCommand function,
 * and then the ScriptLoader, which receives that CommandHandler. Loading and unloading hold the
 * lock on the Lua state, the same object ScriptAPI.triggerEvent locks, so script loading and event
 * dispatch take turns.
 */
package com.github.welnovan.luascripts;

import com.github.welnovan.luascripts.api.CommandHandler;
import com.github.welnovan.luascripts.api.EventListener;
import com.github.welnovan.luascripts.api.ScriptAPI;
import com.github.welnovan.luascripts.api.ScriptLoader;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.plugin.java.JavaPlugin;
import org.ixnefen.luajava.JavaFunction;
import org.ixnefen.luajava.LuaException;
import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;
import org.ixnefen.luajava.LuaStateFactory;

public class LuaScripts extends JavaPlugin {

	/**
	 * The single Lua state shared by every script and every registered Java function; it is also
	 * the object locked around script work.
	 */
	private LuaState L;

	private CommandHandler commandHandler;
	private ScriptLoader scriptLoader;

	@Override
	public void onEnable() {
		Configuration config = getConfig();
		boolean loadScriptsOnStartup = config.getBoolean("load-scripts-on-startup");

		L = LuaStateFactory.newLuaState();
		LuaStateFactory.insertLuaState(L);

		// initialise event system
		getServer().getPluginManager().registerEvents(new EventListener(), this);

		// register the core Lua functions
		loadCoreFunctions();

		// initialise the command handler
		commandHandler = new CommandHandler();
		commandHandler.initialize(getLogger(), L);

		// initialise the script loader
		scriptLoader = new ScriptLoader(getLogger(), commandHandler);

		synchronized (L) { // events may already come in from other threads
			// When load-scripts-on-startup is false, only the names listed under startup-scripts
			// are loaded one by one; when it is true, the whole data folder is handed to
			// loadScripts instead.
			if (!loadScriptsOnStartup) {
				// load the scripts that are configured as startup ones.
				List<String> scripts = config.getStringList("startup-scripts");
				for (String script : scripts) {
					scriptLoader.loadScript(script);
				}
			} else {
				scriptLoader.loadScripts(getDataFolder());
			}
		}

	}

	@Override
	public void onDisable() {
		// Scripts get the scriptExit event while the state is still open, because their handlers
		// are Lua functions that run inside L; the state is closed only after that, and the global
		// API is cleared last.
		ScriptAPI.global.triggerEvent("scriptExit");
		L.close();
		ScriptAPI.global = null;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (label.equals("loadscript")) {

			// Returning false lets Bukkit print the command's usage text.
			if (args.length == 0) return false;

			// The arguments are joined back with single spaces so a path containing spaces
			// survives Bukkit's splitting, e.g. args {"my", "script.lua"} become "my script.lua".
			StringBuilder builder = new StringBuilder(64);
			for (int arg = 0; arg < args.length; ++arg) {
				builder.append(args[arg]);
				if (arg < args.length - 1) builder.append(" ");
			}

			String scriptPath = builder.toString();
			synchronized (L) {
				scriptLoader.loadScript(scriptPath);
			}
			return true;

		} else if (label.equals("unloadscript")) {

			if (args.length == 0) return false;

			// Unlike loadscript, only the first argument is used, so any further words are
			// ignored.
			String scriptPath = args[0];
			synchronized (L) {
				scriptLoader.unloadScript(scriptPath);
			}

			return true;
		}
		return false;
	}


	private void loadCoreFunctions() {
		JavaFunction getServer = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {
				// The stack holds one slot beyond the arguments, which start at index 2, so a call
				// with no arguments has a top of exactly 1.
				if (L.getTop() > 1) {
					getLogger().warning("getServer() expected no parameters");
					return 0;
				}

				// The Bukkit server is pushed as a Java object, and returning 1 tells Lua that one
				// result is on the stack.
				L.pushJavaObject(getServer());
				return 1;
			}
		};
		JavaFunction log = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {
				int params = L.getTop() - 1;

				if (params != 1) {
					getLogger().warning("log() invalid amount of parameters, expected 1");
					return 0;
				}

				LuaObject text = getParam(2);
				// A Lua number also answers true to isString, so isNumber is checked as well to
				// accept only real strings.
				if (!text.isString() || text.isNumber()) {
					getLogger().warning("log() expected first parameter as a string");
					return 0;
				}

				getLogger().info(text.getString());
				return 0;
			}
		};
		JavaFunction warn = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {
				int params = L.getTop() - 1;

				if (params != 1) {
					getLogger().warning("warning() invalid amount of parameters, expected 1");
					return 0;
				}

				LuaObject text = getParam(2);
				if (!text.isString() || text.isNumber()) {
					getLogger().warning("warning() expected first parameter as a string");
					return 0;
				}

				getLogger().warning(text.getString());
				return 0;
			}
		};

		// The three functions become Lua globals under these names; if one registration throws,
		// the trace is printed and the rest of this block is skipped.
		try {
			getServer.register("getServer");
			log.register("log");
			warn.register("warn");
		} catch (LuaException e) {
			e.printStackTrace();
		}
	}
}
