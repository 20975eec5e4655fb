// Stand-in for the host, Minecraft: the behaviour hooks of a block, its construction properties, and the state base class.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() {
        return properties;
    }

    public abstract Item asItem();

    public MapColor defaultMapColor() {
        return properties.mapColor;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getOcclusionShape(BlockState state) {
        return properties.canOcclude ? getShape(state, EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty()) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        // Minecraft's hook takes a placement context and also refuses when the held item is this
        // block's own item; here only the replaceable property is read.
        return properties.replaceable;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Called when the state has just been placed where {@code oldState} was. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** The state to keep after the neighbour on {@code direction} became {@code neighborState}. */
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    /**
     * Minecraft's hook takes the neighbour's orientation, which may be null, in place of the
     * neighbour's position.
     */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean liquid;
        boolean replaceable;
        boolean ignitedByLava;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        StatePredicate emissiveRendering = (state, level, pos) -> false;
        PushReaction pushReaction = PushReaction.NORMAL;
        OffsetType offsetType = OffsetType.NONE;
        @Nullable ResourceKey<Block> id;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties instabreak() {
            return strength(0);
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties offsetType(OffsetType offsetType) {
            this.offsetType = offsetType;
            return this;
        }

        public @Nullable ResourceKey<Block> id() {
            return id;
        }
    }

    public abstract static class BlockStateBase {
        protected final Block owner;
        private final StateDefinition<Block, BlockState> definition;
        private final int index;
        private final Comparable<?>[] values;
        // Lazily computed from the block (benign races: every thread computes the same value).
        private byte solidRender = -1;
        private byte collisionFull = -1;
        private byte blocksMotion = -1;

        protected BlockStateBase(Block owner, StateDefinition<Block, BlockState> definition, int index, Comparable<?>[] values) {
            this.owner = owner;
            this.definition = definition;
            this.index = index;
            this.values = values;
        }

        protected abstract BlockState asState();

        private BlockBehaviour behaviour() {
            return owner;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public boolean hasProperty(Property<?> property) {
            return definition.indexOf(property) >= 0;
        }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            int i = definition.indexOf(property);
            if (i < 0) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
            return (T) values[i];
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            int i = definition.indexOf(property);
            if (i < 0) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
            return definition.with(index, values, i, value);
        }

        public FluidState getFluidState() {
            return behaviour().getFluidState(asState());
        }

        public boolean liquid() {
            return owner.properties().liquid;
        }

        public boolean canBeReplaced() {
            return behaviour().canBeReplaced(asState());
        }

        public boolean canOcclude() {
            return owner.properties().canOcclude;
        }

        /** Opaque and filling its whole cube, so it hides every neighbouring face. */
        public boolean isSolidRender() {
            if (solidRender < 0) solidRender = (byte) (canOcclude() && Shapes.isFullBlock(getOcclusionShape()) ? 1 : 0);
            return solidRender == 1;
        }

        public RenderShape getRenderShape() {
            return behaviour().getRenderShape(asState());
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        public boolean emissiveRendering(BlockGetter level, BlockPos pos) {
            return owner.properties().emissiveRendering.test(asState(), level, pos);
        }

        public SoundType getSoundType() {
            return owner.properties().soundType;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return behaviour().getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        /** The block's collision shape; the one place collision shapes are read from a state. */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return behaviour().getCollisionShape(asState(), level, pos, context);
        }

        /** Whether the block's own collision shape is the full cube. */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            if (collisionFull < 0) {
                collisionFull = (byte) (Shapes.isFullBlock(behaviour().getCollisionShape(asState(), EmptyBlockGetter.INSTANCE, BlockPos.ZERO,
                        CollisionContext.empty())) ? 1 : 0);
            }
            return collisionFull == 1;
        }

        public VoxelShape getOcclusionShape() {
            return behaviour().getOcclusionShape(asState());
        }

        /** The model/shape offset of offset-type blocks (plants), from a hash of the column. */
        public Vec3 getOffset(BlockPos pos) {
            OffsetType type = owner.properties().offsetType;
            // Minecraft clamps the horizontal parts to a per-block maximum horizontal offset and
            // scales the vertical part by a per-block maximum vertical offset; this stub uses a
            // 0.25 range and a 0.2 scale for every block.
            if (type == OffsetType.NONE) return Vec3.ZERO;
            long seed = Mth.getSeed(pos.getX(), 0, pos.getZ());
            double y = type == OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0 - 1.0) * 0.2 : 0;
            return new Vec3(((seed & 15L) / 15.0 - 0.5) * 0.5, y, ((seed >> 8 & 15L) / 15.0 - 0.5) * 0.5);
        }

        /** The seed the renderer picks model variants with at a position. */
        public long getSeed(BlockPos pos) {
            return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
        }

        /** Whether the block's own collision shape covers the whole face on {@code direction}, so it can hold things up. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            // Minecraft reads the block support shape here, which some blocks give apart from
            // their collision shape, and it takes a support type. An 8-layer snow block has a
            // 7-layer collision shape, so its top face is sturdy in Minecraft but not in this
            // stub.
            return Block.isFaceFull(behaviour().getCollisionShape(asState(), level, pos, CollisionContext.empty()), direction);
        }

        /** Light dampening: 15 through opaque full cubes, 1 through fluids and leaves, 0 otherwise. */
        public int getLightBlock() {
            // Minecraft also dampens by 1 through any other non-solid-render block that doesn't
            // let skylight down, such as ice with its full-cube outline; this stub gives 0 for
            // those.
            return isSolidRender() ? 15 : !getFluidState().isEmpty() || owner instanceof LeavesBlock ? 1 : 0;
        }

        /** Solid for movement: a collision shape big on average or a full block tall. */
        public boolean blocksMotion() {
            if (blocksMotion < 0) {
                VoxelShape shape = behaviour().getCollisionShape(asState(), EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty());
                boolean solid = false;
                if (!shape.isEmpty()) {
                    AABB b = shape.bounds();
                    // Minecraft also honours the properties that force a block solid or non-solid,
                    // and excludes cobweb and bamboo sapling; this stub has neither rule.
                    solid = (b.getXsize() + b.getYsize() + b.getZsize()) / 3 >= 0.7291666666666666 || b.getYsize() >= 1;
                }
                blocksMotion = (byte) (solid ? 1 : 0);
            }
            return blocksMotion == 1;
        }

        /** Whether a fluid face against this block shows the fluid's overlay sprite (see-through blocks). */
        public boolean shouldDisplayFluidOverlay(BlockAndTintGetter level, BlockPos pos, FluidState fluid) {
            return owner instanceof LeavesBlock || !canOcclude() && hasCollision() && Block.isShapeFullBlock(getShape(level, pos));
        }

        private boolean hasCollision() {
            return owner.properties().hasCollision;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return behaviour().canSurvive(asState(), level, pos);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            behaviour().onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            behaviour().tick(asState(), level, pos, random);
        }

        public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos,
                BlockState neighborState, RandomSource random) {
            return behaviour().updateShape(asState(), level, ticks, pos, direction, neighborPos, neighborState, random);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            behaviour().neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        /** Whether the fluid at {@code fluidPos} turns this block (concrete powder) into its hydrated form. */
        public boolean canBeHydrated(BlockGetter level, BlockPos pos, FluidState fluid, BlockPos fluidPos) {
            return owner.canBeHydrated(asState(), level, pos, fluid, fluidPos);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(owner.toString());
            if (!definition.getProperties().isEmpty()) {
                s.append('[');
                int i = 0;
                for (Property<?> p : definition.getProperties()) {
                    if (i > 0) s.append(',');
                    s.append(p.getName()).append('=').append(name(p, values[i++]));
                }
                s.append(']');
            }
            return s.toString();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String name(Property p, Comparable value) {
            return p.getName(value);
        }
    }
}
