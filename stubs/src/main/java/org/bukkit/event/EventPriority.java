// Stand-in (stubs/) for Bukkit's EventPriority, in the order handlers run.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
