// Stand-in for the host, Minecraft: a block falling as an entity; it lands and places its block or drops it as an item.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRules;

public class FallingBlockEntity extends Entity {
    private BlockState blockState;
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(level, 0.98F, 0.98F);
        this.blockState = state;
        setPos(x, y, z);
    }

    /** Lifts the block out of the level as a falling entity, leaving its fluid (or air) behind. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        BlockState carried = state.hasProperty(BlockStateProperties.WATERLOGGED)
                ? state.setValue(BlockStateProperties.WATERLOGGED, false) : state;
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, carried);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setHurtsEntities(float fallDamagePerDistance, int fallDamageMax) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = fallDamagePerDistance;
        this.fallDamageMax = fallDamageMax;
    }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        super.tick();
        if (isRemoved()) return;
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(getDeltaMovement());
        if (!level().isClientSide()) {
            BlockPos pos = blockPosition();
            // Lands only on ground here, while Minecraft also lands concrete powder as soon as it
            // enters water.
            if (onGround()) {
                land(pos);
            } else if (time > 600 || time > 100 && (pos.getY() < level().getMinY() || pos.getY() > level().getMaxY())) {
                dropAsItem();
                discard();
            }
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    /** Places the block where it came to rest, or breaks it (dropping its item) when it can't stay. */
    private void land(BlockPos pos) {
        Level level = level();
        Block block = blockState.getBlock();
        discard();
        if (cancelDrop) {
            if (block instanceof Fallable fallable) fallable.onBrokenAfterFall(level, pos, this);
            return;
        }
        BlockState replaced = level.getBlockState(pos);
        // Minecraft waterlogs a block that has the property when it lands in water, but here the
        // block is always placed dry.
        boolean canPlace = replaced.canBeReplaced()
                && !FallingBlock.isFree(level.getBlockState(pos.below()))
                && blockState.canSurvive(level, pos);
        // Minecraft also copies the entity's stored block entity data into the placed block, while
        // this stub carries only the state.
        if (canPlace && level.setBlock(pos, blockState, Block.UPDATE_ALL)) {
            if (block instanceof Fallable fallable) fallable.onLand(level, pos, blockState, replaced, this);
        } else {
            if (block instanceof Fallable fallable) fallable.onBrokenAfterFall(level, pos, this);
            dropAsItem();
        }
    }

    private void dropAsItem() {
        if (dropItem && level().getGameRules().get(GameRules.ENTITY_DROPS)) {
            ItemStack stack = new ItemStack(blockState.getBlock());
            if (!stack.isEmpty()) level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
    }

    /** Hurts the living entities inside its box by the blocks fallen, and wears an anvil. */
    @Override
    protected void causeFallDamage(double fallDistance) {
        if (!hurtEntities || !(level() instanceof ServerLevel level)) return;
        int hurtFrom = Mth.ceil(fallDistance - 1.0);
        if (hurtFrom < 0) return;
        DamageSource source = blockState.getBlock() instanceof Fallable fallable
                ? fallable.getFallDamageSource(this) : damageSources().fallingBlock(this);
        float damage = Math.min(Mth.floor(hurtFrom * fallDamagePerDistance), fallDamageMax);
        for (Entity entity : level.getEntities(this, getBoundingBox(),
                EntitySelector.NO_CREATIVE_OR_SPECTATOR.and(EntitySelector.LIVING_ENTITY_STILL_ALIVE))) {
            entity.hurtServer(level, source, damage);
        }
        // Draws from the level's random, while Minecraft uses the entity's own random, so the wear
        // rolls come from another stream.
        if (blockState.is(BlockTags.ANVIL) && damage > 0.0F && level.getRandom().nextFloat() < 0.05F + hurtFrom * 0.05F) {
            BlockState worn = AnvilBlock.damage(blockState);
            if (worn == null) {
                cancelDrop = true;
            } else {
                blockState = worn;
            }
        }
    }
}
