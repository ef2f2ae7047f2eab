/*
 * Bridges Bukkit player events into Lua: each handler passes the raw event object, under a fixed
 * event name, to ScriptAPI.global.triggerEvent, which runs every loaded script's handlers for that
 * name. Every handler uses MONITOR priority, so scripts see an event after handlers at lower
 * priorities have run. Because ignoreCancelled keeps its default, scripts also receive events
 * another plugin cancelled. The names are what scripts pass to registerEvent, and they do not
 * always follow the Bukkit class name.
 */
package com.github.welnovan.luascripts.api;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class EventListener implements Listener {

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
		// AsyncPlayerPreLoginEvent is fired off the main server thread, so this call can overlap
		// main-thread events; the lock inside ScriptAPI.triggerEvent makes it wait its turn for
		// the Lua state.
		ScriptAPI.global.triggerEvent("playerPreLogin", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLogin(PlayerLoginEvent event) {
		// Login comes before join, so scripts handling playerLogin receive the event before the
		// player has joined.
		ScriptAPI.global.triggerEvent("playerLogin", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event) {
		ScriptAPI.global.triggerEvent("playerJoin", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerQuit(PlayerQuitEvent event) {
		ScriptAPI.global.triggerEvent("playerQuit", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerKick(PlayerKickEvent event) {
		ScriptAPI.global.triggerEvent("playerKick", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerChat(AsyncPlayerChatEvent event) {
		// Chat is also asynchronous, so scripts handling playerChat run on the chat thread while
		// the Lua state is locked for them.
		ScriptAPI.global.triggerEvent("playerChat", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		ScriptAPI.global.triggerEvent("playerRespawn", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDeath(PlayerDeathEvent event) {
		// PlayerDeathEvent comes from Bukkit's entity event package but is named here like the
		// player events.
		ScriptAPI.global.triggerEvent("playerDeath", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerPickupItem(PlayerPickupItemEvent event) {
		ScriptAPI.global.triggerEvent("playerPickupItem", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDropItem(PlayerDropItemEvent event) {
		ScriptAPI.global.triggerEvent("playerDropItem", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerEnterBed(PlayerBedEnterEvent event) {
		// Scripts must register for playerEnterBed, even though the Bukkit class is
		// PlayerBedEnterEvent; the same swap gives playerLeaveBed below.
		ScriptAPI.global.triggerEvent("playerEnterBed", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLeaveBed(PlayerBedLeaveEvent event) {
		ScriptAPI.global.triggerEvent("playerLeaveBed", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerFish(PlayerFishEvent event) {
		ScriptAPI.global.triggerEvent("playerFish", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerEmptyBucket(PlayerBucketEmptyEvent event) {
		// PlayerBucketEmptyEvent reaches scripts as playerEmptyBucket, and the fill event below as
		// playerFillBucket, with verb and noun reversed.
		ScriptAPI.global.triggerEvent("playerEmptyBucket", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerFillBucket(PlayerBucketFillEvent event) {
		ScriptAPI.global.triggerEvent("playerFillBucket", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
		ScriptAPI.global.triggerEvent("playerToggleSneak", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
		ScriptAPI.global.triggerEvent("playerToggleSprint", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
		ScriptAPI.global.triggerEvent("playerToggleFlight", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerExpChange(PlayerExpChangeEvent event) {
		ScriptAPI.global.triggerEvent("playerExpChange", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerInteract(PlayerInteractEvent event) {
		ScriptAPI.global.triggerEvent("playerInteract", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
		ScriptAPI.global.triggerEvent("playerInteractEntity", event);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerShearEntityEvent(PlayerShearEntityEvent event) {
		// The method name keeps the Event suffix but the Lua event name does not: scripts register
		// for playerShearEntity.
		ScriptAPI.global.triggerEvent("playerShearEntity", event);
	}
}
