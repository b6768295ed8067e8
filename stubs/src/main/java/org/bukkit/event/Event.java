// Stand-in (stubs/) for Bukkit's Event: the base of everything the plugin manager dispatches.
package org.bukkit.event;

public abstract class Event {
}
