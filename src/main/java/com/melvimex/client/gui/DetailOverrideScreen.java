/*
 * Edits one block override by changing its JSON fields in place, so every change lands straight in
 * the entry owned by the list screen. The relief section has one number box per parameter; a blank
 * box removes the key, a valid number stores it, and every hint shows the value that then applies.
 * The mesh section depends on the detail_meshes field: absent means the profile's meshes, a JSON
 * object means custom settings edited directly inside it, and any other value means none. Changes
 * that alter the layout, such as switching mode, removing a block, or coming back from the block
 * picker, rebuild the list and keep its scroll position.
 */
package com.melvimex.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melvimex.client.material.DetailMeshes;
import com.melvimex.client.material.DetailOverrides;
import com.melvimex.client.material.DetailParams;
import com.melvimex.client.material.DetailProfiles;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Editor for one block's detail overrides. It writes plain JSON fields back into
 * the entry handed in by its parent, so the parent decides whether anything was
 * changed by comparing before and after. */
final class DetailOverrideScreen extends OptionsSubScreen {
    /**
     * Colours are ARGB with full alpha; a box turns INVALID_COLOR while its text is non-blank and
     * does not parse.
     */
    private static final int LABEL_COLOR = 0xFFFFFFFF;
    private static final int VALID_COLOR = 0xFFE0E0E0;
    private static final int INVALID_COLOR = 0xFFFF5555;
    private static final String MESHES = "detail_meshes";

    /** The relief parameters with the range shown in their tooltips. */
    private static final List<Param> PARAMS = List.of(
            new Param("displacement", DetailParams::displacement, 0.0f, 0.2f),
            new Param("end_displacement", DetailParams::endDisplacement, 0.0f, 0.2f),
            new Param("joint_sharpness", DetailParams::jointSharpness, 0.0f, 1.0f),
            new Param("joint_coverage", DetailParams::jointCoverage, 0.02f, 0.6f),
            new Param("edge_wear", DetailParams::edgeWear, 0.0f, 0.1f),
            new Param("surface_noise", DetailParams::surfaceNoise, 0.0f, 0.05f),
            new Param("rounding", DetailParams::rounding, 0.0f, 0.2f));

    /**
     * The entry being edited; it is shared with the list screen, which compares it before and
     * after.
     */
    private final DetailOverrides.Override override;
    private final DetailProfiles profiles;
    /**
     * Null when the override's id is not a registered block; hints then start from
     * DetailParams.DEFAULT and profile meshes are treated as absent.
     */
    private final @Nullable Block block;
    /** One box per relief parameter, so their hints can be updated without
     * rebuilding the list. */
    private final List<EditBox> paramBoxes = new ArrayList<>();

    DetailOverrideScreen(Screen parent, DetailOverrides.Override override, DetailProfiles profiles) {
        super(parent, Minecraft.getInstance().options,
                Component.translatable("melvimex.blockOverride.title", name(override.block())));
        this.override = override;
        this.profiles = profiles;
        this.block = DetailOverridesScreen.block(override.block());
    }

    /**
     * Unknown ids fall back to their literal text for the title.
     */
    private static Component name(Identifier id) {
        Block block = DetailOverridesScreen.block(id);
        return block != null ? block.getName() : Component.literal(id.toString());
    }

    /**
     * Returns the live object rather than a copy, so every add or remove here changes the override
     * itself.
     */
    private JsonObject fields() {
        return override.fields();
    }

