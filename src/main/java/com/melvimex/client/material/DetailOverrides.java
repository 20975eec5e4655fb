package com.melvimex.client.material;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvimex.Melvimex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The block overrides of the configuration GUI: values set for a specific
 * block on top of its profile, kept as JSON in their own file.
 */
public final class DetailOverrides {
    private DetailOverrides() {
    }

    /**
     * The file is resolved against the loader's config directory.
     */
    private static final String FILE = "melvimex-detail-overrides.json";

    /**
     * Indented, so that the file stays readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String NONE = "none";

    /**
     * One override, the block and the values set for it.
     *
     * @param block the affected block
     * @param fields the set values
     */
    public record Override(Identifier block, JsonObject fields) {
        /**
         * The fields are deep-copied, so editing the copy leaves the original untouched. The
         * Identifier is shared.
         */
        public Override copy() {
            return new Override(block, fields.deepCopy());
        }
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    /**
     * The overrides that are in the file, empty when there is no file or
     * the file cannot be read.
     *
     * @return the overrides
     */
    public static List<Override> load() {
        // The list is mutable. Callers may edit it and pass it to save.
        List<Override> overrides = new ArrayList<>();
        Path path = path();
        if (!Files.exists(path)) {
            return overrides;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A root that is not an object throws and ends in the catch below, which yields no
            // overrides.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("overrides")) {
                return overrides;
            }
            for (JsonElement element : root.getAsJsonArray("overrides")) {
                JsonObject fields = element.getAsJsonObject().deepCopy();
                // A "block" value that fails to parse gives null, and the entry is skipped. A
                // non-primitive "block" throws and drops the whole file.
                Identifier block = Identifier.tryParse(fields.has("block") ? fields.get("block").getAsString() : "");
                // "block" is removed, so the stored fields hold only values. save writes it back
                // at the front.
                fields.remove("block");
                if (block == null) {
                    Melvimex.LOGGER.warn("A block override in {} has no valid block, skipped", path);
                    continue;
                }
                overrides.add(new Override(block, fields));
            }
        } catch (Exception e) {
            Melvimex.LOGGER.error("Could not read {}, no block overrides", path, e);
            // Overrides read before the failure are discarded as well. A partly broken file
            // therefore gives none at all.
            overrides.clear();
        }
        return overrides;
    }

    /**
     * Saves the overrides; the file is written even when there are none.
     *
     * @param overrides the overrides
     */
    public static void save(List<Override> overrides) {
        JsonArray array = new JsonArray();
        for (Override override : overrides) {
            // Empty overrides are not written, so they are gone after the next load.
            if (override.fields.isEmpty()) {
                continue;
            }
            JsonObject entry = new JsonObject();
            // JsonObject keeps insertion order, so "block" ends up first in each entry of the
            // file.
            entry.addProperty("block", override.block.toString());
            for (Map.Entry<String, JsonElement> field : override.fields.entrySet()) {
                // The values are deep-copied, so the written tree shares nothing with the caller's
                // objects.
                entry.add(field.getKey(), field.getValue().deepCopy());
            }
            array.add(entry);
        }
        JsonObject root = new JsonObject();
        root.add("overrides", array);
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            // The existing file is truncated. An empty list still writes {"overrides": []}.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            // Only I/O failures are caught. They are logged and not rethrown, so the caller cannot
            // tell that saving failed.
            Melvimex.LOGGER.error("Could not save the block overrides to {}", path, e);
        }
    }

    /**
     * A text form of the overrides.
     *
     * @param overrides the overrides
     * @return one line per override with values, in the form {@code block={...}}
     */
    public static String describe(List<Override> overrides) {
        StringBuilder out = new StringBuilder();
        for (Override override : overrides) {
            // Empty overrides are skipped, the same as in save.
            if (!override.fields.isEmpty()) {
                out.append(override.block).append('=').append(override.fields).append('\n');
            }
        }
        return out.toString();
    }
}
