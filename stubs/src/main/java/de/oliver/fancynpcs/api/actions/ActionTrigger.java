// Stand-in of the FancyNpcs plug-in API for building and running MinecraftAlarm; only what the plug-in calls.
package de.oliver.fancynpcs.api.actions;

public enum ActionTrigger {
    LEFT_CLICK, RIGHT_CLICK
}
