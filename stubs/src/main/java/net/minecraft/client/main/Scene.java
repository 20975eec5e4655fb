// Stand-in for the host, Minecraft: the launcher's example scene, a small world ticked and drawn, reporting what the mod computed.
package net.minecraft.client.main;

import com.melvimex.MelvimexConfig;
import com.melvimex.client.material.MaterialRegistry;
import com.melvimex.client.mesh.DetailLod;
import com.melvimex.world.BlockClass;
import com.melvimex.world.LeavesDetails;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import com.melvimex.compat.sodium.WavingPlants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

public final class Scene {
    /** The world is 3 x 3 chunks from the origin; the anvil, sand and gravel hang over these columns. */
    public static final BlockPos SAND = new BlockPos(20, 0, 22), GRAVEL = new BlockPos(21, 0, 22), ANVIL = new BlockPos(26, 0, 30);

    public final ServerLevel server = new ServerLevel(DimensionType.OVERWORLD);
    public final ClientLevel client = new ClientLevel(DimensionType.OVERWORLD);
    public final Minecraft minecraft = Minecraft.getInstance();

    public static void run(String[] args) throws Exception {
        Scene scene = new Scene();
        ModList mods = ModList.get();
        System.out.println("mods loaded: melvimex " + mods.isLoaded("melvimex") + ", sodium " + mods.isLoaded("sodium")
                + "; configs " + mods.getModContainerById("melvimex").orElseThrow().getConfigs().keySet());
        System.out.println("server config: blockFalling " + MelvimexConfig.BLOCK_FALLING.get() + ", gravity "
                + MelvimexConfig.GRAVITY.get() + ", smoothCollision " + MelvimexConfig.smoothCollision);
        List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.NATURAL_BLOCKS.identifier()).getDisplayItems();
        for (LeavesDetails.Entry entry : LeavesDetails.ALL) {
            BlockState detail = entry.block().get().defaultBlockState();
            System.out.printf("%s: tab slot %d after %s at %d, tint %06x%n", BuiltInRegistries.BLOCK.getKey(entry.block().get()),
                    slot(tab, entry.item().get().asItem()), BuiltInRegistries.BLOCK.getKey(entry.leaves().get()),
                    slot(tab, entry.leaves().get().asItem()),
                    scene.minecraft.getBlockColors().getTintSource(detail, 0).color(detail) & 0xFFFFFF);
        }
        System.out.println("block classes: grass " + BlockClass.kind(Blocks.GRASS_BLOCK.defaultBlockState()) + ", bricks "
                + BlockClass.kind(Blocks.BRICKS.defaultBlockState()) + ", air " + BlockClass.kind(Blocks.AIR.defaultBlockState()));

        Mob mob = scene.build();
        for (int tick = 0; tick <= 40; tick++) {
            if (tick % 5 == 0) {
                System.out.printf("tick %d: sand y %d, gravel y %d, anvil y %d, mob health %.1f%n", tick,
                        scene.lowest(SAND, Blocks.SAND), scene.lowest(GRAVEL, Blocks.GRAVEL), scene.lowest(ANVIL, null), mob.getHealth());
            }
            scene.tick();
        }
        for (int x = 0; x < 48; x++) {
            BlockPos pos = scene.top(x, 8);
            // The upper block of a step: its smooth shape slopes down towards the lower neighbour.
            if (scene.top(x + 1, 8).getY() < pos.getY()) {
                BlockState state = scene.server.getBlockState(pos);
                System.out.println("collision at slope " + pos + ": "
                        + state.getCollisionShape(scene.server, pos, CollisionContext.empty()).toAabbs());
                break;
            }
        }

        scene.settle();
        scene.report("settled");
        long wall = SectionPos.asLong(SectionPos.blockToSectionCoord(30), SectionPos.blockToSectionCoord(scene.top(30, 22).getY()), 1);
        System.out.println("detail resolution of the brick wall's section: " + DetailLod.resolutionFor(wall));

