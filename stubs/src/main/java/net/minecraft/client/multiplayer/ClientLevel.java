// Stand-in for the host, Minecraft: the client's copy of the level, read by the renderer and the section compiler.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkCache = new ClientChunkCache(this);
    private int skyFlashTime;

    public ClientLevel(DimensionType dimensionType) {
        super(dimensionType, true);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(this));
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkCache;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }

    /** One client tick: time, the sky flash fading, entities, light; LevelTickEvent.Pre before and Post after. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        tickTime();
        if (skyFlashTime > 0) skyFlashTime--;
        tickEntities();
        runLightUpdates();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Block ticks run on the server only.
    }

    /** Light is brought up to date with each change, so the renderer hears of it on this thread. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        boolean changed = super.setBlock(pos, state, flags, recursionLeft);
        if (changed) runLightUpdates();
        return changed;
    }

    /** A block change sent by the server. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        setBlock(pos, state, flags | Block.UPDATE_KNOWN_SHAPE);
    }

    /** A chunk sent by the server: its blocks and light replace this level's copy. */
    public void receiveChunk(LevelChunk chunk) {
        LevelChunk mine = getChunk(chunk.getPos().x(), chunk.getPos().z());
        mine.copyFrom(chunk);
        LevelRenderer renderer = renderer();
        if (renderer != null) renderer.onChunkLoaded(chunk.getPos());
    }

    public void syncFromServer(long dayTime, float rain, float thunder) {
        this.dayTime = dayTime;
        this.rainLevel = rain;
        this.thunderLevel = thunder;
    }

    /** The renderer drawing this level, when it is the one Minecraft shows. */
    private @Nullable LevelRenderer renderer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.level == this ? minecraft.levelRenderer : null;
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state, int flags) {
        LevelRenderer renderer = renderer();
        if (renderer != null) renderer.blockChanged(this, pos, old, state, flags);
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        LevelRenderer renderer = renderer();
        if (renderer != null) renderer.onChunkLoaded(chunk.getPos());
    }

    @Override
    protected void onChunkUnloaded(LevelChunk chunk) {
        LevelRenderer renderer = renderer();
        if (renderer != null) renderer.onChunkUnloaded(chunk.getPos());
    }

    @Override
    protected void onLightChanged(LongSet sections) {
        LevelRenderer renderer = renderer();
        if (renderer == null) return;
        for (LongIterator it = sections.iterator(); it.hasNext(); ) {
            long section = it.nextLong();
            renderer.setSectionDirty(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
        }
    }
}
