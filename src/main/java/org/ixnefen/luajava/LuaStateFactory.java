package org.ixnefen.luajava;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates Lua states and keeps them by index.
 */
public final class LuaStateFactory
{
	private static final List<LuaState> states = new ArrayList<LuaState>();

	private LuaStateFactory()
	{
	}

	public static LuaState newLuaState()
	{
		return new LuaState();
	}

	// Returns the state's index; a new state takes the first slot that a closed one freed.
	public static int insertLuaState(LuaState L)
	{
		// Inserting the same state twice gives back its first index.
		int idx = states.indexOf(L);
		if (idx >= 0)
			return idx;
		idx = states.indexOf(null);
		if (idx < 0)
		{
			states.add(L);
			return states.size() - 1;
		}
		states.set(idx, L);
		return idx;
	}

	public static LuaState getExistingState(int index)
	{
		// Gives null for a closed state's index; an index never handed out throws.
		return states.get(index);
	}

	static void removeLuaState(LuaState L)
	{
		int idx = states.indexOf(L);
		// Nulled rather than removed, so the other states keep their indices.
		if (idx >= 0)
			states.set(idx, null);
	}
}