    @Override
    protected void addOptions() {
        // addOptions runs again on every rebuild, so the boxes are cleared first to keep their
        // order in step with PARAMS for updateHints.
        paramBoxes.clear();
        list.addHeader(Component.translatable("melvimex.blockOverride.relief"));
        note(Component.translatable("melvimex.blockOverride.relief.note"));
        for (Param param : PARAMS) {
            EditBox box = numberBox(fields().has(param.key)
                    ? fields().get(param.key).getAsString() : "", text -> {
                // Blank text removes the key, so the profile's value applies again; text that does
                // not parse leaves the last valid stored value in place.
                Float value = parse(text);
                if (text.isBlank()) {
                    fields().remove(param.key);
                } else if (value != null) {
                    fields().addProperty(param.key, value);
                }
                updateHints();
            });
            paramBoxes.add(box);
            row(Component.translatable("melvimex.blockOverride." + param.key),
                    withRange(Component.translatable("melvimex.blockOverride." + param.key
                            + ".tooltip"), param), box);
        }
        updateHints();

        list.addHeader(Component.translatable("melvimex.blockOverride.meshes"));
        note(Component.translatable("melvimex.blockOverride.meshes.note"));
        // The mode is worked out from the fields on each rebuild rather than kept in a field.
        Mode mode = mode();
        CycleButton<Mode> modeButton = CycleButton.<Mode>builder(Mode::label, mode)
                .withValues(Mode.values()).displayOnlyValue()
                .create(0, 0, 150, 20, Component.translatable("melvimex.blockOverride.meshes.mode"),
                        (button, value) -> {
                            // The rows under the mode button differ per mode, so the field is
                            // changed first and then the whole list is rebuilt.
                            setMode(value);
                            refresh();
                        });
        row(Component.translatable("melvimex.blockOverride.meshes.mode"),
                Component.translatable("melvimex.blockOverride.meshes.mode.tooltip"), modeButton);
        switch (mode) {
            case PROFILE -> note(profileMeshes());
            // getAsJsonObject is safe here because CUSTOM is chosen only when the field is an
            // object.
            case CUSTOM -> addCustomMeshes(fields().getAsJsonObject(MESHES));
            case NONE -> {}
        }
    }

    /**
     * Edits the detail_meshes object in place; the fallback strings are shown only as hints and
     * are never stored.
     */
    private void addCustomMeshes(JsonObject meshes) {
        numberRow(meshes, "density", "8");
        numberRow(meshes, "random_scale", "0.15");
        numberRow(meshes, "max_slope", "105");
        vectorRow(meshes, "translation", "0 0 0");
        vectorRow(meshes, "rotation", "0 0 0");
        vectorRow(meshes, "scale", "1");

        list.addHeader(Component.translatable("melvimex.blockOverride.blocks"));
        // A missing or non-array blocks value is replaced with an empty array, and writing it back
        // ensures later adds and removes change the stored array.
        JsonArray blocks = meshes.has("blocks") && meshes.get("blocks").isJsonArray()
                ? meshes.getAsJsonArray("blocks") : new JsonArray();
        meshes.add("blocks", blocks);
        if (blocks.isEmpty()) {
            note(Component.translatable("melvimex.blockOverride.blocks.empty"));
        }
        for (int i = 0; i < blocks.size(); i++) {
            int index = i;
            // tryParse returns null for a malformed string, and that entry is then shown as a red
            // button with its raw text.
            Identifier id = Identifier.tryParse(blocks.get(i).getAsString());
            Block picked = id == null ? null : DetailOverridesScreen.block(id);
            // Replacing needs no explicit rebuild, because returning to this screen through
            // added() rebuilds the list.
            Button.OnPress replace = button -> pickBlock(chosen ->
                    blocks.set(index, new JsonPrimitive(chosen.toString())));
            Button shown = picked != null
                    ? new BlockButton(picked, 150, replace)
                    : Button.builder(Component.literal(blocks.get(i).getAsString())
                            .withStyle(ChatFormatting.RED), replace).width(150).build();
            Button remove = Button.builder(
                    Component.translatable("melvimex.blockOverrides.remove"), button -> {
                        // Removing shifts later entries down, so the list is rebuilt to give every
                        // row its new index.
                        blocks.remove(index);
                        refresh();
                    }).width(150).build();
            list.addSmall(shown, remove);
        }
        list.addSmall(Button.builder(Component.translatable("melvimex.blockOverride.blocks.add"),
                button -> pickBlock(chosen -> blocks.add(chosen.toString())))
                .width(310).build(), null);
    }

    /**
     * After the callback runs, this screen is set again, and added() then rebuilds the list so the
     * change shows.
     */
    private void pickBlock(Consumer<Identifier> then) {
        minecraft.setScreen(new BlockPickerScreen(this,
                Component.translatable("melvimex.blockOverride.blocks.pick"), id -> {
                    then.accept(id);
                    minecraft.setScreen(this);
                }));
    }

