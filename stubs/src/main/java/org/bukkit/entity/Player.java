// Server API stand-in.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Sound;

public record Player(String name, List<String> permissions, List<String> received) {

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
    public String getName() { return name; }
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public Object getLocation() { return null; }
    /**
     * Bukkit plays the sound, while this stub records its name as a message.
     */
    public void playSound(Object location, Sound sound, float volume, float pitch) { sendMessage(sound.name()); }

    public void sendMessage(String message) {
        System.out.println(name + ": " + message);
        received.add(message);
    }
}
