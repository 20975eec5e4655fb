// Stand-in for the host, Minecraft: a button that steps through a list of values on each press.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Function<T, Component> labels;
    private final List<T> values;
    private final Component caption;
    private final boolean onlyValue;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int width, int height, Component caption, Builder<T> builder, OnValueChange<T> onValueChange) {
        super(width, height, caption);
        this.labels = builder.labels;
        this.values = builder.values;
        this.caption = caption;
        this.onlyValue = builder.onlyValue;
        this.onValueChange = onValueChange;
        setValue(builder.initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> labels, T initial) {
        return new Builder<>(labels, initial);
    }

    /** Steps to the next value (after the last comes the first) and reports it. */
    @Override
    public void onPress() {
        // Always steps forward in this stub; the game steps backwards through the values while
        // Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    public void setValue(T value) {
        this.value = value;
        Component label = labels.apply(value);
        // The game builds this label with its translated option-name-and-value format rather than
        // a literal ": ".
        setMessage(onlyValue ? label : caption.copy().append(": ").append(label));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> labels;
        private final T initial;
        private List<T> values;
        private boolean onlyValue;

        Builder(Function<T, Component> labels, T initial) {
            this.labels = labels;
            this.initial = initial;
            this.values = List.of(initial);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = Arrays.asList(values.clone());
            return this;
        }

        public Builder<T> displayOnlyValue() {
            onlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption,
                                     OnValueChange<T> onValueChange) {
            // The x and y arguments are ignored here, unlike the game, which places the button
            // there.
            return new CycleButton<>(width, height, caption, this, onValueChange);
        }
    }
}
