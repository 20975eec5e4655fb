package com.melvimex.world;

import com.melvimex.Melvimex;
import com.melvimex.MelvimexConfig;
import com.melvimex.mixin.FallingBlockEntityAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Steps tracked falling blocks down one block at a time at the configured
 * gravity's pace, moving the real block (block entity included) instead of
 * leaving the fall to the {@link FallingBlockEntity}, which only follows along.
 * On landing the block is hurt, broken or handed to its {@link Fallable} hooks
 * the way {@code FallingBlockEntity} does it.
 */
public final class BlockFalls {

    /**
     * One instance per server level, made on the first tracked fall and dropped on unload; keyed
     * by identity, so a reloaded level gets a new entry.
     */
    private static final Map<ServerLevel, BlockFalls> BY_LEVEL = new IdentityHashMap<>();

    /**
     * Applied after each tick's move, so the distance covered per tick tends towards 50 ×
     * acceleration, e.g. 2 blocks at 0.04.
     */
    private static final double DRAG = 0.98;

    /** Update flags for clearing the slot a falling block leaves behind. */
    private static final int UPDATE_LEAVE = 259;

    private final ServerLevel level;
    /**
     * falls and byPos hold the same Fall objects; every add, move and removal must update both.
     */
    private final List<Fall> falls = new ArrayList<>();
    /** The same fallers, by current position. */
    private final Long2ObjectOpenHashMap<Fall> byPos = new Long2ObjectOpenHashMap<>();

    private BlockFalls(ServerLevel level) {
        this.level = level;
    }

    /** Whether the faller system owns {@code level}'s fall physics. */
    public static boolean handles(Level level) {
        // The spec is checked first so the toggle is read only once the config has loaded; client
        // levels always give false.
        return level instanceof ServerLevel && MelvimexConfig.SPEC.isLoaded()
                && MelvimexConfig.BLOCK_FALLING.getAsBoolean();
    }

