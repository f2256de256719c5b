/*
 * Drives the plugin through the stub server with scripted lines such as "join alice
 * XGAuth.Authenticate", then checks what players heard, what the config stored and which actions
 * run() reported as cancelled. Each test gets its own plugins folder named by nanoTime. Calling
 * start() again builds a new server over the same folder, which reloads the saved config as a
 * restart would.
 */
package com.md_4.xgauth;

import static org.junit.Assert.*;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import java.io.File;
import java.util.List;
import org.bukkit.Bukkit;
import org.junit.*;

public class AuthenticateTest {

    private final File plugins = new File("target/plugins/" + System.nanoTime());
    private Bukkit server;

    @Before
    public void start() throws Exception {
        server = new Bukkit(plugins);
    }

    /**
     * Each join replaces the Player record, so this returns only the messages sent since that
     * player's latest join.
     */
    private List<String> heard(String name) { return server.players.get(name).received(); }

    private String saved(String path, String name) {
        return server.plugin.getConfig().getString(path + "." + server.players.get(name).getUniqueId());
    }

    private int returningStaff() throws Exception {
        server.run("join alice XGAuth.Authenticate");
        // Restarts over the same folder. Alice keeps her saved secret because her UUID comes only
        // from her name, but the rejoins below give her no permission.
        start();
        for (int i = 0; i < 3; i++) {
            server.run("join alice");
        }
        // Computes the code that is valid now from the secret stored for alice.
        return new GoogleAuthenticator().getTotpPassword(saved("authcodes", "alice"));
    }

    @Test
    public void loadWritesConfig() {
        assertTrue(new File(plugins, "XGAuth/config.yml").isFile());
    }

    @Test
    public void firstJoinGivesSecretToStaffOnly() throws Exception {
        server.run("join alice XGAuth.Authenticate");
        server.run("join bob");
        assertTrue(heard("alice").get(0).contains(saved("authcodes", "alice")));
        assertNull(saved("authcodes", "bob"));
        assertEquals(List.of(), heard("bob"));
    }

    @Test
    public void chatCodeUnlocksAndNotifies() throws Exception {
        int code = returningStaff();
        server.run("join mod XGAuth.Notify");
        assertTrue(server.run("chat alice hi"));
        assertTrue(server.run("chat alice " + (code + 1)));
        assertTrue(server.run("chat alice " + code));
        // Once alice is verified, chat is no longer cancelled, so the same code passes through as
        // ordinary chat.
        assertFalse(server.run("chat alice " + code));
        String retry = "\u00a7eIncorrect or expired code retry.";
        assertEquals(List.of(retry, "BLOCK_CHEST_CLOSE", retry, "BLOCK_CHEST_CLOSE",
                "\u00a7aSuccessfully Authenticated alice", "BLOCK_CHEST_OPEN"), heard("alice").subList(1, 7));
        assertEquals("\u00a72alice \u00a7aHas Successfully Authenticated.", heard("mod").get(2));
    }

    @Test
    public void returningStaffIsHeldUntilVerified() throws Exception {
        int code = returningStaff();
        assertTrue(heard("alice").get(0).contains("verify yourself"));
        for (String action : "move break place command".split(" ")) {
            assertTrue(server.run(action + " alice /spawn"));
        }
        assertEquals("ENTITY_VILLAGER_NO", heard("alice").get(2));
        server.run("chat alice " + code);
        for (String action : "move break place command".split(" ")) {
            assertFalse(server.run(action + " alice /spawn"));
        }
    }
}
