/*
 * Reads and writes properties files stored by name in the client's game directory. Callers load a
 * file with read, look up booleans with flag, and store a complete replacement set with write. I/O
 * failures are logged as warnings instead of being thrown, so read always returns a usable
 * Properties, empty or partly filled.
 */
package com.jalvilix.martialarts.client;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * A small properties file in the game folder, where the client keeps this mod's own settings
 * (HudPreferences, CultivationMapPreferences).
 */
final class ClientSettingsFile {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientSettingsFile() {}

    /** The stored values; empty when the file is missing or unreadable. */
    static Properties read(String fileName) {
        Properties properties = new Properties();
        File file = new File(Minecraft.getInstance().gameDirectory, fileName);
        // Only a regular file is read; a missing path or a directory of that name gives the empty
        // set.
        if (!file.isFile()) return properties;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            properties.load(reader);
        } catch (IOException e) {
            LOGGER.warn("Could not read {}", file, e);
        }
        return properties;
    }

    static void write(String fileName, Properties properties, String comment) {
        File file = new File(Minecraft.getInstance().gameDirectory, fileName);
        // newBufferedWriter creates or truncates the file, so the given set replaces the old
        // contents entirely instead of merging with them.
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            properties.store(writer, comment);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }

    static boolean flag(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // A missing key gives the fallback. A present value reads as true only for "true" in any
        // letter case, so "yes" or "1" gives false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }
}
