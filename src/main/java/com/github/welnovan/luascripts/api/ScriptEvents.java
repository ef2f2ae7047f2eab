/*
 * Registers two Lua functions on the shared state. registerEvent attaches a handler to the script
 * currently marked active in ScriptLoader. triggerEvent lets Lua raise any named event, custom
 * ones included, for all loaded scripts through ScriptAPI.global.
 */
package com.github.welnovan.luascripts.api;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.ixnefen.luajava.JavaFunction;
import org.ixnefen.luajava.LuaException;
import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;

public class ScriptEvents {

	LuaState L;
	Logger logger;

	public ScriptEvents(LuaState L, Logger logger) {
		this.L = L;
		this.logger = logger;
	}

	public void initialize() {

		JavaFunction registerEvent = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {
				// Handlers can only be attached while some script is marked active; otherwise the
				// call is refused with a warning.
				if (ScriptLoader.activeScript == null) {
					logger.warning("activeScript is null, ScriptLoader error perhaps?");
					return 0;
				}

				int params = L.getTop() - 1;

				if (params != 2) {
					logger.warning("registerEvent() invalid amount of parameters, expected 2");
					return 0;
				}

				LuaObject eventType = getParam(2);
				LuaObject eventFunc = getParam(3);

				if (!eventType.isString() || eventType.isNumber()) {
					logger.warning("registerEvent() expected first parameter as a string");
					return 0;
				}

				if (!eventFunc.isFunction()) {
					logger.warning("registerEvent() expected second paremeter as a function");
					return 0;
				}

				ScriptLoader.activeScript.events.add(new ScriptEvent(eventType.getString(), eventFunc));

				return 0;
			}

		};

		JavaFunction triggerEvent = new JavaFunction(L) {

			@Override
			public int execute() throws LuaException {

				int params = L.getTop() - 1;

				if (params < 1) {
					logger.warning("triggerEvent() requires at least one parameter");
					return 0;
				}

				LuaObject eventType = getParam(2);

				if (!eventType.isString() || eventType.isNumber()) {
					logger.warning("triggerEvent() expected first parameter as a string");
					return 0;
				}

				ArrayList<LuaObject> luaParams = new ArrayList<LuaObject>();

				// Everything after the name is forwarded as LuaObjects, e.g.
				// triggerEvent("myEvent", 1, "x") has a top of 4, so indices 3 and 4 are collected
				// and handlers receive two arguments.
				for (int p = 3; p <= L.getTop(); ++p) {
					luaParams.add(getParam(p));
				}

				// Java monitors are reentrant, so when a Lua handler raises an event from a thread
				// that already holds the ScriptAPI lock, the nested dispatch proceeds without
				// waiting.
				ScriptAPI.global.triggerEvent(eventType.getString(), luaParams.toArray());

				return 0;
			}

		};

		try {
			registerEvent.register("registerEvent");

			triggerEvent.register("triggerEvent");
		} catch (LuaException e) {
			e.printStackTrace();
		}

	}
}
