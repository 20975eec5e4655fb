// Stand-in for the host, Minecraft: a level of chunked block states, light, block entities and entities.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    private static final Direction[] DIRECTIONS = Direction.values();

    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;

    protected Level(DimensionType dimensionType, boolean clientSide) {
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    /* ---- height ---- */

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getHeight() {
        return dimensionType.height();
    }

    /** The highest y inside the build height. */
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    @Override
    public int getMinSectionY() {
        return SectionPos.blockToSectionCoord(getMinY());
    }

    @Override
    public int getMaxSectionY() {
        return SectionPos.blockToSectionCoord(getMaxY());
    }

    public int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    public int getSectionIndex(int y) {
        return SectionPos.blockToSectionCoord(y) - getMinSectionY();
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    /* ---- chunks ---- */

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The chunk at chunk coordinates, loading an empty one when it is not there yet. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(chunkKey(x, z));
        // A missing chunk is made empty here, unlike Minecraft, where the chunk source loads it
        // from disk or generates it.
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(chunkKey(x, z), chunk);
            lightEngine.onChunkLoad(chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return chunks.get(chunkKey(x, z));
    }

    public List<LevelChunk> getLoadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    protected void onChunkLoaded(LevelChunk chunk) {
    }

    /** Drops a loaded chunk (and the entities in it) and posts ChunkEvent.Unload. */
    public void unloadChunk(int x, int z) {
        LevelChunk chunk = chunks.remove(chunkKey(x, z));
        if (chunk == null) return;
        for (Entity entity : entities) {
            BlockPos p = entity.blockPosition();
            if (SectionPos.blockToSectionCoord(p.getX()) == x && SectionPos.blockToSectionCoord(p.getZ()) == z) {
                entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        onChunkUnloaded(chunk);
    }

    protected void onChunkUnloaded(LevelChunk chunk) {
    }

    /** Closes the level: posts LevelEvent.Unload. */
    public void close() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public @Nullable BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ);
    }

    /* ---- blocks ---- */

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, unlike Minecraft, which gives void air
        // there, and an unloaded chunk reads as air instead of being loaded.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkNow(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = getChunkNow(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Flags: 1 notifies the six neighbours (neighborChanged), 2 sends the change to clients, 16
     * skips the neighbours' shape updates, 32 keeps blocks broken by shape updates from dropping.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == state) return false;
        updateLight(chunk, pos, old, state);
        if (old.getBlock() != state.getBlock()) {
            chunk.removeBlockEntity(pos);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockEntity(pos) == null) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                chunk.setBlockEntity(blockEntity);
            }
        }
        if (!clientSide) {
            state.onPlace(this, pos, old, false);
        }
        onBlockChanged(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            // Neighbours reshaped here are not notified again, which would cascade.
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    /** After a block at pos changed (ServerLevel sends it to clients, ClientLevel marks sections for redraw). */
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction order (down, up, north, south, west, east), unlike
        // Minecraft, which goes west, east, down, up, north, south through a queued updater.
        for (Direction d : DIRECTIONS) {
            BlockPos neighbor = pos.relative(d);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : DIRECTIONS) {
            BlockPos neighbor = pos.relative(d);
            BlockState old = getBlockState(neighbor);
            BlockState shaped = old.updateShape(this, this, neighbor, d.getOpposite(), pos, state, random);
            if (shaped != old) {
                if (shaped.isAir()) {
                    destroyBlock(neighbor, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, recursionLeft);
                } else {
                    setBlock(neighbor, shaped, flags, recursionLeft);
                }
            }
        }
    }

    private boolean destroyBlock(BlockPos pos, boolean dropBlock, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !clientSide && gameRules.get(GameRules.BLOCK_DROPS)) {
            // The drop is always one of the block's own item, unlike Minecraft, which rolls the
            // block's loot table.
            ItemStack stack = new ItemStack(state.getBlock());
            if (!stack.isEmpty()) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** The y above the highest block of the column that the heightmap kind counts; the min y for an empty or unloaded one. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkNow(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        if (chunk == null) return getMinY();
        for (int i = getSectionsCount() - 1; i >= 0; i--) {
            if (chunk.getSection(i).hasOnlyAir()) continue;
            int base = (getMinSectionY() + i) << 4;
            for (int y = base + 15; y >= base; y--) {
                if (type.isOpaque().test(chunk.getBlockState(x, y, z))) return y + 1;
            }
        }
        return getMinY();
    }

    /* ---- light ---- */

    /** Keeps each column's sky height up to date and queues the cells whose light may change. */
    private void updateLight(LevelChunk chunk, BlockPos pos, BlockState old, BlockState state) {
        int dim = state.getLightBlock();
        if (old.getLightBlock() == dim && old.getLightEmission() == state.getLightEmission()) return;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        lightEngine.checkBlock(pos);
        int top = chunk.skyTop(x, z);
        int newTop = top;
        if (dim > 0 && y >= top) {
            newTop = y + 1;
        } else if (dim == 0 && y == top - 1) {
            newTop = y;
            while (newTop > getMinY() && chunk.getBlockState(x, newTop - 1, z).getLightBlock() == 0) newTop--;
        }
        if (newTop != top) {
            chunk.setSkyTop(x, z, newTop);
            for (int yy = Math.min(top, newTop); yy < Math.max(top, newTop); yy++) {
                lightEngine.checkBlock(x, yy, z);
            }
        }
    }

    /** Applies queued light changes now. */
    public void runLightUpdates() {
        LongSet sections = lightEngine.runLightUpdates();
        if (!sections.isEmpty()) onLightChanged(sections);
    }

    /** After light changed in these sections (SectionPos longs). */
    protected void onLightChanged(LongSet sections) {
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Reading light first applies any queued updates, unlike Minecraft, where a read sees the
        // light as last computed.
        if (lightEngine.hasLightWork()) runLightUpdates();
        return lightEngine.getLight(layer == LightLayer.SKY, pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return dimensionType.skybox() == DimensionType.Skybox.NONE ? CardinalLighting.NETHER : CardinalLighting.DEFAULT;
    }

    /* ---- ticks ---- */

    @Override
    public abstract void scheduleTick(BlockPos pos, Block block, int delay);

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, oRainLevel, rainLevel);
    }

    public void setRainLevel(float level) {
        oRainLevel = rainLevel = Mth.clamp(level, 0.0F, 1.0F);
    }

    public float getThunderLevel(float partialTick) {
        return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        oThunderLevel = thunderLevel = Mth.clamp(level, 0.0F, 1.0F);
    }

    /** Advances the clocks; the previous weather values are kept for interpolation. */
    protected void tickTime() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        gameTime++;
        // Day time advances every tick here, unlike Minecraft, where a game rule can stop the
        // daylight cycle.
        dayTime++;
    }

    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        // Always the empty registry access, unlike Minecraft, whose levels return the game's
        // registries.
        return RegistryAccess.EMPTY;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /* ---- entities ---- */

    public boolean addFreshEntity(Entity entity) {
        // Every entity is accepted, with no join event and no duplicate check, unlike Minecraft
        // with NeoForge, where an entity can be refused and this then returns false.
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** All entities in the level, removed ones excluded. */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) all.add(entity);
        }
        return all;
    }

    /** Ticks every entity (those added meanwhile first tick next time) and drops the removed ones. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** The collision shapes of the loaded blocks touching the box, moved to their positions. */
    public List<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1, x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1, y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1, z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) continue;
                for (int y = Math.max(y0, getMinY()); y <= Math.min(y1, getMaxY()); y++) {
                    cursor.set(x, y, z);
                    BlockState state = getBlockState(cursor);
                    VoxelShape shape = state.getCollisionShape(this, cursor, context);
                    if (!shape.isEmpty()) shapes.add(shape.move(x, y, z));
                }
            }
        }
        return shapes;
    }
}
