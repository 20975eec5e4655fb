/*
 * Sets up the shared (both sides) part of the mod. It registers the server config and copies its
 * values whenever that config loads or reloads. It registers the detail leaf blocks on the mod
 * bus. On the game bus it drives BlockFalls from level ticks and level unloads. It also calls
 * BlockClass.invalidate after every tag reload, whether server data or a client tag packet.
 */
package com.melvimex;

import com.melvimex.world.BlockClass;
import com.melvimex.world.BlockFalls;
import com.melvimex.world.LeavesDetails;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

@Mod(Melvimex.MODID)
public final class Melvimex {
    public static final String MODID = "melvimex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Melvimex(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, MelvimexConfig.SPEC);

        modBus.addListener((ModConfigEvent.Loading event) -> {
            // The same mod bus also delivers load and reload events for the client config that
            // MelvimexClient registers. This spec identity check keeps MelvimexConfig.refresh from
            // running for those.
            if (event.getConfig().getSpec() == MelvimexConfig.SPEC) {
                MelvimexConfig.refresh();
            }
        });
        modBus.addListener((ModConfigEvent.Reloading event) -> {
            if (event.getConfig().getSpec() == MelvimexConfig.SPEC) {
                MelvimexConfig.refresh();
            }
        });

        LeavesDetails.register(modBus);

        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, BlockFalls::onLevelTick);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, BlockFalls::onLevelUnload);

        // Tag membership changes both when a server reloads its data and when a client receives
        // tag packets. BlockClass.invalidate is therefore hooked to both events, and on an
        // integrated server both can fire.
        NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.ServerDataLoad.class,
                event -> BlockClass.invalidate());
        NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.ClientPacketReceived.class,
                event -> BlockClass.invalidate());
    }
}
