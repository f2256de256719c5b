/*
 * Adds a second login step to a Bukkit server using time-based one-time codes from an
 * authenticator app. When a player joins with no stored secret and has the permission, a new
 * secret is created, shown in chat and saved in the config under the player's UUID. When a player
 * joins and already has a stored secret, they go into a shared locked set. While locked, their
 * movement, block breaking, block placing and commands are cancelled. Each chat message they send
 * is read as a code and checked against their stored secret, and a valid code unlocks them.
 */
package com.md_4.xgauth;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Authenticate extends JavaPlugin implements Listener {

    /**
     * Holds the UUIDs of joined players who have a stored secret but have not yet entered a valid
     * code. Every guard handler reads it, and the join and chat handlers write it. It is a
     * concurrent set because chat events arrive off the main thread.
     */
    private Set<UUID> authlocked;


    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        authlocked = ConcurrentHashMap.newKeySet();
        // Copies the default config values into the live config and writes the file to disk.
        getConfig().options().copyDefaults(true);
        saveConfig();

    }

    @EventHandler
    public synchronized void onJoin(final PlayerJoinEvent e) {
        final Player p = e.getPlayer();

        // Whether authcodes.<uuid> exists decides the path. Players who lack the permission and
        // have no stored code are neither enrolled nor locked.
        if (!getConfig().contains("authcodes." + p.getUniqueId())) {
            GoogleAuthenticator gAuth = new GoogleAuthenticator();
            GoogleAuthenticatorKey key = gAuth.createCredentials();
            if (p.hasPermission("XGAuth.Authenticate")) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aYour Authenticate Code Is (&e" + key.getKey() + "&a)"));
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eUse this code in the Authenticator application downloadable from the PlayStore or AppStore, don't Forget This Code."));
                getConfig().set("staffer." + p.getUniqueId(), p.getName());
                getConfig().set("authcodes." + p.getUniqueId(), key.getKey());
                saveConfig();
            }
        } else {
            // The lock lives only in memory, so it is set again on every join of an enrolled
            // player.
            authlocked.add(p.getUniqueId());
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eOpen Authenticator app and verify yourself writing the code of numeric chars in chat without spaces or dashes!"));
        }

    }

    /**
     * Reads the player's stored secret and lets the library check the code against it. On success
     * it removes the player from the locked set and returns true.
     */
    private synchronized boolean playerInputCode(Player p, int code) {
        String secretkey = getConfig().getString("authcodes." + p.getUniqueId());
        GoogleAuthenticator gauth = new GoogleAuthenticator();
        assert secretkey != null;
        boolean codeisvalid = gauth.authorize(secretkey, code);
        if (codeisvalid) {
            authlocked.remove(p.getUniqueId());
            return true;
        }
        return false;
    }

    @EventHandler
    @Deprecated
    public void Check(final AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        String message = event.getMessage();
        String warningstaff = Color("&6") + p.getName() + Color(" &eWrong Authentication Code.");
        String autenticatestaffnotify = Color("&2") + p.getName() + Color(" &aHas Successfully Authenticated.");

        // Only messages from locked players are intercepted. Everyone else chats normally.
        if (authlocked.contains(p.getUniqueId())) {
            try {
                // Text that is not a whole number throws here and is handled below the same way as
                // a wrong code. For example, "123 456" fails because of the space.
                int code = Integer.parseInt(message);
                if (playerInputCode(p, code)) {
                    authlocked.remove(p.getUniqueId());
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aSuccessfully Authenticated " + p.getName()));
                    p.playSound(p.getLocation(), Sound.BLOCK_CHEST_OPEN, 50, 50);
                    Bukkit.broadcast(autenticatestaffnotify, "XGAuth.Notify");
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eIncorrect or expired code retry."));
                    p.playSound(p.getLocation(), Sound.BLOCK_CHEST_CLOSE, 50, 50);
                    Bukkit.broadcast(warningstaff, "XGAuth.Notify");
                }

            } catch (Exception e) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&eIncorrect or expired code retry."));
                p.playSound(p.getLocation(), Sound.BLOCK_CHEST_CLOSE, 50, 50);
                Bukkit.broadcast(warningstaff, "XGAuth.Notify");

            }
            // Cancelling keeps the code out of public chat, whether it was right or wrong.
            event.setCancelled(true);

        }


    }


    /**
     * Every move event from a locked player is cancelled, which holds them in place until they
     * verify.
     */
    @EventHandler
    public void move(final PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (authlocked.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void blockbreak(final BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (authlocked.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void BlockPlace(final BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (authlocked.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * Commands are cancelled before they run, so a locked player cannot use them.
     */
    @EventHandler
    public void BlockCMD(final PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (authlocked.contains(p.getUniqueId())) {
            e.setCancelled(true);
            p.sendMessage(Color("&c[!] You must log in before running this command."));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 50, 50);
        }
    }

    /**
     * Turns & colour codes into section-sign colour codes.
     */
    private String Color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

}
