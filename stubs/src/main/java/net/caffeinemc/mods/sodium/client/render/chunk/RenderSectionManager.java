// Stand-in for the host, Sodium: keeps the sections, turns dirty ones into build tasks and applies the results.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public class RenderSectionManager {
    private final ClientLevel level;
    private final Map<Long, RenderSection> sections = new HashMap<>();
    /** Dirty sections, each with whether its rebuild is important (built on the calling thread). */
    private final Map<RenderSection, Boolean> dirty = new LinkedHashMap<>();
    private final List<Future<ChunkBuildOutput>> building = new ArrayList<>();
    private final ExecutorService builder = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Sodium chunk builder");
        thread.setDaemon(true);
        return thread;
    });
    private int frame;

    public RenderSectionManager(ClientLevel level) {
        this.level = level;
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = this.sections.computeIfAbsent(SectionPos.asLong(x, y, z), key -> new RenderSection(x, y, z));
        this.dirty.merge(section, important, Boolean::logicalOr);
    }

    /** Starts a build for each dirty section, then applies the finished builds (all of them with {@code wait}). */
    public void updateChunks(boolean wait) {
        this.frame++;
        this.dirty.forEach((section, important) -> {
            ChunkBuilderMeshingTask task = this.createRebuildTask(section, this.frame, important);
            if (task == null) section.setMeshes(Map.of(), this.frame);
            else this.building.add(important ? CompletableFuture.completedFuture(task.execute()) : this.builder.submit(task::execute));
        });
        this.dirty.clear();
        for (Iterator<Future<ChunkBuildOutput>> it = this.building.iterator(); it.hasNext(); ) {
            Future<ChunkBuildOutput> future = it.next();
            if (!wait && !future.isDone()) continue;
            ChunkBuildOutput output;
            try {
                output = future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("Section build failed", e);
            }
            it.remove();
            // A newer build of the section may have landed first.
            if (output.buildFrame() >= output.render().getLastBuiltFrame()) output.render().setMeshes(output.meshes(), output.buildFrame());
        }
    }

    /**
     * A task meshing the section, or null when it holds only air. Copies the section into a {@link LevelSlice}
     * and posts NeoForge's {@link AddSectionGeometryEvent} on the calling thread.
     */
    public @Nullable ChunkBuilderMeshingTask createRebuildTask(RenderSection render, int frame, boolean blocking) {
        BlockPos origin = render.getOrigin();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean empty = true;
        for (int i = 0; i < 4096 && empty; i++) {
            empty = this.level.getBlockState(pos.set(origin.getX() + (i & 15), origin.getY() + (i >> 8), origin.getZ() + (i >> 4 & 15))).isAir();
        }
        if (empty) return null;
        LevelSlice slice = LevelSlice.prepare(this.level, SectionPos.of(render.getChunkX(), render.getChunkY(), render.getChunkZ()));
        AddSectionGeometryEvent event = new AddSectionGeometryEvent(origin, this.level);
        NeoForge.EVENT_BUS.post(event);
        return new ChunkBuilderMeshingTask(render, frame, slice, event.getAdditionalRenderers());
    }

    public @Nullable RenderSection getSection(int x, int y, int z) {
        return this.sections.get(SectionPos.asLong(x, y, z));
    }

    public Collection<RenderSection> getSections() {
        return this.sections.values();
    }

    public void destroy() {
        this.builder.shutdownNow();
    }
}
