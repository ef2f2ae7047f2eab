package org.ixnefen.luajava;

import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * A Java function that Lua calls. While execute() runs, slot 1 holds the
 * function itself and the arguments start at slot 2.
 */
public abstract class JavaFunction
{
	protected LuaState L;

	/**
	 * The Lua-side function that register() installs; every Lua call to it goes through
	 * L.callJava, which sets up execute()'s slots.
	 */
	private final VarArgFunction function = new VarArgFunction()
	{
		@Override
		public Varargs invoke(Varargs args)
		{
			return L.callJava(JavaFunction.this, this, args);
		}
	};

	public JavaFunction(LuaState L)
	{
		this.L = L;
	}

	// Returns how many results it pushed.
	public abstract int execute() throws LuaException;

	public LuaObject getParam(int idx)
	{
		return L.getLuaObject(idx);
	}

	// Makes the function a Lua global of that name.
	public void register(String name) throws LuaException
	{
		L.setGlobal(name, function);
	}
}
