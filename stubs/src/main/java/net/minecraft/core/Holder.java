// Stand-in for the host, Minecraft: a registry entry holder.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** The registry's own holder of a value: bound to its key once the value is registered. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final T value;
        private ResourceKey<T> key;

        Reference(Registry<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        void bindKey(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Unregistered holder of " + value);
            return key;
        }

        public boolean isBound() {
            return key != null;
        }

        public boolean areComponentsBound() {
            return key != null;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return owner.isIn(tag, value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
