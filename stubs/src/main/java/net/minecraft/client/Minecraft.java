// Stand-in for the host, Minecraft: the client. It holds the options, the textures and models, the level being shown, the renderers and the open screen; tick() runs one client tick and runFrame() draws one frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    /** The GUI draws at this fraction of the window's pixels. */
    private static final int GUI_SCALE = 2;
    private static @Nullable Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Screen screen;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ClasspathResourceManager(PackType.CLIENT_RESOURCES,
            Minecraft.class.getClassLoader());
    private final ModelManager modelManager = new ModelManager(textureManager, resourceManager);
    private final BlockColors blockColors = BlockColors.createDefault();

    /** Creates the client (once the block registry is filled) with a window of this size in pixels. */
    public Minecraft(int width, int height) {
        instance = this;
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    /** Null until the client is created. */
    public static Minecraft getInstance() {
        return instance;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Stitches the block atlas and bakes the models anew. */
    public void reloadResources() {
        modelManager.reload();
    }

    /** Queues a task for the client thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(mainRenderTarget.width / GUI_SCALE, mainRenderTarget.height / GUI_SCALE);
        }
    }

    /** Shows a level (null leaves it); the level shown before is closed, which posts its LevelEvent.Unload. */
    public void setLevel(@Nullable ClientLevel level) {
        ClientLevel old = this.level;
        if (old != null && old != level) {
            old.close();
        }
        this.level = level;
        levelRenderer.setLevel(level);
    }

    /** One client tick: the queued tasks, ClientTickEvent.Pre, the level's tick, ClientTickEvent.Post. */
    public void tick() {
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.tick(() -> true);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: RenderFrameEvent.Pre, the level drawn, RenderFrameEvent.Post; the frame's uniform blocks are freed. */
    public void runFrame(float partialTick) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(partialTick));
        gameRenderer.renderLevel(partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(partialTick));
        RenderSystem.getDynamicUniforms().reset();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
