/*
 * Shows every per-block detail override with an edit button and a remove button, plus an add entry
 * that goes through the block picker. Each loaded entry passes through copy() before editing, and
 * a describe() snapshot of the list is taken at load time. Editor screens change entries in place,
 * and on return the list is rebuilt. On close, unless Cancel was pressed, the current describe()
 * text is compared with the snapshot, and only when they differ is the list saved, the material
 * registry invalidated, and everything remeshed.
 */
package com.melvimex.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvimex.client.MelvimexClient;
import com.melvimex.client.material.DetailOverrides;
import com.melvimex.client.material.DetailProfiles;
import com.melvimex.client.material.MaterialRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/** Lists per-block detail overrides and opens an editor for each one. A copy of
 * the file is edited and only written out when the list actually changed. */
final class DetailOverridesScreen extends OptionsSubScreen {
    private final List<DetailOverrides.Override> overrides = new ArrayList<>();
    /**
     * The describe() text at load time; an edit that is later undone gives the same text, so
     * nothing is saved.
     */
    private final String saved;
    private final DetailProfiles profiles;
    /**
     * Set only by Cancel, so that onClose drops every change.
     */
    private boolean cancelled;

    DetailOverridesScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options,
                Component.translatable("melvimex.blockOverrides.title"));
        for (DetailOverrides.Override override : DetailOverrides.load()) {
            overrides.add(override.copy());
        }
        this.saved = DetailOverrides.describe(overrides);
        // Loaded once here and passed to every editor for its hints and profile meshes.
        this.profiles = DetailProfiles.load(Minecraft.getInstance().getResourceManager(), List.of());
    }

    @Override
    protected void addOptions() {
        list.addHeader(Component.translatable("melvimex.blockOverrides.header"));
        if (overrides.isEmpty()) {
            list.addSmall(new StringWidget(310, 20,
                    Component.translatable("melvimex.blockOverrides.empty")
                            .withStyle(ChatFormatting.GRAY), font), null);
        }
        for (DetailOverrides.Override override : overrides) {
            Block block = block(override.block());
            // An unregistered id is shown as a plain button with its raw id.
            AbstractWidget edit = block != null
                    ? new BlockButton(block, 150, button -> edit(override))
                    : Button.builder(Component.literal(override.block().toString()),
                            button -> edit(override)).width(150).build();
            edit.setTooltip(Tooltip.create(summary(override)));
            Button remove = Button.builder(
                            Component.translatable("melvimex.blockOverrides.remove"), button -> {
                                overrides.remove(override);
                                // Rebuilt at once, since the remove button's own row must go away.
                                refresh();
                            }).width(150).build();
            list.addSmall(edit, remove);
        }
        list.addSmall(Button.builder(Component.translatable("melvimex.blockOverrides.add"),
                        button -> pick()).width(310).build(), null);
    }

    @Override
    protected void addFooter() {
        LinearLayout footer = (LinearLayout) layout.addToFooter(LinearLayout.horizontal().spacing(8));
        footer.addChild(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .width(150).build());
        footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> {
            cancelled = true;
            onClose();
        }).width(150).build());
    }

    @Override
    public void added() {
        // Runs again each time an editor or the picker returns here, so summaries and new entries
        // are current.
        super.added();
        refresh();
    }

    private void refresh() {
        if (list == null) {
            return;
        }
        double scroll = list.scrollAmount();
        list.clearEntries();
        addOptions();
        list.setScrollAmount(scroll);
    }

    private void pick() {
        minecraft.setScreen(new BlockPickerScreen(this,
                Component.translatable("melvimex.blockOverrides.pick"), id -> {
                    DetailOverrides.Override override = null;
                    // Picking a block that already has an entry opens that entry, so no second one
                    // is added for the same id.
                    for (DetailOverrides.Override existing : overrides) {
                        if (existing.block().equals(id)) {
                            override = existing;
                        }
                    }
                    // A new entry is added before the editor opens, so it stays in the list even
                    // if left empty.
                    if (override == null) {
                        override = new DetailOverrides.Override(id,
                                new JsonObject());
                        overrides.add(override);
                    }
                    edit(override);
                }));
    }

    private void edit(DetailOverrides.Override override) {
        minecraft.setScreen(new DetailOverrideScreen(this, override, profiles));
    }

    @Override
    public void onClose() {
        // The save happens first, then the registry is invalidated and the world remeshed, all
        // only when the text changed.
        if (!cancelled && !DetailOverrides.describe(overrides).equals(saved)) {
            DetailOverrides.save(overrides);
            MaterialRegistry.invalidate();
            MelvimexClient.remeshAll();
        }
        super.onClose();
    }

    static @Nullable Block block(Identifier id) {
        // Unregistered ids give null instead of an empty Optional.
        return BuiltInRegistries.BLOCK.get(id).map(Holder::value).orElse(null);
    }

    /**
     * Builds the tooltip as the id in bold and then one line per field; an object value such as
     * custom meshes is shown by its block count, and any other value as its string, for example
     * "displacement: 0.1".
     */
    private static Component summary(DetailOverrides.Override override) {
        MutableComponent text = Component.literal(override.block().toString())
                .withStyle(ChatFormatting.BOLD);
        if (override.fields().isEmpty()) {
            return text.append(Component.literal("\n"))
                    .append(Component.translatable("melvimex.blockOverrides.nothing")
                            .withStyle(ChatFormatting.GRAY));
        }
        for (Map.Entry<String, JsonElement> field
                : override.fields().entrySet()) {
            JsonElement value = field.getValue();
            String shown;
            if (value.isJsonObject()) {
                JsonObject meshes = value.getAsJsonObject();
                int blocks = meshes.has("blocks") ? meshes.getAsJsonArray("blocks").size() : 0;
                shown = Component.translatable("melvimex.blockOverrides.meshes", blocks).getString();
            } else {
                shown = value.getAsString();
            }
            text.append(Component.literal("\n" + field.getKey() + ": " + shown));
        }
        return text;
    }
}
