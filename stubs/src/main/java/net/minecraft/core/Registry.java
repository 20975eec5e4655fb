// Stand-in for the host, Minecraft: a registry of ids to values, with tags loaded from data/<ns>/tags/<registry>/<name>.json on the class path.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    /**
     * Unlike the game's registries, which throw on a value that is already registered and on any
     * write after freezing, this one never freezes, and a second id for the same value rebinds its
     * single holder to the newest key, so lookups by value then report only that key.
     */
    private synchronized void add(ResourceKey<T> key, T value) {
        if (byId.containsKey(key.location())) throw new IllegalStateException("Duplicate id " + key.location() + " in " + this.key.location());
        Holder.Reference<T> holder = byValue.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
        holder.bindKey(key);
        byId.put(key.location(), holder);
        values.add(value);
        tags.clear();
    }

    /** The holder a registrable value makes for itself on construction; bound when the value is registered. */
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * For an unregistered value this gives null even when the registry has a default id, whereas
     * the game's defaulted registries (blocks, items, fluids) return that default id.
     */
    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null && holder.isBound() ? holder.key().location() : null;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null && holder.isBound() ? Optional.of(holder.key()) : Optional.empty();
    }

    /** The value under id, or the registry's default value (air, empty) when it has one. */
    public @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(values).iterator();
    }

    public boolean isIn(TagKey<T> tag, T value) {
        return getTag(tag).contains(value);
    }

    /** The values of a tag, loaded on first use from every class-path root that has the tag file. */
    public Set<T> getTag(TagKey<T> tag) {
        Set<T> set = tags.get(tag);
        if (set == null) {
            set = Collections.unmodifiableSet(load(tag.location(), new LinkedHashSet<>()));
            tags.put(tag, set);
        }
        return set;
    }

    /** Forgets the loaded tags; they are read again from the class path on next use. */
    public void reloadTags() {
        tags.clear();
    }

    private Set<T> load(Identifier tag, Set<Identifier> visiting) {
        Set<T> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) throw new IllegalStateException("Tag " + tag + " refers to itself");
        String path = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> urls = Registry.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                for (JsonElement element : json.getAsJsonArray("values")) {
                    boolean required = true;
                    String entry;
                    if (element.isJsonObject()) {
                        entry = element.getAsJsonObject().get("id").getAsString();
                        required = !element.getAsJsonObject().has("required") || element.getAsJsonObject().get("required").getAsBoolean();
                    } else {
                        entry = element.getAsString();
                    }
                    if (entry.startsWith("#")) {
                        out.addAll(load(Identifier.parse(entry.substring(1)), visiting));
                    } else {
                        Holder.Reference<T> holder = byId.get(Identifier.parse(entry));
                        if (holder != null) out.add(holder.value());
                        else if (required) throw new IllegalStateException("Tag " + tag + " names unknown " + entry);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + tag, e);
        }
        visiting.remove(tag);
        return out;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
