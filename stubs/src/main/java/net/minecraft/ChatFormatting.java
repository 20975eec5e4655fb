// Stand-in for the host, Minecraft: text colours and formats.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, RED, BOLD
}