    /**
     * Works like a relief box but does not update hints, since mesh values have no profile-derived
     * hint.
     */
    private void numberRow(JsonObject meshes, String key, String fallback) {
        EditBox box = numberBox(meshes.has(key) ? meshes.get(key).getAsString() : "", text -> {
            Float value = parse(text);
            if (text.isBlank()) {
                meshes.remove(key);
            } else if (value != null) {
                meshes.addProperty(key, value);
            }
        });
        box.setHint(Component.literal(fallback).withStyle(ChatFormatting.DARK_GRAY));
        row(Component.translatable("melvimex.blockOverride." + key),
                Component.translatable("melvimex.blockOverride." + key + ".tooltip"), box);
    }

    /** Vectors are shown and entered as a single line of one or three numbers;
     * a single number is stored as a plain value, three as an array. */
    private void vectorRow(JsonObject meshes, String key, String fallback) {
        // Read once only for the starting text; the responder looks transform up again each time,
        // because earlier edits may have removed or replaced it.
        JsonObject transform = meshes.has("transform") ? meshes.getAsJsonObject("transform") : null;
        String current = "";
        if (transform != null && transform.has(key)) {
            JsonElement value = transform.get(key);
            if (value.isJsonArray()) {
                List<String> parts = new ArrayList<>();
                for (JsonElement part : value.getAsJsonArray()) {
                    parts.add(part.getAsString());
                }
                current = String.join(" ", parts);
            } else {
                current = value.getAsString();
            }
        }
        // No number callback is passed, because "1 2 3" is not a single float; the vector
        // responder below sets the colour instead.
        EditBox box = numberBox(current, null);
        box.setResponder(text -> {
            float[] vector = parseVector(text);
            box.setTextColor(text.isBlank() || vector != null ? VALID_COLOR : INVALID_COLOR);
            JsonObject t = meshes.has("transform")
                    ? meshes.getAsJsonObject("transform") : new JsonObject();
            if (text.isBlank()) {
                t.remove(key);
            } else if (vector != null) {
                // For example, "2" is stored as 2.0 and "1 2 3" as the array [1.0, 2.0, 3.0].
                if (vector.length == 1) {
                    t.addProperty(key, vector[0]);
                } else {
                    JsonArray array = new JsonArray();
                    for (float v : vector) {
                        array.add(v);
                    }
                    t.add(key, array);
                }
            }
            // An emptied transform is removed rather than left as an empty object.
            if (t.isEmpty()) {
                meshes.remove("transform");
            } else {
                meshes.add("transform", t);
            }
        });
        box.setHint(Component.literal(fallback).withStyle(ChatFormatting.DARK_GRAY));
        row(Component.translatable("melvimex.blockOverride." + key),
                Component.translatable("melvimex.blockOverride." + key + ".tooltip"), box);
    }

    /**
     * The value is set before the responder is attached, so filling in the starting text writes
     * nothing back.
     */
    private EditBox numberBox(String value, @Nullable Consumer<String> onChange) {
        EditBox box = new EditBox(font, 150, 20, Component.empty());
        box.setMaxLength(48);
        // Text containing any other character is rejected, so typing a letter leaves the box
        // unchanged.
        box.setFilter(text -> text.matches("[0-9eE.,+\\- ]*"));
        box.setValue(value);
        if (onChange != null) {
            box.setResponder(text -> {
                box.setTextColor(text.isBlank() || parse(text) != null
                        ? VALID_COLOR : INVALID_COLOR);
                onChange.accept(text);
            });
        }
        return box;
    }

    /**
     * The label and the widget share one tooltip, so hovering either explains the row.
     */
    private void row(Component label, Component tooltip, AbstractWidget widget) {
        StringWidget text = new StringWidget(150, 20, label.copy().withColor(LABEL_COLOR), font);
        text.setTooltip(Tooltip.create(tooltip));
        widget.setTooltip(Tooltip.create(tooltip));
        list.addSmall(text, widget);
    }

    /**
     * Texts whose string is blank add no row at all.
     */
    private void note(Component text) {
        if (text.getString().isBlank()) {
            return;
        }
        list.addSmall(new StringWidget(310, 20,
                text.copy().withStyle(ChatFormatting.GRAY), font), null);
    }

    /**
     * For joint_coverage the range reads "0.02" to "0.6"; it is appended on a new line unless the
     * tooltip itself is blank.
     */
    private static Component withRange(Component tooltip, Param param) {
        Component range = Component.translatable("melvimex.blockOverride.range",
                format(param.min), format(param.max)).withStyle(ChatFormatting.GRAY);
        return tooltip.getString().isBlank() ? range : tooltip.copy().append("\n").append(range);
    }

