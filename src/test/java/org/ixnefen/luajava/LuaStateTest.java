/*
 * The tests register a Lua global echo as a JavaFunction on a state the factory made and indexed,
 * run chunks with LdoString, and record in seen what each call received. They check the argument
 * slots, that results return to Lua and that the stack empties afterwards, that nested
 * Java-to-Lua-to-Java calls keep separate slots, and that a closed state frees its factory index.
 * tearDown closes the state, which also frees that index for the next test.
 */
package org.ixnefen.luajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LuaStateTest
{
	private LuaState L;
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void setUp() throws LuaException
	{
		L = LuaStateFactory.newLuaState();
		LuaStateFactory.insertLuaState(L);
		// echo(...) notes its argument count and first argument, and returns that argument
		new JavaFunction(L)
		{
			@Override
			public int execute() throws LuaException
			{
				// getTop counts slot 1, the function itself, so subtracting 1 gives the argument
				// count: echo('a', 2, 3) fills 4 slots and records "3 a".
				seen.add((L.getTop() - 1) + " " + getParam(2).getString());
				getParam(2).push();
				return 1;
			}
		}.register("echo");
	}

	@After
	public void tearDown()
	{
		L.close();
	}

	@Test
	public void javaFunctionsSeeTheirArgumentsFromSlotTwoAndReturnTheirResults()
	{
		assertEquals(0, L.LdoString("x = echo('a', 2, 3) y = echo('b')"));
		assertEquals(0, L.LdoString("if x ~= 'a' or y ~= 'b' then error('results lost') end"));
		assertEquals(Arrays.asList("3 a", "1 b"), seen);
		// callJava clears each call's slots when it returns, so nothing is left on the stack.
		assertEquals(0, L.getTop());
	}

	@Test
	public void doStringAnswersNonZeroForABadChunkAndLibrariesComeWithOpenLibs()
	{
		assertNotEquals(0, L.LdoString("x = = 1"));
		assertNotEquals(0, L.LdoString("error('boom')"));
		// Before openLibs the global string is nil, so indexing it is a run-time error and
		// LdoString returns 1.
		assertNotEquals(0, L.LdoString("x = string.upper('a')"));
		L.openLibs();
		assertEquals(0, L.LdoString("x = string.upper(table.concat({'a'}))"));
	}

	@Test
	public void nestedCallsKeepTheirOwnSlots() throws LuaException
	{
		// outer(s, f) calls the Lua function f with s .. '!', then reads its own arguments again
		new JavaFunction(L)
		{
			@Override
			public int execute() throws LuaException
			{
				getParam(3).push();
				L.pushObjectValue(getParam(2).getString() + "!");
				L.call(1, 0);
				// call(1, 0) pops the function and its argument, leaving self plus the 2
				// arguments, so the count is 2. Inner calls finish first, so "1 a!!" comes from
				// echo before either outer line.
				seen.add("outer " + (L.getTop() - 1) + " " + getParam(2).getString());
				return 0;
			}
		}.register("outer");
		assertEquals(0, L.LdoString("outer('a', function(s) outer(s, function(t) echo(t) end) end)"));
		assertEquals(Arrays.asList("1 a!!", "outer 2 a!", "outer 2 a"), seen);
	}

	@Test
	public void aClosedStateFreesItsIndexForTheNextOne()
	{
		int index = LuaStateFactory.insertLuaState(L);
		// Inserting a state that is already kept returns its existing index.
		assertEquals(index, LuaStateFactory.insertLuaState(L));
		L.close();
		L = LuaStateFactory.newLuaState();
		// close sets that slot to null, and the next new state takes it.
		assertEquals(index, LuaStateFactory.insertLuaState(L));
		assertSame(L, LuaStateFactory.getExistingState(index));
	}
}
