// Stand-in for the host, Minecraft: the baked model of every block state. Models are a cube (one quad a face, or the box of the block's outline), a cross of two quads for plants, or nothing for air, fluids and entity-drawn blocks; textures follow the block's name (minecraft:block/<name>, grass/log/sandstone tops and sides), or the block model json the block's mod ships (assets/<ns>/models/block/<name>.json: "parent" and "textures").
package net.minecraft.client.renderer.block;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class BlockStateModelSet {
    private static final Set<String> TINTED = Set.of("short_grass", "tall_grass", "fern", "large_fern", "sugar_cane",
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
            "mangrove_leaves", "vine");
    private static final Direction[] DIRECTIONS = Direction.values();

    /** What a state's model is made of, before its textures are looked up in the atlas. */
    private record Recipe(boolean cross, AABB box, Identifier[] sprites, int[] tints, ChunkSectionLayer layer) {
        static final Recipe EMPTY = new Recipe(false, new AABB(0, 0, 0, 1, 1, 1), new Identifier[0], new int[0],
                ChunkSectionLayer.SOLID);
    }

    private final TextureAtlas atlas;
    private final ResourceManager resources;
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModelSet(TextureAtlas atlas, ResourceManager resources) {
        this.atlas = atlas;
        this.resources = resources;
    }

    public BlockStateModel get(BlockState state) {
        // The game bakes every block state's model during resource reload; here a state is baked
        // the first time it is asked for and kept in the concurrent map.
        return models.computeIfAbsent(state, this::bake);
    }

    /** The textures of every state of every registered block, for stitching the atlas. */
    public static Set<Identifier> sprites(ResourceManager resources) {
        Set<Identifier> sprites = new LinkedHashSet<>();
        for (var block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                sprites.addAll(List.of(recipe(state, resources).sprites));
            }
        }
        return sprites;
    }

    private BlockStateModel bake(BlockState state) {
        Recipe recipe = recipe(state, resources);
        if (recipe.sprites.length == 0) {
            return new BlockStateModel(List.of(), new Material(atlas.getSprite(TextureAtlas.MISSING)));
        }
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        // The game's cross model gives each of its two diagonal planes a face on both sides, four
        // quads in all; here each plane is one quad.
        if (recipe.cross) {
            BakedQuad.MaterialInfo info = info(recipe, 0);
            unculled.add(quad(new float[]{0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1}, Direction.NORTH, info));
            unculled.add(quad(new float[]{0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0}, Direction.EAST, info));
        } else {
            AABB box = recipe.box;
            for (Direction direction : DIRECTIONS) {
                BakedQuad quad = face(box, direction, info(recipe, direction.ordinal()));
                // A face on the block's boundary is culled by a neighbour; one inside the block never is.
                if (onBoundary(box, direction)) {
                    culled.put(direction, List.of(quad));
                } else {
                    unculled.add(quad);
                }
            }
        }
        // The game's particle texture is the model's own particle texture; here it is the up
        // face's sprite, or the cross sprite.
        Material particle = new Material(atlas.getSprite(recipe.sprites[recipe.cross ? 0 : Direction.UP.ordinal()]));
        return new BlockStateModel(List.of(new BlockStateModelPart(culled, unculled)), particle);
    }

    private BakedQuad.MaterialInfo info(Recipe recipe, int face) {
        return new BakedQuad.MaterialInfo(atlas.getSprite(recipe.sprites[face]), recipe.layer, recipe.tints[face], true, 0);
    }

    private static boolean onBoundary(AABB box, Direction direction) {
        return switch (direction) {
            case DOWN -> box.minY <= 0;
            case UP -> box.maxY >= 1;
            case NORTH -> box.minZ <= 0;
            case SOUTH -> box.maxZ >= 1;
            case WEST -> box.minX <= 0;
            case EAST -> box.maxX >= 1;
        };
    }

    /** Corners of each face of the unit cube (0/1 per axis), in the game's order, starting at the texture's top left. */
    private static final int[][] CORNERS = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, // down
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, // up
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // north
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}, // south
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, // west
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}, // east
    };

    private static BakedQuad face(AABB box, Direction direction, BakedQuad.MaterialInfo info) {
        int[] unit = CORNERS[direction.ordinal()];
        float[] corners = new float[12];
        for (int i = 0; i < 12; i++) {
            int axis = i % 3;
            double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            corners[i] = (float) (unit[i] == 0 ? min : max);
        }
        return quad(corners, direction, info);
    }

    /** A quad through four corners; UVs are the corners' place on the face, as the game maps a box's faces. */
    private static BakedQuad quad(float[] c, Direction direction, BakedQuad.MaterialInfo info) {
        Vector3f[] positions = new Vector3f[4];
        long[] uvs = new long[4];
        var sprite = info.sprite();
        for (int k = 0; k < 4; k++) {
            float x = c[3 * k], y = c[3 * k + 1], z = c[3 * k + 2];
            positions[k] = new Vector3f(x, y, z);
            float u, v;
            switch (direction) {
                case DOWN -> { u = x; v = 1 - z; }
                case UP -> { u = x; v = z; }
                case NORTH -> { u = 1 - x; v = 1 - y; }
                case SOUTH -> { u = x; v = 1 - y; }
                case WEST -> { u = z; v = 1 - y; }
                default -> { u = 1 - z; v = 1 - y; }
            }
            uvs[k] = UVPair.pack(sprite.getU(u), sprite.getV(v));
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3], uvs[0], uvs[1], uvs[2], uvs[3],
                direction, info);
    }

    private static Recipe recipe(BlockState state, ResourceManager resources) {
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
            return Recipe.EMPTY;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Recipe json = jsonRecipe(id, resources);
        if (json != null) {
            return json;
        }
        String name = id.getPath();
        int tint = TINTED.contains(name) ? 0 : -1;
        // Plants are crosses; a lily pad lies flat, as the box of its outline.
        if (state.getBlock() instanceof VegetationBlock && !name.equals("lily_pad")) {
            String texture = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    ? name + (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? "_top" : "_bottom")
                    : name;
            return cross(sprite(id, texture), tint);
        }
        Identifier[] sprites = new Identifier[6];
        int[] tints = {tint, tint, tint, tint, tint, tint};
        String top = name, bottom = name, side = name;
        switch (name) {
            case "grass_block" -> {
                top = "grass_block_top";
                bottom = "dirt";
                boolean snowy = state.hasProperty(BlockStateProperties.SNOWY) && state.getValue(BlockStateProperties.SNOWY);
                side = snowy ? "grass_block_snow" : "grass_block_side";
                // The game's grass block also lays a tinted overlay over each side; here the sides
                // are one untinted quad and only the top is tinted.
                tints[Direction.UP.ordinal()] = 0;
            }
            case "podzol", "mycelium", "dirt_path" -> {
                top = name + "_top";
                bottom = "dirt";
                side = name + "_side";
            }
            case "sandstone", "red_sandstone" -> {
                top = name + "_top";
                bottom = name + "_bottom";
            }
            case "snow", "snow_block" -> top = bottom = side = "snow";
            case "anvil", "chipped_anvil", "damaged_anvil" -> {
                top = name + "_top";
                bottom = side = "anvil";
            }
            default -> {
                if (name.endsWith("_wood") || name.endsWith("_hyphae")) {
                    top = bottom = side = name.replace("_wood", "_log").replace("_hyphae", "_stem");
                } else if (name.endsWith("_log") || name.endsWith("_stem")) {
                    // The axis property is ignored here, so logs and stems keep their end texture
                    // on top and bottom even when the game would turn them on their side.
                    top = bottom = name + "_top";
                }
            }
        }
        for (Direction direction : DIRECTIONS) {
            String texture = direction.getAxis() != Direction.Axis.Y ? side
                    : direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? top : bottom;
            sprites[direction.ordinal()] = sprite(id, texture);
        }
        return new Recipe(false, box(state), sprites, tints, layer(name));
    }

    private static ChunkSectionLayer layer(String name) {
        if (name.contains("stained_glass") || name.equals("ice") || name.equals("slime_block")
                || name.equals("honey_block")) {
            return ChunkSectionLayer.TRANSLUCENT;
        }
        return name.endsWith("leaves") || name.contains("glass") || name.equals("vine") ? ChunkSectionLayer.CUTOUT
                : ChunkSectionLayer.SOLID;
    }

    /** The outline's bounds (snow layers, slabs, anvils...); a full cube when the block has no outline. */
    private static AABB box(BlockState state) {
        VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // The game builds such shapes from the model's elements; here any outline becomes its one
        // bounding box, so a stair, whose bounds fill the block, draws as a full cube.
        return shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();
    }

    private static Recipe cross(Identifier sprite, int tint) {
        return new Recipe(true, new AABB(0, 0, 0, 1, 1, 1), new Identifier[]{sprite}, new int[]{tint},
                ChunkSectionLayer.CUTOUT);
    }

    private static Identifier sprite(Identifier block, String texture) {
        return Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + texture);
    }

    /** The block's own model file, when its mod ships one; null otherwise. */
    private static Recipe jsonRecipe(Identifier id, ResourceManager resources) {
        Optional<Resource> resource = resources.getResource(
                Identifier.fromNamespaceAndPath(id.getNamespace(), "models/block/" + id.getPath() + ".json"));
        if (resource.isEmpty()) {
            return null;
        }
        JsonObject json;
        try (Reader reader = resource.get().openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String parent = json.has("parent") ? Identifier.parse(json.get("parent").getAsString()).getPath() : "";
        JsonObject textures = json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject();
        java.util.function.Function<String, Identifier> texture = key -> textures.has(key)
                ? Identifier.parse(textures.get(key).getAsString()) : sprite(id, id.getPath());
        // The game takes tint indices from each face's tintindex in the model's elements; here the
        // parent's name alone decides the tint for all six faces.
        int tint = parent.startsWith("block/tinted_") || parent.equals("block/leaves") ? 0 : -1;
        if (parent.endsWith("cross")) {
            return cross(texture.apply("cross"), tint);
        }
        Identifier[] sprites = new Identifier[6];
        for (Direction direction : DIRECTIONS) {
            String key = switch (parent) {
                case "block/cube_column" -> direction.getAxis() == Direction.Axis.Y ? "end" : "side";
                case "block/cube_bottom_top" -> direction == Direction.UP ? "top" : direction == Direction.DOWN ? "bottom" : "side";
                default -> "all";
            };
            sprites[direction.ordinal()] = texture.apply(key);
        }
        return new Recipe(false, new AABB(0, 0, 0, 1, 1, 1), sprites, new int[]{tint, tint, tint, tint, tint, tint},
                tint >= 0 ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID);
    }
}