    /**
     * DetailParams.read gets the edited fields and a base of the block's profile, or DEFAULT for
     * an unknown block; each hint shows the resulting value, so an empty box tells what applies
     * without it.
     */
    private void updateHints() {
        DetailParams applied = DetailParams.read(fields(),
                block != null ? profiles.of(block) : DetailParams.DEFAULT);
        for (int i = 0; i < paramBoxes.size(); i++) {
            // Relies on paramBoxes being filled in PARAMS order, one box per parameter.
            paramBoxes.get(i).setHint(Component.literal(format(PARAMS.get(i).value.apply(applied)))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * A missing field gives PROFILE, an object gives CUSTOM, and anything else, such as the NONE
     * marker, gives NONE.
     */
    private Mode mode() {
        JsonElement meshes = fields().get(MESHES);
        if (meshes == null) {
            return Mode.PROFILE;
        }
        return meshes.isJsonObject() ? Mode.CUSTOM : Mode.NONE;
    }

    private void setMode(Mode mode) {
        switch (mode) {
            case PROFILE -> fields().remove(MESHES);
            case NONE -> fields().addProperty(MESHES, DetailOverrides.NONE);
            case CUSTOM -> {
                // Start from the profile's own mesh settings when it has any.
                JsonObject start = block != null ? profiles.profileDetailMeshesJson(block) : null;
                // Without profile settings, custom mode starts from an object holding only an
                // empty blocks list.
                if (start == null) {
                    start = new JsonObject();
                    start.add("blocks", new JsonArray());
                }
                fields().add(MESHES, start);
            }
        }
    }

    /**
     * Summarises the profile's meshes as their block paths joined by commas, plus the density.
     */
    private Component profileMeshes() {
        DetailMeshes meshes = block != null ? profiles.detailMeshesOf(block) : null;
        if (meshes == null) {
            return Component.translatable("melvimex.blockOverride.meshes.profile.none");
        }
        List<String> names = new ArrayList<>();
        for (BlockState state : meshes.blocks()) {
            names.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        }
        return Component.translatable("melvimex.blockOverride.meshes.profile.some",
                String.join(", ", names), format(meshes.density()));
    }

    @Override
    public void added() {
        // Runs again each time the screen comes back from the block picker, so picks made there
        // appear.
        super.added();
        refresh();
    }

    private void refresh() {
        if (list == null) {
            return;
        }
        // The scroll position is saved before clearing and restored after, so a rebuild does not
        // jump the view.
        double scroll = list.scrollAmount();
        list.clearEntries();
        addOptions();
        list.setScrollAmount(scroll);
    }

    private static @Nullable Float parse(String text) {
        try {
            // A comma counts as the decimal point, so "0,05" gives 0.05; "1e40" overflows to
            // infinity and is rejected as null.
            float value = Float.parseFloat(text.trim().replace(',', '.'));
            return Float.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static float @Nullable [] parseVector(String text) {
        // Commas separate parts here, so "0,5" becomes two parts and is rejected, while "1, 2, 3"
        // gives three.
        String[] parts = text.trim().split("[\\s,]+");
        // Only one or three numbers are accepted; blank text splits into a single empty part,
        // which then fails to parse.
        if (parts.length != 1 && parts.length != 3) {
            return null;
        }
        float[] vector = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Float value = parse(parts[i]);
            if (value == null) {
                return null;
            }
            vector[i] = value;
        }
        return vector;
    }

    private static String format(float value) {
        // Going through the float's shortest string drops float noise: 0.2f gives "0.2", 8.0f
        // gives "8", and 105.0f gives "105" instead of an exponent form.
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * value pulls one parameter out of the applied DetailParams for its hint; min and max appear
     * only in the tooltip and are not enforced on input.
     */
    private record Param(String key, Function<DetailParams, Float> value,
                         float min, float max) {}

    private enum Mode {
        PROFILE, NONE, CUSTOM;

        /**
         * For example, PROFILE uses the key "melvimex.blockOverride.meshes.profile".
         */
        Component label() {
            return Component.translatable("melvimex.blockOverride.meshes." + name().toLowerCase(
                    Locale.ROOT));
        }
    }
}
