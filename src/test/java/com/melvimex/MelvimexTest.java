/*
 * Tests that the mod loads and is wired up correctly. Each test starts with InGame.relaunch, which
 * returns true outside the game so the test ends there, and reruns the test in the game's class
 * loader. The first test checks the objects the two mod classes registered. The second test
 * rewrites the server config file and checks that both load and reload carry the new values into
 * MelvimexConfig.
 */
package com.melvimex;

import static org.junit.jupiter.api.Assertions.*;

import com.melvimex.client.ClientConfig;
import com.melvimex.client.render.VoxelPipeline;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import org.junit.jupiter.api.Test;

class MelvimexTest {
    /**
     * orElseThrow fails the test outright if no mod with this id is loaded.
     */
    private static ModContainer mod() {
        return ModList.get().getModContainerById(Melvimex.MODID).orElseThrow();
    }

    @Test
    void loaderConstructsBothModClasses() throws Throwable {
        if (InGame.relaunch(this, "loaderConstructsBothModClasses")) return;
        // Melvimex registers the server config, MelvimexClient the client one and its mod-bus listeners.
        assertSame(MelvimexConfig.SPEC, mod().getConfigs().get(ModConfig.Type.SERVER).getSpec());
        assertSame(ClientConfig.SPEC, mod().getConfigs().get(ModConfig.Type.CLIENT).getSpec());
        // A fresh event only gains pipelines from listeners on the mod bus, so finding PIPELINE
        // shows the client class registered its listener there.
        var pipelines = new RegisterRenderPipelinesEvent();
        Launcher.modBus().post(pipelines);
        assertTrue(pipelines.getPipelines().contains(VoxelPipeline.PIPELINE));
    }

    /** Writes gravity and smoothCollision into config/melvimex-server.toml. */
    private static void write(ModConfig config, String gravity, boolean smooth) throws Exception {
        Path file = config.getFullPath();
        // (?m) anchors ^ and $ at every line, so the whole value after "gravity = " is replaced
        // and any indent kept; a file without the key is left unchanged.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*gravity = ).*$", "$1" + gravity)
                .replaceAll("(?m)^(\\s*smoothCollision = ).*$", "$1" + smooth));
    }

    @Test
    void serverConfigFileReachesTheSettings() throws Throwable {
        if (InGame.relaunch(this, "serverConfigFileReachesTheSettings")) return;
        ModConfig config = mod().getConfigs().get(ModConfig.Type.SERVER);
        write(config, "20.5", false);
        // Loading reads the file just written, so gravity is 20.5 and smoothCollision is false.
        ConfigTracker.load(config);
        assertEquals(20.5, MelvimexConfig.GRAVITY.get());
        assertFalse(MelvimexConfig.smoothCollision);
        write(config, "3.0", true);
        // Reload must bring a second change through as well. smoothCollision is read as a plain
        // field rather than through get(), so this checks the value is copied again on reload.
        ConfigTracker.reload(config);
        assertEquals(3.0, MelvimexConfig.GRAVITY.get());
        assertTrue(MelvimexConfig.smoothCollision);
    }
}
