// Stand-in for the game server, fed player actions one a line.
package org.bukkit;

import java.io.*;
import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bukkit {

    private static final Map<String, Class<? extends Event>> EVENTS = Map.of("join", PlayerJoinEvent.class,
            "chat", AsyncPlayerChatEvent.class, "command", PlayerCommandPreprocessEvent.class,
            "move", PlayerMoveEvent.class, "break", BlockBreakEvent.class, "place", BlockPlaceEvent.class);
    public static Bukkit server;
    public final Map<String, Player> players = new HashMap<>();
    public final JavaPlugin plugin;
    private final Map<java.lang.reflect.Method, Listener> handlers = new HashMap<>();

    public Bukkit(File pluginsFolder) throws Exception {
        server = this;
        var yml = new Properties();
        yml.load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).getConstructor().newInstance();
        plugin.configFile = new File(pluginsFolder, yml.getProperty("name") + "/config.yml");
        if (plugin.configFile.exists()) {
            try (Reader r = new FileReader(plugin.configFile)) {
                plugin.getConfig().load(r);
            }
        }
        plugin.onEnable();
    }

    /**
     * Returns nothing here, whereas Bukkit's broadcast returns how many recipients got the
     * message.
     */
    public static void broadcast(String message, String permission) {
        server.players.values().stream().filter(p -> p.hasPermission(permission)).forEach(p -> p.sendMessage(message));
    }

    public Bukkit getPluginManager() { return this; }
    /**
     * This stub ignores the plugin argument and keeps handlers in a hash map, so they run in no
     * fixed order rather than by priority as in Bukkit.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (var m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) {
                handlers.put(m, listener);
            }
        }
    }

    public boolean run(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].equals("join")) {
            players.put(words[1], new Player(words[1], List.of(rest.split(" ")), new ArrayList<>()));
        }
        Event event = EVENTS.get(words[0]).getConstructor().newInstance();
        event.player = players.get(words[1]);
        event.message = rest;
        for (var h : handlers.entrySet()) {
            if (h.getKey().getParameterTypes()[0].isInstance(event)) {
                h.getKey().invoke(h.getValue(), event);
            }
        }
        if (event.cancelled) {
            System.out.println("cancelled");
        }
        return event.cancelled;
    }

    public static void main(String[] args) throws Exception {
        new Bukkit(new File("plugins"));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            server.run(in.nextLine());
        }
    }
}
