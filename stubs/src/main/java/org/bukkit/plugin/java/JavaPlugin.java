// Server API stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.util.Properties;
import org.bukkit.Bukkit;

public class JavaPlugin {

    public File configFile;
    private final Config config = new Config();

    public static class Config extends Properties {
        public Config options() { return this; }
        /**
         * Does nothing here, while in Bukkit it copies default values into the config.
         */
        public void copyDefaults(boolean copy) { }
        public boolean contains(String path) { return containsKey(path); }
        public String getString(String path) { return getProperty(path); }
        public void set(String path, String value) { setProperty(path, value); }
    }

    public void onEnable() { }
    public Bukkit getServer() { return Bukkit.server; }
    public Config getConfig() { return config; }

    public void saveConfig() {
        configFile.getParentFile().mkdirs();
        try (Writer w = new FileWriter(configFile)) {
            config.store(w, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
