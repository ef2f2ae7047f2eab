// Stand-in for the Bukkit server API: what the server fires to its listeners.
package org.bukkit.event;

public abstract class Event {
}
