// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api.utils;

public enum NpcEquipmentSlot {
    MAINHAND, OFFHAND, HEAD, CHEST, LEGS, FEET
}
