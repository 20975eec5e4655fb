// Stand-in for the host, NeoForge: a config's values (path, default, range, comment), holding their current values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
        values.forEach(value -> value.spec = this);
    }

    /** The values in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Takes each value from loaded file data; a missing or wrong-typed value becomes its default, a number outside its range is clamped. */
    public synchronized void acceptConfig(UnmodifiableConfig data) {
        for (ConfigValue<?> value : values) {
            value.accept(data.get(value.getPath()));
        }
        loaded = true;
    }

    /**
     * This stub's builder defines only booleans and bounded doubles and ints, with no push or pop.
     * NeoForge's builder also defines longs, strings, enums and lists, and nests sections.
     */
    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        /** The comment of the next value defined. */
        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(split(path), defaultValue, new Range<>(min, max), comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(split(path), defaultValue, new Range<>(min, max), comment));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }
    }

    public static final class Range<V extends Comparable<? super V>> {
        private final V min;
        private final V max;

        Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public V correct(V value) {
            return value.compareTo(min) < 0 ? min : value.compareTo(max) > 0 ? max : value;
        }

        @Override
        public String toString() {
            return min + " ~ " + max;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final @Nullable Range<?> range;
        private final String[] comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, @Nullable Range<?> range, String[] comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.range = range;
            this.comment = comment;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (!spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

        /** The value as held, loaded or not (what a save writes). */
        public T getRaw() {
            return value;
        }

        /** Changes the value; save() writes it to the file. */
        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public @Nullable Range<?> getRange() {
            return range;
        }

        public List<String> getComment() {
            return Arrays.asList(comment);
        }

        void accept(@Nullable Object raw) {
            T converted = raw == null ? null : convert(raw);
            value = converted == null ? defaultValue : converted;
        }

        /** The loaded raw value as T (corrected into the range), or null when it has the wrong type. */
        abstract @Nullable T convert(Object raw);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, null, comment);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        @Override
        @Nullable Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        private final Range<Double> range;

        DoubleValue(List<String> path, double defaultValue, Range<Double> range, String[] comment) {
            super(path, defaultValue, range, comment);
            this.range = range;
        }

        @Override
        public double getAsDouble() {
            return get();
        }

        @Override
        @Nullable Double convert(Object raw) {
            return raw instanceof Number n && Double.isFinite(n.doubleValue()) ? range.correct(n.doubleValue()) : null;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final Range<Integer> range;

        IntValue(List<String> path, int defaultValue, Range<Integer> range, String[] comment) {
            super(path, defaultValue, range, comment);
            this.range = range;
        }

        @Override
        public int getAsInt() {
            return get();
        }

        @Override
        @Nullable Integer convert(Object raw) {
            if (!(raw instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) return null;
            return range.correct((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, n.longValue())));
        }
    }
}
