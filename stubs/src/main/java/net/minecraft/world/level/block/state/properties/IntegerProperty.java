// Stand-in for the host, Minecraft: an integer range block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public final class IntegerProperty extends Property<Integer> {
    private final int min, max;
    private final List<Integer> values;

    /**
     * Minecraft throws for a negative min or a max not above min; this stub accepts both.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }

    @Override
    public int getInternalIndex(Integer value) {
        return value >= min && value <= max ? value - min : -1;
    }
}
