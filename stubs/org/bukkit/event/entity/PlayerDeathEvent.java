// Stand-in for the Bukkit server API: a player event, with no members.
package org.bukkit.event.entity;

import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
}
