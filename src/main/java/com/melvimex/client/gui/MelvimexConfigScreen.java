package com.melvimex.client.gui;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * The configuration GUI, built on the standard configuration screen. The
 * client section gets one more element, a button that opens the block
 * overrides screen.
 */
public final class MelvimexConfigScreen {
    private MelvimexConfigScreen() {
    }

    /**
     * Creates the root of the settings, one section per config file.
     *
     * @param container the Melvimex container
     * @param parent the screen it returns to
     * @return the screen
     */
    public static Screen create(ModContainer container, Screen parent) {
        // Every config type gets a Section, so the tooltip rule below holds in all sections, while
        // only the client section adds the button.
        return new ConfigurationScreen(container, parent, (screen, type, config, title) ->
                new Section(screen, type, config, title));
    }

    /**
     * One section. The overrides are a client thing, so only the client
     * section carries them.
     */
    private static final class Section extends ConfigurationScreen.ConfigurationSectionScreen {
        private final ModConfig.Type type;

        Section(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
            super(parent, type, config, title);
            this.type = type;
        }

        /**
         * The "-" default is not blank, so a key with no translation keeps the standard tooltip.
         * Only a translation that exists and is blank hides it.
         */
        @Override
        protected Component getTooltipComponent(String key, ModConfigSpec.@Nullable Range<?> range) {
            // A blank tooltip translation means the setting shows no
            // tooltip at all.
            if (Language.getInstance().getOrDefault(getTranslationKey(key) + ".tooltip", "-").isBlank()) {
                return Component.empty();
            }
            return super.getTooltipComponent(key, range);
        }

        /**
         * Non-client sections return an empty list, so the button appears only in the client
         * section.
         */
        protected Collection<? extends ConfigurationScreen.ConfigurationSectionScreen.Element> createSyntheticValues() {
            if (type != ModConfig.Type.CLIENT) {
                return List.of();
            }
            // The overrides screen gets this section as its parent, so closing it returns here.
            Button edit = Button.builder(Component.translatable("melvimex.configuration.blockOverrides.edit"),
                    button -> this.minecraft.setScreen(new DetailOverridesScreen(this))).width(150).build();
            return List.of(new ConfigurationScreen.ConfigurationSectionScreen.Element(
                    Component.translatable("melvimex.configuration.blockOverrides"),
                    Component.translatable("melvimex.configuration.blockOverrides.tooltip"), edit, false));
        }
    }
}
