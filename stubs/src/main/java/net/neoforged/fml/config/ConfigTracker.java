// Stand-in for the host, NeoForge: loads, saves and reloads the registered config files with night-config's TOML.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ConfigTracker {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    private ConfigTracker() {
    }

    public static synchronized void track(ModConfig config) {
        CONFIGS.add(config);
    }

    /** Every registered config, in registration order. */
    public static synchronized List<ModConfig> configs() {
        return Collections.unmodifiableList(new ArrayList<>(CONFIGS));
    }

    /** Reads the file (creating it from the defaults when absent), writes it back corrected and fires Loading on the mod bus. */
    public static void load(ModConfig config) {
        read(config);
        save(config);
        config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
    }

    /** Re-reads a changed file and fires Reloading on the mod bus, as the game's file watcher does. */
    public static void reload(ModConfig config) {
        read(config);
        config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    private static void read(ModConfig config) {
        Path file = config.getFullPath();
        CommentedConfig data = TomlFormat.newConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config.getSpec().acceptConfig(data);
    }

    static synchronized void save(ModConfig config) {
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
            data.set(value.getPath(), value.getRaw());
            List<String> lines = new ArrayList<>(value.getComment());
            if (value.getRange() != null) lines.add("Range: " + value.getRange());
            if (!lines.isEmpty()) data.setComment(value.getPath(), " " + String.join("\n ", lines));
        }
        try (Writer writer = Files.newBufferedWriter(config.getFullPath(), StandardCharsets.UTF_8)) {
            new TomlWriter().write(data, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
