/*
 * Holds one loaded script's name, its event handlers and the commands it registered, and calls
 * those handlers on request. triggerEvent walks the handler list in registration order and calls
 * every handler whose name matches, so one script may have several handlers for the same event.
 */
package com.github.welnovan.luascripts.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.ixnefen.luajava.LuaException;
import org.ixnefen.luajava.LuaObject;
import org.ixnefen.luajava.LuaState;

public class LuaScript {

	private final LuaState L;

	public String name;
	public ArrayList<ScriptEvent> events;
	public ArrayList<Command> commands;

	public LuaScript(LuaState L, String name, Logger logger) {
		this.L = L;
		this.name = name;
		this.events = new ArrayList<ScriptEvent>();
		this.commands = new ArrayList<Command>();
	}

	public void triggerEvent(String event, Object... params) {

		Iterator<ScriptEvent> it = events.iterator();
		while (it.hasNext()) {
			ScriptEvent item = it.next();
			String eventType = item.eventType;
			LuaObject eventFunc = item.eventFunc;

			if (eventType.equals(event)) {

				eventFunc.push();

				int paramCount = 0;
				for (Object obj : params) {
					try {
						L.pushObjectValue(obj);
						paramCount += 1;
					} catch (LuaException e) {
						e.printStackTrace();
					}
				}

				// Only values that were pushed are counted, so a failed push shifts later values
				// left instead of leaving a gap; no results are requested. E.g. the command event
				// with sender, label and list calls the function with 3 arguments.
				L.call(paramCount, 0);
			}
		}
	}

}
