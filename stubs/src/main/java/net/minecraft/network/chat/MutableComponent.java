// Stand-in for the host, Minecraft: a text component that can be appended to; styles are not drawn, so not kept.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
    private final @Nullable String text;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text
                : Language.format(Language.getInstance().getOrDefault(key), args));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        siblings.forEach(sibling -> copy.siblings.add(sibling.copy()));
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /**
     * Drops the format, unlike the game, which applies it to the component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    /**
     * Ignores the colour too; the game sets it on the style.
     */
    public MutableComponent withColor(int rgb) {
        return this;
    }
}