        // The client config file changes on disk and is reloaded, as the game's file watcher does.
        scene.setClient("smoothTerrain", "false");
        scene.settle();
        scene.report("smoothTerrain off");
        scene.setClient("smoothTerrain", "true");
        scene.settle();
        scene.report("smoothTerrain on");
    }

    /** Rolling ground of terrain blocks, a pond, a brick wall, grass tufts, snow, and sand, gravel and an anvil in the air. */
    public Mob build() {
        ImprovedNoise noise = new ImprovedNoise(RandomSource.create(42));
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                int h = 8 + (int) Math.round(6 * noise.noise(x / 24.0, 0, z / 24.0));
                for (int y = 0; y <= h; y++) {
                    Block block = y == h ? Blocks.GRASS_BLOCK : y > h - 3 ? Blocks.DIRT : Blocks.STONE;
                    server.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
                }
                if (x >= 36 && z >= 36) {
                    server.setBlock(new BlockPos(x, h + 1, z), Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3), 3);
                } else if ((x * 7 + z * 13) % 5 == 0) {
                    server.setBlock(new BlockPos(x, h + 1, z), Blocks.SHORT_GRASS.defaultBlockState(), 3);
                }
            }
        }
        for (int x = 8; x < 14; x++) {
            for (int z = 8; z < 14; z++) {
                BlockPos top = top(x, z);
                server.setBlock(top.above(), Blocks.AIR.defaultBlockState(), 3);
                server.setBlock(top, Blocks.WATER.defaultBlockState(), 3);
                server.setBlock(top.below(), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        for (int z = 20; z < 26; z++) {
            BlockPos ground = top(30, z);
            for (int y = 1; y <= 3; y++) {
                server.setBlock(ground.above(y), Blocks.BRICKS.defaultBlockState(), 3);
            }
        }
        Mob mob = new Mob(server);
        BlockPos under = top(ANVIL.getX(), ANVIL.getZ()).above();
        server.setBlock(under, Blocks.AIR.defaultBlockState(), 3);
        mob.setPos(under.getX() + 0.5, under.getY(), under.getZ() + 0.5);
        server.addFreshEntity(mob);
        server.setBlock(top(SAND.getX(), SAND.getZ()).above(6), Blocks.SAND.defaultBlockState(), 3);
        server.setBlock(top(GRAVEL.getX(), GRAVEL.getZ()).above(6), Blocks.GRAVEL.defaultBlockState(), 3);
        server.setBlock(under.above(8), Blocks.ANVIL.defaultBlockState(), 3);

        // From the south edge, looking north over the ground and down.
        show(24, 26, -6, 0, 25);
        return mob;
    }

    /** Connects the client level to the server level, makes it the client's level and places the camera. */
    public void show(double x, double y, double z, float yRot, float xRot) {
        server.connect(client);
        minecraft.setLevel(client);
        minecraft.gameRenderer.getMainCamera().setPosition(x, y, z);
        minecraft.gameRenderer.getMainCamera().setRotation(yRot, xRot);
    }

    /** The top solid block of a column: plants, snow layers and water are passed over. */
    public BlockPos top(int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 40, z);
        while (pos.getY() > server.getMinY() && !server.getBlockState(pos).isSolidRender()) {
            pos.move(0, -1, 0);
        }
        return pos.immutable();
    }

    /** The height of the given block in a column (of an anvil when null), or -1. */
    private int lowest(BlockPos column, Block block) {
        for (int y = 40; y > 0; y--) {
            BlockState state = server.getBlockState(new BlockPos(column.getX(), y, column.getZ()));
            if (block == null ? state.getBlock() instanceof AnvilBlock : state.is(block)) {
                return y;
            }
        }
        return -1;
    }

    private static int slot(List<ItemStack> tab, Object item) {
        for (int i = 0; i < tab.size(); i++) {
            if (tab.get(i).getItem() == item) return i;
        }
        return -1;
    }

    /** One game tick: the server, then the client. */
    public void tick() {
        server.tick(() -> true);
        minecraft.tick();
    }

    /** Draws frames until the mod's mesher threads are idle and their results are drawn. */
    public void settle() throws InterruptedException {
        minecraft.tick();
        minecraft.runFrame(0);
        // A mesher woken by a new job still reads as waiting until it runs, so idle must hold twice in a row.
        for (int i = 0, idle = 0; i < 400 && idle < 2; i++) {
            Thread.sleep(25);
            idle = meshersIdle() ? idle + 1 : 0;
        }
        minecraft.tick();
        RenderSystem.getDevice().clearRecords();
        minecraft.runFrame(0);
    }

    private static boolean meshersIdle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("Mesher") && thread.getState() != Thread.State.WAITING) return false;
        }
        return true;
    }

    /** Sets one value of the client config file and reloads it. */
    public void setClient(String key, String value) throws IOException {
        ModConfig config = ConfigTracker.configs().stream().filter(c -> c.getType() == ModConfig.Type.CLIENT).findFirst().orElseThrow();
        Path file = config.getFullPath();
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + value));
        ConfigTracker.reload(config);
    }

    private void report(String title) {
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium == null) {
            System.out.println(title + " sections:\n" + minecraft.levelRenderer.report());
        } else {
            for (RenderSection section : sodium.getRenderSectionManager().getSections()) {
                StringBuilder line = new StringBuilder();
                section.getMeshes().forEach((pass, quads) -> line.append(' ').append(pass).append(' ').append(quads.size())
                        .append(" quads, waving ").append(quads.stream().filter(q -> (q.materialBits() >> WavingPlants.SHIFT & 3) != 0).count()));
                if (line.length() > 0) System.out.println(title + " Sodium section " + section.getOrigin() + ":" + line);
            }
        }
        MaterialRegistry materials = MaterialRegistry.peek();
        if (materials != null) {
            System.out.println(title + " materials " + materials.materialCount() + ", sprites " + materials.spriteCount());
        }
        System.out.println(title + " last frame:\n" + RenderSystem.getDevice().report(true));
    }
}
