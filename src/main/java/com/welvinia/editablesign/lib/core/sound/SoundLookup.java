package com.welvinia.editablesign.lib.core.sound;

import org.bukkit.Sound;

/**
 * Finds a sound by its configured name.
 */
public class SoundLookup {

    /**
     * @param name the sound's name, such as UI_BUTTON_CLICK; case does not matter.
     * @return the sound, or null if the server has none of that name.
     */
    public static Sound find(String name) {
        try {
            return Sound.valueOf(name.trim().toUpperCase());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
