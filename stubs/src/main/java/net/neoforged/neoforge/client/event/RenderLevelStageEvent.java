// Stand-in for the host, NeoForge: fired at stages of drawing the level, with the frame's render state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.IRenderableSection;

import org.joml.Matrix4fc;

public abstract class RenderLevelStageEvent extends Event {
    /**
     * The renderer is stored but no getter returns it in this stub, unlike NeoForge's event, which
     * offers getLevelRenderer().
     */
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;
    private final Matrix4fc modelViewMatrix;
    private final Iterable<? extends IRenderableSection> renderableSections;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, LevelRenderState levelRenderState, Matrix4fc modelViewMatrix,
            Iterable<? extends IRenderableSection> renderableSections) {
        this.levelRenderer = levelRenderer;
        this.levelRenderState = levelRenderState;
        this.modelViewMatrix = modelViewMatrix;
        this.renderableSections = renderableSections;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public Matrix4fc getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** The sections drawn this frame. */
    public Iterable<? extends IRenderableSection> getRenderableSections() {
        return renderableSections;
    }

    /** After the opaque section layers. */
    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderer levelRenderer, LevelRenderState levelRenderState, Matrix4fc modelViewMatrix,
                Iterable<? extends IRenderableSection> renderableSections) {
            super(levelRenderer, levelRenderState, modelViewMatrix, renderableSections);
        }
    }

    /** After the translucent layer and the features drawn with it. */
    public static class AfterTranslucentFeatures extends RenderLevelStageEvent {
        public AfterTranslucentFeatures(LevelRenderer levelRenderer, LevelRenderState levelRenderState, Matrix4fc modelViewMatrix,
                Iterable<? extends IRenderableSection> renderableSections) {
            super(levelRenderer, levelRenderState, modelViewMatrix, renderableSections);
        }
    }
}
