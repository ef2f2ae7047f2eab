/*
 * Central dispatch point: the most recently constructed ScriptAPI becomes the static global that
 * listeners, commands and Lua functions call. Its triggerEvent runs an event across every script
 * in the list it was given, holding the lock on the shared Lua state.
 */
package com.github.welnovan.luascripts.api;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;

public class ScriptAPI {

	public static ScriptAPI global;

	public LuaState L;
	public Logger logger;

	/**
	 * The list is stored as passed in, so scripts its owner adds later are seen by later
	 * dispatches.
	 */
	private ArrayList<LuaScript> scripts;
	private ScriptEvents scriptEvents;

	public ScriptAPI(LuaState L, Logger logger, ArrayList<LuaScript> scripts) {
		ScriptAPI.global = this;
		this.L = L;
		this.logger = logger;
		this.scripts = scripts;
	}

	public void initialize() {
		scriptEvents = new ScriptEvents(L, logger);
		scriptEvents.initialize();
	}

	public LuaObject[] triggerEvent(String event, Object... params) {

		synchronized (L) { // one thread at a time: chat and pre-login events come from other threads
			for (LuaScript script : scripts) {
				script.triggerEvent(event, params);
			}
		}

		return null;
	}

}
