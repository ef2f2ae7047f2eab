package org.ixnefen.luajava;

import org.luaj.vm2.LuaValue;

/**
 * A Lua value held on the Java side.
 */
public class LuaObject
{
	private final LuaState L;
	/**
	 * Holds the value rather than its slot, so it stays readable after callJava clears the slots.
	 */
	private final LuaValue value;

	LuaObject(LuaState L, LuaValue value)
	{
		this.L = L;
		this.value = value;
	}

	// True for strings and numbers, as lua_isstring.
	public boolean isString()
	{
		return value.isstring();
	}

	// True for numbers and numeric strings, as lua_isnumber.
	public boolean isNumber()
	{
		return value.isnumber();
	}

	public boolean isFunction()
	{
		return value.isfunction();
	}

	public String getString()
	{
		return value.tojstring();
	}

	/**
	 * Goes on top of L's stack, whichever JavaFunction is running.
	 */
	public void push()
	{
		L.push(value);
	}
}
