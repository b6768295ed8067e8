// Stand-in (stubs/) for Bukkit's PersistentDataType: the stored types the plug-in uses.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;

    Class<C> getComplexType();
}
