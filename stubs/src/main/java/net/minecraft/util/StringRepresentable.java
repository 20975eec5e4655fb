// Stand-in for the host, Minecraft: a value with a serialized (lower-case) name, as enum property values have.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
