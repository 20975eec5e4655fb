// Stand-in for the host, NeoForge: the configuration screen built from a mod's registered configs.
package net.neoforged.neoforge.client.gui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/** The root: one button per registered config type, each opening that config's section. */
public class ConfigurationScreen extends OptionsSubScreen {
    private final ModContainer container;
    private final SectionFactory sections;

    public ConfigurationScreen(ModContainer container, Screen parent, SectionFactory sections) {
        super(parent, Minecraft.getInstance().options,
                Component.translatable(container.getModId() + ".configuration.title"));
        this.container = container;
        this.sections = sections;
    }

    @Override
    protected void addOptions() {
        for (Map.Entry<ModConfig.Type, ModConfig> entry : container.getConfigs().entrySet()) {
            Component title = Component.translatable(container.getModId() + ".configuration.section."
                    + entry.getKey().name().toLowerCase(Locale.ROOT));
            list.addSmall(Button.builder(title, button -> minecraft.setScreen(
                    sections.create(this, entry.getKey(), entry.getValue(), title))).width(310).build(), null);
        }
    }

    @FunctionalInterface
    public interface SectionFactory {
        ConfigurationSectionScreen create(Screen parent, ModConfig.Type type, ModConfig config, Component title);
    }

    /** One config: a widget per value, then the synthetic elements. Done saves the changes and fires Reloading. */
    public static class ConfigurationSectionScreen extends OptionsSubScreen {
        private static final int VALID_COLOR = 0xFFE0E0E0;
        private static final int INVALID_COLOR = 0xFFFF5555;
        private final ModConfig config;
        /** Edits not saved yet; kept across rebuilds of the screen. */
        private final Map<ModConfigSpec.ConfigValue<?>, Object> changes = new LinkedHashMap<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
            super(parent, Minecraft.getInstance().options, title);
            this.config = config;
        }

        protected String getTranslationKey(String key) {
            return config.getModId() + ".configuration." + key;
        }

        /** Empty when the translation is missing; a blank one still shows the range. */
        protected Component getTooltipComponent(String key, ModConfigSpec.@Nullable Range<?> range) {
            String tooltipKey = getTranslationKey(key) + ".tooltip";
            if (!Language.getInstance().has(tooltipKey)) {
                return Component.empty();
            }
            MutableComponent tooltip = Component.translatable(tooltipKey);
            if (range != null) {
                tooltip.append("\n").append(Component.translatable("neoforge.configuration.range",
                        range.getMin(), range.getMax()).withStyle(ChatFormatting.GRAY));
            }
            return tooltip;
        }

        protected Collection<? extends Element> createSyntheticValues() {
            return List.of();
        }

        @Override
        protected void addOptions() {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                String key = String.join(".", value.getPath());
                AbstractWidget widget = widget(value, Component.translatable(getTranslationKey(key)));
                if (widget != null) {
                    row(Component.translatable(getTranslationKey(key)), getTooltipComponent(key, value.getRange()), widget);
                }
            }
            for (Element element : createSyntheticValues()) {
                row(element.name(), element.tooltip(), element.widget());
            }
        }

        private void row(Component name, Component tooltip, AbstractWidget widget) {
            StringWidget label = new StringWidget(150, 20, name, font);
            if (!tooltip.getString().isBlank()) {
                label.setTooltip(Tooltip.create(tooltip));
                widget.setTooltip(Tooltip.create(tooltip));
            }
            list.addSmall(label, widget);
        }

        /**
         * Only boolean, enum and number values get a widget here; any other value gives null and
         * gets no row. NeoForge's screen also edits strings and lists and opens nested sections.
         */
        private @Nullable AbstractWidget widget(ModConfigSpec.ConfigValue<?> value, Component name) {
            Object current = changes.containsKey(value) ? changes.get(value) : value.get();
            if (current instanceof Boolean || current instanceof Enum<?>) {
                Object[] values = current instanceof Enum<?> e ? e.getDeclaringClass().getEnumConstants()
                        : new Object[] {true, false};
                return CycleButton.builder(ConfigurationSectionScreen::label, current).withValues(values)
                        .displayOnlyValue().create(0, 0, 150, 20, name, (button, picked) -> change(value, picked));
            }
            if (current instanceof Number) {
                EditBox box = new EditBox(font, 150, 20, name);
                box.setMaxLength(64);
                box.setValue(current.toString());
                box.setResponder(text -> {
                    Object parsed = parse(text, value);
                    box.setTextColor(parsed != null ? VALID_COLOR : INVALID_COLOR);
                    if (parsed != null) {
                        change(value, parsed);
                    } else {
                        // Invalid text changes nothing: the stored value stays.
                        changes.remove(value);
                    }
                });
                return box;
            }
            return null;
        }

        private static Component label(Object value) {
            if (value instanceof Boolean b) {
                return b ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
            }
            return Component.literal(value.toString());
        }

        private void change(ModConfigSpec.ConfigValue<?> value, Object picked) {
            if (picked.equals(value.get())) {
                changes.remove(value);
            } else {
                changes.put(value, picked);
            }
        }

        /** The number as the value's type; null when it is none or out of range. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static @Nullable Object parse(String text, ModConfigSpec.ConfigValue<?> value) {
            Object parsed;
            try {
                Object type = value.getDefault();
                String t = text.trim();
                // Not a ?: chain, which would promote every result to double.
                if (type instanceof Integer) {
                    parsed = Integer.valueOf(t);
                } else if (type instanceof Long) {
                    parsed = Long.valueOf(t);
                } else {
                    parsed = Double.valueOf(t);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            if (parsed instanceof Double d && !Double.isFinite(d)) {
                return null;
            }
            ModConfigSpec.Range range = value.getRange();
            if (range != null && (((Comparable) range.getMin()).compareTo(parsed) > 0
                    || ((Comparable) range.getMax()).compareTo(parsed) < 0)) {
                return null;
            }
            return parsed;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onClose() {
            if (!changes.isEmpty()) {
                changes.forEach((value, picked) -> ((ModConfigSpec.ConfigValue<Object>) value).set(picked));
                changes.clear();
                config.save();
                config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
            }
            super.onClose();
        }

        /**
         * The undoable flag is never read in this stub, which has no undo or reset buttons.
         * NeoForge's section screen offers both.
         */
        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
        }
    }
}
