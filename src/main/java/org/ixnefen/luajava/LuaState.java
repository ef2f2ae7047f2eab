package org.ixnefen.luajava;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

/**
 * A Lua state with the stack of the Lua C API; LuaJ runs the Lua.
 * While a JavaFunction runs, its slots start at the function itself.
 */
public class LuaState
{
	private final Globals globals = new Globals();
	/**
	 * One stack shared by all nested JavaFunction calls; each call owns the slots from its base
	 * upward.
	 */
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	// stack index of slot 1: the running JavaFunction's own, 0 outside one
	private int base = 0;

	LuaState()
	{
		LoadState.install(globals);
		LuaC.install(globals);
	}

	// Opens Lua's standard libraries.
	public void openLibs()
	{
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
	}

	// Runs a chunk of Lua: 0 when it ran, 1 on a syntax or run-time error.
	public int LdoString(String str)
	{
		try
		{
			// A syntax error throws LuaError from load(), so it is caught here as well as run-time
			// errors.
			globals.load(str).call();
			return 0;
		}
		catch (LuaError e)
		{
			return 1;
		}
	}

	public int getTop()
	{
		// Inside a JavaFunction the count includes the function in slot 1, so echo('a', 2, 3) sees
		// 4.
		return stack.size() - base;
	}

	// Pushes a Java object whose public methods Lua calls as obj:method(...).
	public void pushJavaObject(Object obj)
	{
		push(CoerceJavaToLua.coerce(obj));
	}

	// Pushes null as nil, a LuaObject as its value, strings, numbers and booleans as Lua values.
	public void pushObjectValue(Object obj) throws LuaException
	{
		if (obj instanceof LuaObject)
			((LuaObject) obj).push();
		else
			pushJavaObject(obj);
	}

	// Calls the function under the nargs arguments on top, popping them, and pushes nresults results.
	public void call(int nargs, int nresults)
	{
		// For example, with 5 values and nargs 2, the function is at index 2 and its arguments are
		// at 3 and 4.
		int func = stack.size() - nargs - 1;
		LuaValue function = stack.get(func);
		LuaValue[] args = stack.subList(func + 1, stack.size()).toArray(new LuaValue[nargs]);
		// Function and arguments are popped before invoking, so the results land where the
		// function was.
		stack.subList(func, stack.size()).clear();
		Varargs results = function.invoke(args);
		// Results past those the function returned are pushed as nil.
		for (int i = 1; i <= nresults; i++)
			push(results.arg(i));
	}

	public void close()
	{
		LuaStateFactory.removeLuaState(this);
		stack.clear();
	}

	void push(LuaValue value)
	{
		stack.add(value);
	}

	LuaObject getLuaObject(int idx)
	{
		// Slot idx maps to stack index base + idx - 1; an index outside the list throws
		// IndexOutOfBoundsException.
		return new LuaObject(this, stack.get(base + idx - 1));
	}

	void setGlobal(String name, LuaValue value)
	{
		globals.set(name, value);
	}

	// Runs a JavaFunction in slots of its own: the function at 1, its arguments from 2.
	Varargs callJava(JavaFunction function, LuaValue self, Varargs args)
	{
		int oldBase = base;
		// The new base sits above the caller's slots; oldBase is restored in finally, so calls
		// nest.
		base = stack.size();
		push(self);
		for (int i = 1; i <= args.narg(); i++)
			push(args.arg(i));
		try
		{
			int n = function.execute();
			return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
		}
		catch (LuaException e)
		{
			// Lua only catches LuaError, so the failure surfaces as a Lua error, and LdoString
			// answers 1.
			throw new LuaError(e.getMessage());
		}
		finally
		{
			// On return or throw, every slot this call pushed is dropped, leaving the caller's
			// stack as it was.
			stack.subList(base, stack.size()).clear();
			base = oldBase;
		}
	}
}
