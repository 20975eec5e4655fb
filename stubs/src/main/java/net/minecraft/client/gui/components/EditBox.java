// Stand-in for the host, Minecraft: a one-line text field with a filter, a responder and a text colour.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private @Nullable Consumer<String> responder;
    private int textColor = 0xFFE0E0E0;
    private @Nullable Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        super(width, height, message);
    }

    /** Replaces the text when the filter accepts it (cut to the maximum length), then tells the responder. */
    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursor = value.length();
            onValueChange();
        }
    }

    public String getValue() {
        return value;
    }

    /** Inserts at the cursor, as much as the maximum length leaves room for, if the filter accepts the result. */
    public void insertText(String text) {
        String inserted = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String result = value.substring(0, cursor) + inserted + value.substring(cursor);
        if (!inserted.isEmpty() && filter.test(result)) {
            value = result;
            cursor += inserted.length();
            onValueChange();
        }
    }

    /** A typed character; control characters and the section sign are not text. */
    @Override
    public boolean charTyped(char character) {
        if (!visible || character < ' ' || character == 127 || character == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(character));
        return true;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            onValueChange();
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public @Nullable Component getHint() {
        return hint;
    }
}