    /** Takes over a freshly spawned falling block. */
    public static void track(ServerLevel level, FallingBlockEntity ghost) {
        // Created on first use, so levels that never see a fall are never ticked.
        BY_LEVEL.computeIfAbsent(level, BlockFalls::new).start(ghost);
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            BlockFalls falls = BY_LEVEL.get(level);
            if (falls != null) {
                falls.tick();
            }
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Its fallers die with the level; a later load starts fresh.
            BY_LEVEL.remove(level);
        }
    }

    private void start(FallingBlockEntity ghost) {
        BlockPos pos = ghost.blockPosition();
        // Keyed by the ghost's block position; a second ghost on the same spot keeps the faller's
        // start, distance and velocity.
        Fall existing = byPos.get(pos.asLong());
        if (existing != null) {
            // A faller already tracked here takes the new ghost and its state.
            existing.ghost = ghost;
            existing.carried = ghost.getBlockState();
        } else {
            // The Fall reads the level's state at pos, while what it carries comes from the ghost.
            Fall fall = new Fall(pos, level.getBlockState(pos), ghost);
            falls.add(fall);
            byPos.put(pos.asLong(), fall);
        }
    }

    private void tick() {
        if (falls.isEmpty()) {
            return;
        }
        // Added to velocity each tick; e.g. a gravity of 16 gives 0.04.
        double acceleration = MelvimexConfig.GRAVITY.getAsDouble() / 400.0;
        // Lowest first, so a column steps from the bottom up.
        falls.sort(Comparator.comparingInt(f -> f.pos.getY()));
        List<Fall> done = new ArrayList<>();
        // A snapshot: fallers added while the loop runs are first stepped next tick.
        for (Fall fall : List.copyOf(falls)) {
            boolean falling;
            try {
                falling = step(fall, acceleration);
            } catch (RuntimeException e) {
                // One bad block must not take the system with it: it stays put.
                Melvimex.LOGGER.error("Falling block at {} failed, leaving it in place", fall.pos, e);
                falling = false;
            }
            if (!falling) {
                // fall.pos is current here, since moveTo re-keys byPos on every move.
                byPos.remove(fall.pos.asLong());
                done.add(fall);
            }
        }
        falls.removeAll(done);
    }

    private boolean step(Fall fall, double acceleration) {
        if (!level.isLoaded(fall.pos)) {
            return false; // Unloaded: stop tracking it.
        }
        BlockState here = level.getBlockState(fall.pos);
        // Compared by block only, so a changed state of the same block stays tracked.
        if (!here.is(fall.carried.getBlock())) {
            // The block is gone or replaced: stop tracking it.
            return false;
        }
        fall.state = here;
        // Velocity grows before use and drag applies after, so the first tick covers exactly one
        // acceleration.
        fall.velocity += acceleration;
        fall.distance += fall.velocity;
        fall.velocity *= DRAG;
        // Distance rounds half up to whole blocks: at 0.04 per tick the block first moves once
        // distance reaches 0.5, and a distance of 1.6 targets startY - 2.
        int target = fall.startY - (int) Math.floor(fall.distance + 0.5);
        // Several blocks may be crossed in one tick once the speed is high.
        while (fall.pos.getY() > target) {
            BlockPos below = fall.pos.below();
            if (below.getY() < level.getMinY()) {
                // The drop ran out of world: the block is removed, leaving
                // what the slot held.
                level.setBlock(fall.pos, fall.behind, Block.UPDATE_ALL);
                return false;
            }
            Fall column = byPos.get(below.asLong());
            if (column != null) {
                // A faller below: wait behind it and match its pace, so the
                // whole stack keeps falling together.
                fall.distance = fall.startY - fall.pos.getY();
                fall.velocity = Math.min(fall.velocity, column.velocity);
                break;
            }
            BlockState belowState = level.getBlockState(below);
            if (!FallingBlock.isFree(belowState)) {
                break; // Lands this tick.
            }
            // belowState is passed on so its fluid is left behind on the next move and onLand later
            // gets it.
            moveTo(fall, below, belowState);
            // Hydration is tested at the new slot with the fluid that was there before the move.
            if (fall.carried.getBlock() instanceof ConcretePowderBlock
                    && fall.carried.canBeHydrated(level, below, belowState.getFluidState(), below)) {
                // Wet concrete powder lands at once.
                land(fall);
                return false;
            }
        }
        BlockPos below = fall.pos.below();
        // Below the world floor there is nothing to land on; staying tracked lets the loop remove
        // the block when it tries to step out.
        if (byPos.containsKey(below.asLong()) || below.getY() < level.getMinY()) {
            return true; // Another faller is below; follow it.
        }
        if (!FallingBlock.isFree(level.getBlockState(below))) {
            land(fall);
            return false;
        }
        return true; // Still falling next tick.
    }

    /** Steps one block down — the block, its block entity, and the fluid left behind. */
    private void moveTo(Fall fall, BlockPos newPos, BlockState replaced) {
        // Saved before the old slot is overwritten, which discards the block entity there.
        CompoundTag blockData = null;
        if (fall.state.hasBlockEntity()) {
            BlockEntity blockEntity = level.getBlockEntity(fall.pos);
            if (blockEntity != null) {
                blockData = blockEntity.saveWithoutMetadata(level.registryAccess());
            }
        }
        BlockState placing = fall.carried;
        if (placing.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // The slot is rewritten wholesale, so the fluid the block sits in
            // must ride along.
            placing = placing.setValue(BlockStateProperties.WATERLOGGED, replaced.getFluidState().is(Fluids.WATER));
        }
        // The faller is out of byPos while both setBlock calls run, and is re-keyed at newPos only
        // after its fields are updated.
        byPos.remove(fall.pos.asLong());
        // The old slot gets the fluid the block stood in, or air when there was none.
        level.setBlock(fall.pos, fall.behind, UPDATE_LEAVE);
        // Places the carried state, not the one read from the world.
        level.setBlock(newPos, placing, Block.UPDATE_ALL);
        if (blockData != null) {
            BlockEntity blockEntity = level.getBlockEntity(newPos);
            if (blockEntity != null) {
                // Restores the saved data into the entity the new block created; setChanged marks
                // it for saving.
                blockEntity.loadWithComponents(
                        TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), blockData));
                blockEntity.setChanged();
            }
        }
        fall.pos = newPos;
        // The fluid of the new slot becomes what the next move leaves behind.
        fall.behind = replaced.getFluidState().createLegacyBlock();
        fall.replaced = replaced;
        fall.state = level.getBlockState(newPos);
        fall.moved = true;
        // The ghost follows at the block's bottom centre.
        fall.ghost.setPos(newPos.getX() + 0.5, newPos.getY(), newPos.getZ() + 0.5);
        byPos.put(newPos.asLong(), fall);
    }

    /**
     * The landing, as in {@code FallingBlockEntity.tick}: hurt entities, then
     * break the block (popping its item if allowed) when it can't stay, or run
     * its land hook when it can.
     */
    private void land(Fall fall) {
        // A block that never left its start slot ends tracking with no damage, breaking or hooks.
        if (!fall.moved) {
            return;
        }
        FallingBlockEntityAccessor ghost = (FallingBlockEntityAccessor) fall.ghost;
        if (ghost.melvimex$hurtsEntities()) {
            hurtEntities(fall, ghost);
        }
        Block block = fall.state.getBlock();
        // Read after hurtEntities, which sets it when an anvil wears past its last stage.
        if (ghost.melvimex$cancelDrop()) {
            // The drop was cancelled: the slot simply breaks.
            level.setBlock(fall.pos, fall.behind, Block.UPDATE_ALL);
            if (block instanceof Fallable fallable) {
                fallable.onBrokenAfterFall(level, fall.pos, fall.ghost);
            }
        } else if (!fall.state.canSurvive(level, fall.pos)) {
            level.setBlock(fall.pos, fall.behind, Block.UPDATE_ALL);
            if (block instanceof Fallable fallable) {
                fallable.onBrokenAfterFall(level, fall.pos, fall.ghost);
            }
            if (fall.ghost.dropItem && level.getGameRules().get(GameRules.ENTITY_DROPS)) {
                Block.popResource(level, fall.pos, new ItemStack(block));
            }
        } else if (block instanceof Fallable fallable) {
            // fall.replaced is the state of the slot before the block moved into it.
            fallable.onLand(level, fall.pos, fall.state, fall.replaced, fall.ghost);
        }
        // A block with neither hook stays where it lands.
    }

    /** The hurt formula of {@code FallingBlockEntity}, from the ghost's fields. */
    private void hurtEntities(Fall fall, FallingBlockEntityAccessor ghost) {
        // One less than the blocks fallen: a 4-block drop gives 3, a 1-block drop gives 0 and so
        // no damage.
        int hurtFrom = Mth.ceil(fall.startY - fall.pos.getY() - 1.0);
        if (hurtFrom < 0) {
            return;
        }
        DamageSource source = fall.state.getBlock() instanceof Fallable fallable
                ? fallable.getFallDamageSource(fall.ghost)
                : fall.ghost.damageSources().fallingBlock(fall.ghost);
        // e.g. hurtFrom 3 at 2.0 per block with a cap of 40 deals 6.
        float damage = Math.min(Mth.floor(hurtFrom * ghost.melvimex$fallDamagePerDistance()),
                ghost.melvimex$fallDamageMax());
        // Only living, non-creative, non-spectator entities inside the landing block's cube are
        // hit.
        for (Entity entity : level.getEntities((Entity) null, new AABB(fall.pos),
                EntitySelector.NO_CREATIVE_OR_SPECTATOR.and(EntitySelector.LIVING_ENTITY_STILL_ALIVE))) {
            entity.hurtServer(level, source, damage);
        }
        // The wear chance grows 5% per hurt block: hurtFrom 3 gives 20%.
        if (fall.state.is(BlockTags.ANVIL) && damage > 0.0F
                && level.getRandom().nextFloat() < 0.05F + hurtFrom * 0.05F) {
            BlockState hurt = AnvilBlock.damage(fall.state);
            if (hurt == null) {
                // The landing then takes the cancelled branch, so the anvil breaks with no item.
                ghost.melvimex$setCancelDrop(true);
            } else {
                level.setBlock(fall.pos, hurt, Block.UPDATE_ALL);
                // The landing reads the worn state.
                fall.state = hurt;
            }
        }
    }

    /** The state of one falling block, while it falls. */
    private static final class Fall {
        /**
         * Y of the slot the fall started in; distance and hurt are measured from it.
         */
        final int startY;
        BlockPos pos;
        BlockState state;
        /** The state this faller places. */
        BlockState carried;
        /** What the slot is left holding when the block moves on. */
        BlockState behind;
        /** What the slot held before the block moved in, handed to {@code Fallable.onLand}. */
        BlockState replaced;
        FallingBlockEntity ghost;
        /**
         * Blocks fallen so far as a continuous value, before rounding.
         */
        double distance;
        double velocity;
        /**
         * Set by the first move; land does nothing until it is.
         */
        boolean moved;

        Fall(BlockPos pos, BlockState state, FallingBlockEntity ghost) {
            this.startY = pos.getY();
            this.pos = pos.immutable();
            this.state = state;
            this.carried = ghost.getBlockState();
            // The fluid at the start slot, so a waterlogged block leaves its water when it moves
            // off.
            this.behind = state.getFluidState().createLegacyBlock();
            this.replaced = this.behind;
            this.ghost = ghost;
        }
    }

}
