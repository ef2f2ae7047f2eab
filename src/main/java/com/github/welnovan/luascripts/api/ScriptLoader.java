/*
 * Runs Lua script files in one shared Lua state, keeps the list of loaded scripts, and unloads
 * them. loadScripts runs every .lua file in a folder, and Lua code can call loadScript to run
 * another file partway through its own run. Both paths set the static activeScript to the new
 * script while its code runs. The loadingAll flag holds back each script's own scriptInit during a
 * folder load so that a single scriptInit fires after the whole folder is done. Scripts whose Lua
 * fails are removed along with their commands.
 */
package com.github.welnovan.luascripts.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.ixnefen.luajava.JavaFunction;
import org.ixnefen.luajava.LuaException;
import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;
import org.ixnefen.luajava.LuaStateFactory;

public class ScriptLoader {
	private final Logger logger;
	/**
	 * Every script and the API run in this one state, taken from LuaStateFactory slot 0.
	 */
	private LuaState L;
	private ScriptAPI api;
	
	/**
	 * Holds the script whose code is running. A nested load sets it back to the calling script
	 * when done, and it is null once a folder load finishes.
	 */
	public static LuaScript activeScript = null;
	
	private ArrayList<LuaScript> scripts;
	private boolean loadingAll = false; // loadScripts fires scriptInit in all scripts once they are loaded
	
	private final CommandHandler commandHandler;
	
	public ScriptLoader(Logger logger, CommandHandler handler) {
		this.logger = logger;
		this.commandHandler = handler;
		this.L = LuaStateFactory.getExistingState(0);
		L.openLibs();
		
		// Initialize the API
		scripts = new ArrayList<LuaScript>();
		api = new ScriptAPI(L, logger, scripts);
		api.initialize();
		
		// Lua function: loadScript(scriptName)
		JavaFunction loadScript = new JavaFunction(L) {
			public int execute() throws LuaException {
				int params = L.getTop() - 1; // the first stack slot is not a parameter
				if(params != 1) {
					logger.warning("loadScript() invalid amount of parameters, expected 1");
					return 0;
				}
				LuaObject scriptName = getParam(2); // first parameter
				// Lua reports numbers as strings too, so numbers are rejected explicitly;
				// loadScript(5) is refused while loadScript("b.lua") goes ahead.
				if(!scriptName.isString() || scriptName.isNumber()) {
					logger.warning("loadScript() expected first parameter as a string");
					return 0;
				}
				loadScript(scriptName.getString());
				// Returns 0 because no values are pushed back to Lua.
				return 0;
			}
		};
		try {
			loadScript.register("loadScript");
		} catch (LuaException e) {
			e.printStackTrace();
		}
	}
	
	public void loadScripts(File dir) { // Loads all scripts in the folder
		if(!dir.exists()) {
			logger.info("lua-scripts directory not present");
			return;
		}
		File[] scriptFiles = dir.listFiles(new FilenameFilter() { // Filter only *.lua files
			public boolean accept(File dir, String filename)
		    {
		        return filename.endsWith(".lua");
		    }
		});
		int loaded = 0;
		loadingAll = true;
		for(File scriptFile : scriptFiles) {
			boolean isLoaded = false;
			// Matches on the bare file name. If a.lua called loadScript("b.lua") earlier in this
			// loop, b.lua is skipped here.
			for(LuaScript script : scripts) { // Skip scripts that another one loaded with loadScript()
				if(script.name.equals(scriptFile.getName())) isLoaded = true;
			}
			if(isLoaded) continue;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(scriptFile));
				StringBuilder builder = new StringBuilder();
				String line;
				try {
					while((line = reader.readLine()) != null) {
						builder.append(line + "\n");
					}
					// The script joins the list before its code runs, so a nested loadScript of
					// the same file during the run sees it as already loaded.
					activeScript = new LuaScript(L, scriptFile.getName(), logger);
					scripts.add(activeScript);
					// A nonzero status means the chunk failed to compile or raised an error while
					// running.
					int status = L.LdoString(builder.toString());
					reader.close();
					builder.delete(0, builder.length());
					if(status != 0) { // the script failed: drop it
						dropScript(activeScript);
						continue;
					}
					loaded++;
				} catch (IOException e) {
					logger.info("Error loading script: " + scriptFile.getName());
				}
			} catch (FileNotFoundException e) {
				logger.info("Error loading script: " + scriptFile.getName());
			}
		}
		loadingAll = false;
		activeScript = null;
		// Fires scriptInit once after the whole folder is done, covering the scripts whose own
		// trigger was held back while loadingAll was true.
		api.triggerEvent("scriptInit");
		logger.info(loaded + " scripts loaded.");
	}
	
	public void loadScript(String scriptName) { // Loads a single script
		// The path is relative to the process working directory.
		File scriptFile = new File("plugins/lua-scripts/" + scriptName);
		if(!scriptFile.exists()) {
			logger.warning("attempted to load non-existent file: " + scriptFile.getName());
			return;
		}
		if(!scriptFile.getName().endsWith(".lua")) {
			logger.warning("attempted to load non-lua file: " + scriptFile.getName());
			return;
		}
		for(LuaScript script : scripts) { // Check if the script is already loaded
			if(script.name.equals(scriptFile.getName()))  {
				logger.warning(scriptFile.getName() + " is already loaded.");
				return;
			}
		}
		// Saved so a nested load can restore it: when a.lua loads b.lua, activeScript goes a, then
		// b, then back to a.
		LuaScript parent = activeScript; // the script whose loadScript() called this, if any
		try {
			BufferedReader reader = new BufferedReader(new FileReader(scriptFile));
			StringBuilder builder = new StringBuilder();
			String line;
			try {
				while((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				activeScript = new LuaScript(L, scriptFile.getName(), logger);
				scripts.add(activeScript);
				int status = L.LdoString(builder.toString());
				reader.close();
				builder.delete(0, builder.length());
				if(status != 0) { // the script failed: drop it
					dropScript(activeScript);
					activeScript = parent;
					return;
				}
			} catch (IOException e) {
				logger.info("Error loading script: " + scriptFile.getName());
				return;
			}
		} catch (FileNotFoundException e) {
			logger.info("Error loading script: " + scriptFile.getName());
			return;
		}
		// During a folder load, the single trigger in loadScripts stands in for this one.
		if(!loadingAll) activeScript.triggerEvent("scriptInit");
		activeScript = parent;
		logger.info("Loaded script: " + scriptFile.getName());
	}	
	
	public void unloadScript(String scriptName) { // Unloads a single script
		LuaScript scriptobj = null;
		boolean exists = false;
		for(LuaScript script : scripts) { // Find the script
			if(script.name.equals(scriptName)) {
				exists = true;
				scriptobj = script;
			}
		}
		if(!exists) {
			logger.warning("script does not exist: " + scriptName);
			return;
		}
		// Commands are removed before scriptExit runs; the script leaves the list only after
		// scriptExit.
		for(Command cmd : scriptobj.commands) { // Unregister commands
			cmd.unregister(commandHandler.commands);
		}
		scriptobj.triggerEvent("scriptExit");
		scripts.remove(scriptobj);
		logger.info("Unloaded script: " + scriptName);
	}
	
	/**
	 * Unlike unloadScript, this does not trigger scriptExit.
	 */
	private void dropScript(LuaScript script) { // Reports a script whose Lua failed and unregisters it
		logger.info("Error loading script: " + script.name);
		for(Command cmd : script.commands) {
			cmd.unregister(commandHandler.commands);
		}
		scripts.remove(script);
	}
}
