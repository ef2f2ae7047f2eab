/*
 * Immutable pairing of an event name with the Lua function that registerEvent recorded for it.
 */
package com.github.welnovan.luascripts.api;

import org.ixnefen.luajava.LuaObject;

public class ScriptEvent {

	public final String eventType;
	public final LuaObject eventFunc;

	public ScriptEvent(String eventType, LuaObject eventFunc) {
		this.eventType = eventType;
		this.eventFunc = eventFunc;
	}
}
