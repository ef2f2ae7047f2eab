/*
 * Each test writes Lua scripts into plugins/lua-scripts, which setUp empties first, then starts
 * the Server from the stubs folder, which builds the plug-in from plugin.yml and calls its
 * onEnable. The test then drives the plug-in with typed command lines and fired events, and checks
 * the lines that a handler on the root logger records as "LEVEL message". tearDown stops the
 * server, so onDisable runs after every test that leaves server set, and removes the handler so
 * records are not gathered across tests.
 */
package com.github.welnovan.luascripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.ixnefen.luajava.LuaStateFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.github.welnovan.luascripts.api.EventListener;

/**
 * What the plug-in does, run through the server stand-in as plugin.yml joins them,
 * on scripts written to plugins/lua-scripts.
 */
public class LuaScriptsTest {

	/**
	 * CommandSender has the single method getName, so this lambda is a sender named CONSOLE, the
	 * name the command events pass on to Lua.
	 */
	private static final CommandSender CONSOLE = () -> "CONSOLE";

	private final File scripts = new File("plugins/lua-scripts");
	/**
	 * The list is synchronized because in the async chat test the command thread publishes records
	 * while the test thread polls the list.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final Handler handler = new Handler() {

		@Override
		public void publish(LogRecord record) {
			// Only the raw message is kept, so an entry reads like "INFO ran a" and message
			// parameters are not filled in.
			log.add(record.getLevel() + " " + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private Server server;

	@Before
	public void setUp() throws IOException {
		if (scripts.exists()) {
			// Reverse order visits the deepest paths first, so files such as lib/b.lua are deleted
			// before their folder. This matters because a config.yml or script left by another
			// test would change what starts.
			Files.walk(scripts.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		scripts.mkdirs();
		// The handler goes on the root logger so that it sees the records of the plug-in and the
		// Server, which log under their own names.
		Logger.getLogger("").addHandler(handler);
	}

	@After
	public void tearDown() {
		// Tests that stop the server themselves set it to null so that onDisable does not run
		// twice.
		if (server != null) server.stop();
		Logger.getLogger("").removeHandler(handler);
	}

	private void script(String name, String lua) throws IOException {
		File file = new File(scripts, name);
		// This lets names such as lib/b.lua create their subfolder.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), lua);
	}

	// a script that logs "init <name>" on its scriptInit
	private void initScript(String name) throws IOException {
		script(name, "registerEvent('scriptInit', function() log('init " + name + "') end)");
	}

	private void start() throws ReflectiveOperationException {
		server = new Server();
		server.start();
	}

	private void type(String line) {
		server.dispatchCommand(CONSOLE, line);
	}

	private void assertLogged(String... lines) {
		for (String line : lines) {
			// Only presence is checked, not order or count; tests that need those compare with
			// assertEquals or Collections.frequency.
			assertTrue(line + " in " + log, log.contains(line));
		}
	}

	@Test
	public void startRunsEveryScriptThenFiresScriptInit() throws Exception {
		script("a.lua", "log('ran a')");
		initScript("b.lua");
		script("notes.txt", "log('not lua')");
		// bad.lua registers a scriptInit handler and then raises an error, so that handler must
		// never fire, and "2 scripts loaded." counts only a.lua and b.lua.
		script("bad.lua", "registerEvent('scriptInit', function() log('init bad.lua') end) error('boom')");
		start();
		assertLogged("INFO ran a", "INFO init b.lua", "INFO 2 scripts loaded.", "INFO Error loading script: bad.lua");
		assertFalse(log.contains("INFO not lua"));
		assertFalse(log.contains("INFO init bad.lua"));
	}

	@Test
	public void startWithoutLoadScriptsOnStartupLoadsOnlyTheStartupScripts() throws Exception {
		// With load-scripts-on-startup false, only the files named in startup-scripts run, so
		// a.lua is never initialised.
		script("config.yml", "load-scripts-on-startup: false\nstartup-scripts: [b.lua]\n");
		initScript("a.lua");
		initScript("b.lua");
		start();
		assertLogged("INFO init b.lua", "INFO Loaded script: b.lua");
		assertFalse(log.contains("INFO init a.lua"));
	}

	@Test
	public void loadscriptJoinsThePathRunsTheScriptAndFiresItsScriptInit() throws Exception {
		start();
		initScript("my script.lua");
		// dispatchCommand splits on whitespace, so the plug-in receives "my" and "script.lua" and
		// must join them again with a space to find the file.
		type("loadscript my script.lua");
		assertLogged("INFO init my script.lua", "INFO Loaded script: my script.lua");
	}

	@Test
	public void loadscriptWarnsOnMissingNonLuaOrLoadedScriptsAndShowsUsageWithoutPath() throws Exception {
		initScript("a.lua");
		script("notes.txt", "");
		start();
		type("loadscript gone.lua");
		type("loadscript notes.txt");
		type("loadscript a.lua");
		// With no path the plug-in's onCommand returns false, so the Server logs the usage text
		// from plugin.yml.
		type("loadscript");
		assertLogged("WARNING attempted to load non-existent file: gone.lua",
				"WARNING attempted to load non-lua file: notes.txt",
				"WARNING a.lua is already loaded.",
				"INFO Usage: /loadscript <path>");
	}

	@Test
	public void loadscriptReportsUnreadableAndFailingScriptsAndKeepsNeither() throws Exception {
		start();
		// A directory named dir.lua passes the extension check but cannot be read as a script, so
		// it reports a load error.
		new File(scripts, "dir.lua").mkdir();
		script("bad.lua", "registerCommand('oops') x =");
		script("half.lua", "registerCommand('oops') error('boom')");
		// The log is cleared so that assertEquals sees exactly the three error lines and nothing
		// from start-up.
		log.clear();
		type("loadscript dir.lua");
		type("loadscript bad.lua");
		type("loadscript half.lua");
		assertEquals(Arrays.asList("INFO Error loading script: dir.lua", "INFO Error loading script: bad.lua",
				"INFO Error loading script: half.lua"), log);
		// half.lua registered oops before its error, and bad.lua failed on a syntax error before
		// running at all; false means oops was never kept.
		assertFalse(server.dispatchCommand(CONSOLE, "oops"));
		script("half.lua", "registerCommand('oops')");
		// A failed load does not count as loaded, so the same name loads once its content is
		// fixed.
		type("loadscript half.lua");
		assertLogged("INFO Loaded script: half.lua");
	}

	@Test
	public void unloadscriptUnregistersCommandsFiresScriptExitAndDropsTheScript() throws Exception {
		script("a.lua", "registerCommand('hi') registerEvent('scriptExit', function() log('exit a') end)");
		start();
		type("unloadscript a.lua");
		assertLogged("INFO exit a", "INFO Unloaded script: a.lua");
		// After unloading, hi is gone from the command map, so dispatchCommand answers false.
		assertFalse(server.dispatchCommand(CONSOLE, "hi"));
		type("unloadscript a.lua");
		type("unloadscript");
		assertLogged("WARNING script does not exist: a.lua", "INFO Usage: /unloadscript <name>");
		// Loading the script again registers hi anew.
		type("loadscript a.lua");
		assertTrue(server.dispatchCommand(CONSOLE, "hi"));
	}

	@Test
	public void logAndWarnWriteToThePluginLogAndGetServerGivesTheServer() throws Exception {
		script("a.lua", "log('hello') warn('careful') log(tostring(getServer():getPluginManager()))");
		start();
		// tostring on the coerced Java object gives its toString, so the line must equal the
		// plug-in manager's own string.
		assertLogged("INFO hello", "WARNING careful", "INFO " + server.getPluginManager());
	}

	@Test
	public void logWarnAndGetServerWarnOnWrongArguments() throws Exception {
		// The test expects log(5), log({}) and warn('5') all to warn that the first parameter is
		// not a string, so numbers and numeric strings are both refused. That makes the log
		// warning appear exactly twice.
		script("a.lua", "log() log(5) log({}) warn('a', 'b') warn('5') local s = getServer(1)");
		start();
		assertLogged("WARNING log() invalid amount of parameters, expected 1",
				"WARNING warning() invalid amount of parameters, expected 1",
				"WARNING warning() expected first parameter as a string",
				"WARNING getServer() expected no parameters");
		assertEquals(2, Collections.frequency(log, "WARNING log() expected first parameter as a string"));
	}

	@Test
	public void triggerEventReachesTheHandlersOfEveryScriptWithItsArguments() throws Exception {
		script("a.lua", "registerEvent('ping', function(s, n) log('a got ' .. s .. n) end)");
		// b.lua triggers ping from its scriptInit; a.lua's handler gets both arguments ('x' and 3
		// give "x3"), while b.lua's handler takes only the first.
		script("b.lua", "registerEvent('ping', function(s) log('b got ' .. s) end)"
				+ " registerEvent('scriptInit', function() triggerEvent('ping', 'x', 3) end)");
		start();
		assertLogged("INFO a got x3", "INFO b got x");
	}

	@Test
	public void registerEventAndTriggerEventWarnOnWrongArguments() throws Exception {
		script("a.lua", "registerEvent('x') registerEvent('x', 5) registerEvent(5, print) triggerEvent() triggerEvent(5)");
		start();
		assertLogged("WARNING registerEvent() invalid amount of parameters, expected 2",
				"WARNING registerEvent() expected second paremeter as a function",
				"WARNING registerEvent() expected first parameter as a string",
				"WARNING triggerEvent() requires at least one parameter",
				"WARNING triggerEvent() expected first parameter as a string");
	}

	@Test
	public void registeredCommandFiresCommandThenServerOrPlayerCommand() throws Exception {
		script("a.lua", "registerCommand('greet', 'Greets', '/greet <name>', 'greet.use')"
				+ " registerEvent('command', function(sender, label, args) log('command ' .. sender .. ' ' .. label .. ' ' .. args:get(0)) end)"
				+ " registerEvent('serverCommand', function(label, args) log('server ' .. label .. ' ' .. args:size()) end)"
				+ " registerEvent('playerCommand', function(sender, label) log('player ' .. sender .. ' ' .. label) end)");
		start();
		log.clear();
		type("greet bob");
		server.dispatchCommand(() -> "Steve", "greet alice");
		// The expected order shows the command event firing before serverCommand for CONSOLE and
		// before playerCommand for the sender named Steve. The sender reaches Lua as a name, and
		// args is a Java list that Lua calls get and size on.
		assertEquals(Arrays.asList("INFO command CONSOLE greet bob", "INFO server greet 1",
				"INFO command Steve greet alice", "INFO player Steve greet"), log);
	}

	@Test
	public void registerCommandWarnsOnWrongArgumentsAndTakenNames() throws Exception {
		// The last call clashes with loadscript, which plugin.yml already registers, so it must
		// warn rather than take the name.
		script("a.lua", "registerCommand() registerCommand(5) registerCommand('a', 5) registerCommand('a', 'd', {})"
				+ " registerCommand('a', 'd', 'u', 5) registerCommand('loadscript')");
		start();
		assertLogged("WARNING registerCommand() invalid amount of parameters, expected 1-4",
				"WARNING registerCommand() expected first parameter as a string",
				"WARNING registerCommand() expected second parameter as a string",
				"WARNING registerCommand() expected third parameter as a string",
				"WARNING registerCommand() expected fourth parameter as a string",
				"WARNING registerCommand() 'loadscript' already exists");
	}

	@Test
	public void loadScriptFromLuaLoadsAnotherScript() throws Exception {
		// loadScript paths are relative to the scripts folder. Its "Loaded script" line shows only
		// b.lua, although the init line keeps lib/b.lua.
		script("a.lua", "loadScript('lib/b.lua') loadScript(5) registerCommand('after')");
		initScript("lib/b.lua");
		script("c.lua", "log('ran c') loadScript('d.lua')");
		script("d.lua", "log('ran d') loadScript('c.lua')");
		start();
		assertLogged("INFO Loaded script: b.lua", "WARNING loadScript() expected first parameter as a string");
		assertTrue(server.dispatchCommand(CONSOLE, "after"));
		for (String line : Arrays.asList("INFO init lib/b.lua", "INFO ran c", "INFO ran d")) {
			// c.lua and d.lua load each other, and the start-up scan reaches all three, yet each
			// runs once, so a script that is already loaded is skipped.
			assertEquals(line, 1, Collections.frequency(log, line));
		}
	}

	@Test
	public void playerEventsReachTheScriptsUnderTheirNames() throws Exception {
		List<String> names = Arrays.asList("playerPreLogin", "playerLogin", "playerJoin", "playerQuit", "playerKick",
				"playerChat", "playerRespawn", "playerDeath", "playerPickupItem", "playerDropItem", "playerEnterBed",
				"playerLeaveBed", "playerFish", "playerEmptyBucket", "playerFillBucket", "playerToggleSneak",
				"playerToggleSprint", "playerToggleFlight", "playerExpChange", "playerInteract",
				"playerInteractEntity", "playerShearEntity");
		script("a.lua", "for _, name in ipairs({'" + String.join("', '", names) + "'}) do"
				+ " registerEvent(name, function(event) log(name) end) end");
		start();
		log.clear();
		for (Method method : EventListener.class.getDeclaredMethods()) {
			// One event is built from the first parameter type of each EventListener method
			// through its no-argument constructor. The events have no members, so any
			// name-to-class mismatch shows as a missing or extra line.
			server.getPluginManager().callEvent((Event) method.getParameterTypes()[0].getDeclaredConstructor().newInstance());
		}
		List<String> expected = new ArrayList<String>();
		for (String name : names) {
			expected.add("INFO " + name);
		}
		// Both sides are sorted because getDeclaredMethods returns methods in no fixed order.
		Collections.sort(expected);
		Collections.sort(log);
		assertEquals(expected, log);
	}

	@Test
	public void asyncChatWaitsWhileTheMainThreadIsInTheLuaState() throws Exception {
		// The serverCommand handler sets busy, logs, and spins for 0.3 seconds of os.clock before
		// clearing busy, so the Lua state stays occupied.
		script("a.lua", "registerCommand('busy') registerEvent('serverCommand', function()"
				+ " busy = true log('busy') local t = os.clock() while os.clock() - t < 0.3 do end busy = false end)"
				+ " registerEvent('playerChat', function() log(busy and 'chat while busy' or 'chat after') end)");
		start();
		Thread command = new Thread(() -> type("busy"));
		command.start();
		// Polling for "INFO busy" ensures the command thread is inside the handler before the chat
		// event fires.
		while (!log.contains("INFO busy")) {
			Thread.sleep(1);
		}
		server.getPluginManager().callEvent(new AsyncPlayerChatEvent());
		command.join();
		// "chat after" means the chat handler waited for the command handler to finish; had it run
		// at once, it would log "chat while busy".
		assertLogged("INFO chat after");
	}

	@Test
	public void stopFiresScriptExitAndClosesTheLuaState() throws Exception {
		script("a.lua", "registerEvent('scriptExit', function() log('exit a') end)");
		start();
		server.stop();
		// Set to null so that tearDown does not stop the server a second time.
		server = null;
		assertLogged("INFO exit a");
		// A null at index 0 shows that onDisable closed the plug-in's Lua state, which freed its
		// slot in LuaStateFactory.
		assertNull(LuaStateFactory.getExistingState(0));
	}
}
