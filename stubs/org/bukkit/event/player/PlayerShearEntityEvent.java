// Stand-in for the Bukkit server API: a player event, with no members.
package org.bukkit.event.player;

import org.bukkit.event.Event;

public class PlayerShearEntityEvent extends Event {
}
