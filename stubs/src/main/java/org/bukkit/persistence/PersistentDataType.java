// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.persistence;

import java.io.Serializable;

/** Only plain types whose stored value is the value itself. */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Plain<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Plain<>(Integer.class);

    Class<C> getComplexType();

    /** A type stored as is. */
    record Plain<T>(Class<T> type) implements PersistentDataType<T, T>, Serializable {

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
