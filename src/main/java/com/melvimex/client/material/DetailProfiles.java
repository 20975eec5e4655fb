package com.melvimex.client.material;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvimex.Melvimex;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The detail profiles of the blocks.
 *
 * <p>In the file {@code melvimex/detail_profiles.json}: a {@code default}
 * set of values, and a list of profiles with glob patterns for their block
 * names; the first matching profile wins, and a block no profile matches
 * keeps the default values.</p>
 */
public final class DetailProfiles {
    /**
     * Only the single resource the manager returns is read. Files of the same name in other packs
     * are not merged.
     */
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("melvimex", "detail_profiles.json");

    private record Profile(List<Pattern> patterns, DetailParams params,
                           @Nullable DetailMeshes detailMeshes, @Nullable JsonObject detailMeshesJson) {
    }

    /**
     * setsDetailMeshes tells "the override removes the meshes" apart from "the override leaves
     * them to the profile". Both have null meshes.
     */
    private record Resolved(DetailParams params, boolean setsDetailMeshes, @Nullable DetailMeshes detailMeshes) {
    }

    private final DetailParams fallback;
    private final List<Profile> profiles;

    /**
     * Block overrides on top of the profiles, already resolved against the
     * profile values.
     */
    private final Map<Block, Resolved> overrides = new HashMap<>();

    private DetailProfiles(DetailParams fallback, List<Profile> profiles) {
        this.fallback = fallback;
        this.profiles = profiles;
    }

    /**
     * The profiles from the resources, with the saved block overrides.
     *
     * @param resources the resources
     * @return the profiles
     */
    public static DetailProfiles load(ResourceManager resources) {
        // The overrides file is read from disk again on every call.
        return load(resources, DetailOverrides.load());
    }

