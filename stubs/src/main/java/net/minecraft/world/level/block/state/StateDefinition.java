// Stand-in for the host, Minecraft: all states of an owner (a block), one per combination of its property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<Property<?>> order;
    private final int[] strides;
    private final List<S> states;

    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index, Comparable<?>[] values);
    }

    private StateDefinition(O owner, List<Property<?>> order, Factory<O, S> factory) {
        this.owner = owner;
        this.order = List.copyOf(order);
        this.properties = new LinkedHashMap<>();
        for (Property<?> p : order) properties.put(p.getName(), p);
        this.strides = new int[order.size()];
        int total = 1;
        for (int i = order.size() - 1; i >= 0; i--) {
            strides[i] = total;
            total *= order.get(i).getPossibleValues().size();
        }
        List<S> all = new ArrayList<>(total);
        for (int index = 0; index < total; index++) {
            Comparable<?>[] values = new Comparable<?>[order.size()];
            for (int i = 0; i < values.length; i++) {
                List<?> possible = order.get(i).getPossibleValues();
                values[i] = (Comparable<?>) possible.get(index / strides[i] % possible.size());
            }
            all.add(factory.create(owner, this, index, values));
        }
        this.states = List.copyOf(all);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        // Properties come back in the order they were added; Minecraft's definition keeps them
        // sorted by name, which also changes the order in which states are enumerated.
        return order;
    }

    /** Position of a property in the value arrays, or -1 when the owner doesn't have it. */
    public int indexOf(Property<?> property) {
        return order.indexOf(property);
    }

    /** The state that differs from the state at {@code index} only in one property's value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public S with(int index, Comparable<?>[] values, int propertyIndex, Comparable<?> value) {
        Property property = order.get(propertyIndex);
        int to = property.getInternalIndex(value);
        if (to < 0) throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        int from = property.getInternalIndex(values[propertyIndex]);
        return states.get(index + (to - from) * strides[propertyIndex]);
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> p : toAdd) {
                for (Property<?> q : properties) {
                    // Only duplicate names are rejected here; Minecraft's builder also rejects
                    // property or value names outside lowercase letters, digits and underscores,
                    // and properties with fewer than two values.
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
