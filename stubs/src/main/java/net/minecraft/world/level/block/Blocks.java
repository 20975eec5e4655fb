// Stand-in for the host, Minecraft: the vanilla blocks the mod names and a small world needs.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, Properties.of().replaceable().noCollision().air());
    public static final Block STONE = register("stone", Block::new, stone(MapColor.STONE, 1.5F, SoundType.STONE));
    public static final Block GRANITE = register("granite", Block::new, stone(MapColor.DIRT, 1.5F, SoundType.STONE));
    public static final Block DIORITE = register("diorite", Block::new, stone(MapColor.QUARTZ, 1.5F, SoundType.STONE));
    public static final Block ANDESITE = register("andesite", Block::new, stone(MapColor.STONE, 1.5F, SoundType.STONE));
    /**
     * Grass and mycelium are built as plain snowy dirt here; in Minecraft they have their own
     * classes that spread onto nearby dirt and turn back to dirt when covered.
     */
    public static final Block GRASS_BLOCK = register("grass_block", SnowyDirtBlock::new, soil(MapColor.GRASS, 0.6F, SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, soil(MapColor.DIRT, 0.5F, SoundType.GRAVEL));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, soil(MapColor.DIRT, 0.5F, SoundType.GRAVEL));
    public static final Block PODZOL = register("podzol", SnowyDirtBlock::new, soil(MapColor.PODZOL, 0.5F, SoundType.GRAVEL));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, soil(MapColor.DIRT, 0.5F, SoundType.ROOTED_DIRT));
    public static final Block MUD = register("mud", Block::new, soil(MapColor.TERRACOTTA_WHITE, 0.5F, SoundType.MUD));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, soil(MapColor.COLOR_GREEN, 0.1F, SoundType.MOSS).pushReaction(PushReaction.DESTROY));
    public static final Block MYCELIUM = register("mycelium", SnowyDirtBlock::new, soil(MapColor.COLOR_PURPLE, 0.6F, SoundType.GRASS));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, stone(MapColor.STONE, 2.0F, SoundType.STONE));
    /**
     * No sound is set, unlike Minecraft's planks, which sound as wood.
     */
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().mapColor(MapColor.COLOR_BROWN).strength(2.0F, 3.0F).ignitedByLava());
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY).liquid());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
            Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100.0F).lightLevel(s -> 15)
                    .pushReaction(PushReaction.DESTROY).liquid());
    public static final Block SAND = register("sand", FallingBlock::new, soil(MapColor.SAND, 0.5F, SoundType.SAND));
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, soil(MapColor.COLOR_ORANGE, 0.5F, SoundType.SAND));
    public static final Block GRAVEL = register("gravel", FallingBlock::new, soil(MapColor.STONE, 0.6F, SoundType.GRAVEL));
    public static final Block OAK_LEAVES = leaves("oak_leaves", SoundType.GRASS);
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves", SoundType.GRASS);
    public static final Block BIRCH_LEAVES = leaves("birch_leaves", SoundType.GRASS);
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves", SoundType.GRASS);
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves", SoundType.GRASS);
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves", SoundType.CHERRY_LEAVES);
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves", SoundType.GRASS);
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves", SoundType.GRASS);
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves", SoundType.GRASS);
    public static final Block AZALEA_LEAVES = leaves("azalea_leaves", SoundType.AZALEA_LEAVES);
    public static final Block FLOWERING_AZALEA_LEAVES = leaves("flowering_azalea_leaves", SoundType.AZALEA_LEAVES);
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    public static final Block SANDSTONE = register("sandstone", Block::new, stone(MapColor.SAND, 0.8F, SoundType.STONE));
    public static final Block SHORT_GRASS = register("short_grass", VegetationBlock::new, plant(MapColor.PLANT, SoundType.GRASS).replaceable());
    public static final Block FERN = register("fern", VegetationBlock::new, plant(MapColor.PLANT, SoundType.GRASS).replaceable());
    public static final Block DANDELION = register("dandelion", p -> new VegetationBlock(Block.box(5, 0, 5, 11, 10, 11), p), plant(MapColor.PLANT, SoundType.GRASS));
    public static final Block POPPY = register("poppy", p -> new VegetationBlock(Block.box(5, 0, 5, 11, 10, 11), p), plant(MapColor.PLANT, SoundType.GRASS));
    public static final Block BRICKS = register("bricks", Block::new, stone(MapColor.COLOR_RED, 2.0F, SoundType.STONE));
    public static final Block SNOW = register("snow", SnowLayerBlock::new,
            Properties.of().mapColor(MapColor.SNOW).replaceable().strength(0.1F).sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW));
    public static final Block CLAY = register("clay", Block::new, soil(MapColor.CLAY, 0.6F, SoundType.GRAVEL));
    public static final Block NETHERRACK = register("netherrack", Block::new, stone(MapColor.NETHER, 0.4F, SoundType.NETHERRACK));
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, stone(MapColor.STONE, 1.5F, SoundType.STONE));
    public static final Block LILY_PAD = register("lily_pad", LilyPadBlock::new,
            Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.LILY_PAD).noOcclusion().pushReaction(PushReaction.DESTROY));
    public static final Block ANVIL = register("anvil", AnvilBlock::new, anvil());
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", AnvilBlock::new, anvil());
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", AnvilBlock::new, anvil());
    public static final Block TERRACOTTA = register("terracotta", Block::new, stone(MapColor.COLOR_ORANGE, 1.25F, SoundType.STONE));
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, plant(MapColor.PLANT, SoundType.GRASS).replaceable());
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, plant(MapColor.PLANT, SoundType.GRASS).replaceable());
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, stone(MapColor.COLOR_ORANGE, 0.8F, SoundType.STONE));
    public static final Block WHITE_CONCRETE = register("white_concrete", Block::new, stone(MapColor.SNOW, 1.8F, SoundType.STONE));
    public static final Block RED_CONCRETE = register("red_concrete", Block::new, stone(MapColor.COLOR_RED, 1.8F, SoundType.STONE));
    public static final Block WHITE_CONCRETE_POWDER = register("white_concrete_powder", p -> new ConcretePowderBlock(WHITE_CONCRETE, p),
            soil(MapColor.SNOW, 0.5F, SoundType.SAND));
    public static final Block RED_CONCRETE_POWDER = register("red_concrete_powder", p -> new ConcretePowderBlock(RED_CONCRETE, p),
            soil(MapColor.COLOR_RED, 0.5F, SoundType.SAND));
    public static final Block VOID_AIR = register("void_air", AirBlock::new, Properties.of().replaceable().noCollision().air());
    public static final Block CAVE_AIR = register("cave_air", AirBlock::new, Properties.of().replaceable().noCollision().air());
    public static final Block DEEPSLATE = register("deepslate", Block::new, stone(MapColor.DEEPSLATE, 3.0F, SoundType.DEEPSLATE));
    public static final Block TUFF = register("tuff", Block::new, stone(MapColor.COLOR_LIGHT_GRAY, 1.5F, SoundType.TUFF));
    public static final Block CALCITE = register("calcite", Block::new, stone(MapColor.TERRACOTTA_WHITE, 0.75F, SoundType.CALCITE));

    static {
        // Each block gets its item once every block exists.
        Items.AIR.getClass();
    }

    private Blocks() {
    }

    /**
     * Blast resistance is fixed at 6 and no tool is required here; in Minecraft netherrack (0.4),
     * sandstone (0.8), terracotta (4.2), concrete (1.8) and calcite (0.75) resist less, and all
     * these blocks drop only when mined with the right tool.
     */
    private static Properties stone(MapColor color, float strength, SoundType sound) {
        return Properties.of().mapColor(color).strength(strength, 6.0F).sound(sound);
    }

    private static Properties soil(MapColor color, float strength, SoundType sound) {
        return Properties.of().mapColor(color).strength(strength).sound(sound);
    }

    private static Properties plant(MapColor color, SoundType sound) {
        return Properties.of().mapColor(color).noCollision().instabreak().sound(sound)
                .offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava().pushReaction(PushReaction.DESTROY);
    }

    /**
     * Minecraft's anvil also drops only when mined with the right tool.
     */
    private static Properties anvil() {
        return Properties.of().mapColor(MapColor.METAL).strength(5.0F, 1200.0F).sound(SoundType.ANVIL)
                .pushReaction(PushReaction.BLOCK);
    }

    private static Block leaves(String name, SoundType sound) {
        return register(name, LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(sound)
                .noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY));
    }

    private static <B extends Block> B register(String name, Function<Properties, B> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
