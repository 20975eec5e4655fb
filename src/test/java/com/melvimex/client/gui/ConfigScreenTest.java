/*
 * Drives the mod's config screen in the running client, finding each widget by the English text of
 * a translation key and pressing it or typing into it. One test checks which section holds the
 * block overrides button and how tooltips show. The other edits a gravel override, then checks
 * that Done saves it and triggers a remesh while Cancel writes nothing. Every widget lookup also
 * asserts that no raw key is on screen.
 */
package com.melvimex.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melvimex.InGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Scene;
import net.minecraft.client.renderer.chunk.RenderSection;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    /** An untranslated key, e.g. "gui.done", as a screen would show it. */
    private static final Pattern RAW_KEY = Pattern.compile("[a-z_]+\\.[a-zA-Z_]+");

    @Test
    void onlyTheClientSectionHoldsTheOverridesButton() throws Throwable {
        if (InGame.relaunch(this, "onlyTheClientSectionHoldsTheOverridesButton")) return;
        open();
        press("melvimex.configuration.section.client");
        assertNotNull(find("melvimex.configuration.blockOverrides.edit", 0));
        // The test lang file blanks this tooltip: no tooltip, not even the range line; others keep theirs.
        assertNull(find("melvimex.configuration.detailDistance", 0).getTooltip());
        assertNotNull(find("melvimex.configuration.detailMeshDistance", 0).getTooltip());
        // Closing the client section brings back the screen with the section buttons, which the
        // next press needs.
        Minecraft.getInstance().screen.onClose();
        press("melvimex.configuration.section.server");
        String edit = Language.getInstance().getOrDefault("melvimex.configuration.blockOverrides.edit");
        // Compared by text here because find would throw when nothing matches.
        assertTrue(widgets().stream().noneMatch(w -> w.getMessage().getString().equals(edit)));
    }

    @Test
    void doneSavesTheEditedOverrideAndRemeshesCancelSavesNothing() throws Throwable {
        if (InGame.relaunch(this, "doneSavesTheEditedOverrideAndRemeshesCancelSavesNothing")) return;
        // One stone block, shown and settled, so every section is compiled and clean before the
        // edit and dirtySections has a clean baseline.
        Scene scene = new Scene();
        scene.server.setBlock(new BlockPos(2, 2, 2), Blocks.STONE.defaultBlockState(), 3);
        scene.show(2, 6, -4, 0, 30);
        scene.settle();
        open();
        press("melvimex.configuration.section.client");
        press("melvimex.configuration.blockOverrides.edit");
        assertNotNull(find("melvimex.blockOverrides.empty", 0));
        press("melvimex.blockOverrides.add");
        // The search box has the focus; this part of an id matches only minecraft:gravel.
        "minecraft:grav".chars().forEach(c -> Minecraft.getInstance().screen.charTyped((char) c));
        // Only BlockButton widgets are block results, so exactly one result must remain after the
        // search.
        assertEquals(List.of("Gravel"), widgets().stream().filter(w -> w instanceof BlockButton)
                .map(w -> w.getMessage().getString()).toList());
        press("block.minecraft.gravel");
        // Offset 1 takes the edit box that follows the displacement label.
        EditBox box = (EditBox) find("melvimex.blockOverride.displacement", 1);
        "0.05.".chars().forEach(c -> box.charTyped((char) c));
        // "0.05." is no number: red, and the 0.05 stored before stays.
        assertEquals(0xFFFF5555, box.getTextColor());
        ((AbstractButton) find("melvimex.blockOverride.meshes.mode", 1)).onPress();
        assertEquals("None", find("melvimex.blockOverride.meshes.mode", 1).getMessage().getString());
        // The first Done closes the override editor back to the list, which now shows gravel;
        // nothing is remeshed yet.
        press("gui.done");
        assertNotNull(find("block.minecraft.gravel", 0));
        assertTrue(dirtySections().isEmpty());
        // The second Done closes the list and writes the file.
        press("gui.done");
        Path file = FMLPaths.CONFIGDIR.get().resolve("melvimex-detail-overrides.json");
        String saved = Files.readString(file);
        // The texts are parsed before comparing so formatting does not matter; 0.05 shows the
        // invalid "0.05." was never stored.
        assertEquals(JsonParser.parseString("{\"overrides\": [{\"block\": \"minecraft:gravel\", "
                + "\"displacement\": 0.05, \"detail_meshes\": \"none\"}]}"), JsonParser.parseString(saved));
        // The remesh only shows after a client tick.
        scene.minecraft.tick();
        assertFalse(dirtySections().isEmpty());

        press("melvimex.configuration.blockOverrides.edit");
        press("melvimex.blockOverrides.remove");
        assertNotNull(find("melvimex.blockOverrides.empty", 0));
        press("gui.cancel");
        // Remove followed by Cancel must leave the file byte for byte as saved.
        assertEquals(saved, Files.readString(file));
    }

    private static List<RenderSection> dirtySections() {
        // Sections marked dirty are those waiting to be rebuilt.
        return Minecraft.getInstance().levelRenderer.getSections().stream().filter(RenderSection::isDirty).toList();
    }

    private static void open() {
        ModContainer mod = ModList.get().getModContainerById("melvimex").orElseThrow();
        // Opens the screen from the factory the mod registers, with no parent screen.
        Minecraft.getInstance().setScreen(
                mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
    }

    /** The open screen's widgets, list rows included; asserts every text on them is translated. */
    private static List<AbstractWidget> widgets() {
        Screen screen = Minecraft.getInstance().screen;
        List<AbstractWidget> all = new ArrayList<>();
        for (Object child : screen.children()) {
            if (child instanceof OptionsList list) {
                // List rows are flattened into their widgets. Any other child is cast, so a child
                // that is not a widget throws ClassCastException.
                list.children().forEach(row -> all.addAll(row.children()));
            } else {
                all.add((AbstractWidget) child);
            }
        }
        List<Component> texts = new ArrayList<>(List.of(screen.getTitle()));
        for (AbstractWidget widget : all) {
            texts.add(widget.getMessage());
            if (widget.getTooltip() != null) texts.add(widget.getTooltip().getMessage());
            if (widget instanceof EditBox box && box.getHint() != null) texts.add(box.getHint());
        }
        // A dotted lowercase key such as "gui.done" anywhere in a text fails the assertion with
        // that text as its message; "Done" passes.
        texts.forEach(text -> assertFalse(RAW_KEY.matcher(text.getString()).find(), text.getString()));
        return all;
    }

    /** The widget offset places after the first one showing the English text of key. */
    private static AbstractWidget find(String key, int offset) {
        // An untranslated key comes back as the key itself, and then only a widget showing that
        // raw key would match.
        String text = Language.getInstance().getOrDefault(key);
        List<AbstractWidget> all = widgets();
        for (int i = 0; i < all.size(); i++) {
            // The first match wins. The offset counts through the flattened list, so an offset
            // past its end throws IndexOutOfBoundsException.
            if (all.get(i).getMessage().getString().equals(text)) return all.get(i + offset);
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Fails with ClassCastException if the widget found is not a button.
     */
    private static void press(String key) {
        ((AbstractButton) find(key, 0)).onPress();
    }
}