    /**
     * The profiles from the resources, defaults without a file, with the
     * given block overrides on top of them.
     *
     * @param resources the resources
     * @param overrides the overrides to apply
     * @return the profiles
     */
    public static DetailProfiles load(ResourceManager resources, List<DetailOverrides.Override> overrides) {
        DetailParams fallback = DetailParams.DEFAULT;
        List<Profile> profiles = new ArrayList<>();
        // Without the resource, the defaults and an empty profile list are used, and the overrides
        // are still applied.
        Resource resource = resources.getResource(LOCATION).orElse(null);
        if (resource != null) {
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.has("default")) {
                    // A partial default keeps the built-in values for every key it omits.
                    fallback = DetailParams.read(root.getAsJsonObject("default"), fallback);
                }
                if (root.has("profiles")) {
                    for (JsonElement element : root.getAsJsonArray("profiles")) {
                        JsonObject profile = element.getAsJsonObject();
                        List<Pattern> patterns = new ArrayList<>();
                        // A profile without "match" throws, which discards the whole file in the
                        // catch below.
                        JsonArray match = profile.getAsJsonArray("match");
                        for (JsonElement pattern : match) {
                            patterns.add(glob(pattern.getAsString()));
                        }
                        // The meshes are kept in both forms: the read
                        // states, and the JSON as a preset for editing.
                        JsonObject meshes = profile.has("detail_meshes") ? profile.getAsJsonObject("detail_meshes") : null;
                        // The meshes can be null even when the JSON is kept, namely when none of
                        // the listed blocks is known.
                        DetailMeshes detailMeshes = meshes != null ? DetailMeshes.read(meshes) : null;
                        // Profiles inherit from the file's default, never directly from DEFAULT.
                        // The default is always read first, whatever the key order in the JSON.
                        profiles.add(new Profile(patterns, DetailParams.read(profile, fallback), detailMeshes, meshes));
                    }
                }
            } catch (Exception e) {
                Melvimex.LOGGER.error("Could not read {}, using default detail parameters", LOCATION, e);
                // Nothing of a half-read file stays in use.
                fallback = DetailParams.DEFAULT;
                profiles.clear();
            }
        }
        DetailProfiles result = new DetailProfiles(fallback, profiles);
        // Overrides are added only after the profiles exist, since they resolve against the
        // profile values. A later override for the same block replaces an earlier one.
        for (DetailOverrides.Override override : overrides) {
            result.addOverride(override);
        }
        return result;
    }

    /**
     * Adds one block override on top of the profiles; a broken override
     * costs only itself.
     *
     * @param override the override
     */
    private void addOverride(DetailOverrides.Override override) {
        Block block = BuiltInRegistries.BLOCK.get(override.block())
                .map(Holder::value)
                .orElse(null);
        if (block == null) {
            Melvimex.LOGGER.warn("Unknown block {} in the block overrides", override.block());
            return;
        }
        try {
            JsonObject fields = override.fields();
            // Override values not given in the JSON come from the block's profile, or from the
            // default when no profile matches.
            DetailParams params = DetailParams.read(fields, baseParams(block));
            // An override that names detail_meshes replaces the profile's
            // meshes, even with none; otherwise the profile keeps deciding.
            boolean setsMeshes = fields.has("detail_meshes");
            JsonElement meshes = fields.get("detail_meshes");
            // "detail_meshes": null, or any non-object value, clears the meshes. So does an object
            // whose blocks are all unknown.
            DetailMeshes detailMeshes = setsMeshes && meshes.isJsonObject()
                    ? DetailMeshes.read(meshes.getAsJsonObject()) : null;
            overrides.put(block, new Resolved(params, setsMeshes, detailMeshes));
        } catch (Exception e) {
            Melvimex.LOGGER.error("Could not read the block override of {}, skipped", override.block(), e);
        }
    }

    /**
     * The detail parameters for a block: its override, else its profile,
     * else the defaults.
     *
     * @param block the block
     * @return the parameters
     */
    public DetailParams of(Block block) {
        Resolved override = overrides.get(block);
        // Override parameters are already complete and are not layered onto the profile again.
        return override != null ? override.params : baseParams(block);
    }

    /**
     * The meshes that fill a block: meshes set by a block override win
     * over the profile of the block.
     *
     * @param block the block
     * @return the meshes, or {@code null}
     */
    public @Nullable DetailMeshes detailMeshesOf(Block block) {
        Resolved override = overrides.get(block);
        // An override that does not mention detail_meshes falls through to the profile.
        if (override != null && override.setsDetailMeshes) {
            return override.detailMeshes;
        }
        Profile profile = profileOf(block);
        return profile == null ? null : profile.detailMeshes;
    }

    /**
     * The profile's {@code detail_meshes} JSON for a block, as a copy, so
     * that callers cannot change the profile.
     *
     * @param block the block
     * @return the JSON, or {@code null} when the profile has none
     */
    public @Nullable JsonObject profileDetailMeshesJson(Block block) {
        Profile profile = profileOf(block);
        return profile != null && profile.detailMeshesJson != null
                ? profile.detailMeshesJson.deepCopy() : null;
    }

    /**
     * The values of the profile, without any block override.
     *
     * @param block the block
     * @return the values of the profile
     */
    private DetailParams baseParams(Block block) {
        Profile profile = profileOf(block);
        return profile == null ? fallback : profile.params;
    }

    /**
     * This is a linear scan in file order, building the key string on every call. The first
     * matching pattern of the first matching profile wins.
     */
    private @Nullable Profile profileOf(Block block) {
        String full = BuiltInRegistries.BLOCK.getKey(block).toString();
        for (Profile profile : profiles) {
            for (Pattern pattern : profile.patterns) {
                if (pattern.matcher(full).matches()) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * The pattern compiled from a glob: a {@code *} matches anything,
     * nothing else is special, and a name without a namespace matches in
     * every namespace.
     */
    private static Pattern glob(String glob) {
        // "*_log" becomes "*:*_log" and matches "minecraft:oak_log". "minecraft:stone" matches
        // only that exact id, because matches() needs the whole id to match. Characters are quoted
        // one at a time, so "." and "?" are literal.
        String withNamespace = glob.contains(":") ? glob : "*:" + glob;
        StringBuilder regex = new StringBuilder();
        for (char c : withNamespace.toCharArray()) {
            regex.append(c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString());
    }
}
