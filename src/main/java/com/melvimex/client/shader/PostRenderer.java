package com.melvimex.client.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Copies of the main target that later passes sample: the scene colour for the
 * composite, and the colour and depth under translucent water; plus the bloom
 * chain.
 *
 * <p>The copy targets are rebuilt when the main target's size or depth format
 * changes; the depth format is taken from the main target rather than assumed.
 */
public final class PostRenderer {

	/**
	 * Copy of the main colour, sampled by the composite.
	 */
	private static @Nullable GpuTexture sceneColor;
	private static @Nullable GpuTextureView sceneColorView;

	private static @Nullable GpuTexture waterColor;
	private static @Nullable GpuTextureView waterColorView;

	private static @Nullable GpuTexture waterDepth;
	private static @Nullable GpuTextureView waterDepthView;

	/**
	 * The size and depth format the copy targets were created for.
	 */

	private static int width;
	private static int height;
	/**
	 * Null until the first ensureTextures call.
	 */
	private static @Nullable TextureFormat depthFormat;

	private PostRenderer() {}

	/** Recreates the copy targets if the main target's size or depth format changed. */
	static void ensureTextures() {
		final RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		// The depth copy takes the main target's own format so the two can be copied between.
		final TextureFormat format = main.getDepthTexture().getFormat();

		// sceneColor stands in for all three copies, since they are created and released together.
		if (
			sceneColor != null && width == main.width && height == main.height
				&& format == depthFormat
		) {
			return;
		}

		// This also releases the bloom chain, which bloom() rebuilds on its next call.
		close();

		width = main.width;
		height = main.height;
		depthFormat = format;

		final GpuDevice device = RenderSystem.getDevice();
		final int usage = GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_COPY_DST;

		sceneColor = device.createTexture(() -> "Melvimex scene colour", usage, TextureFormat.RGBA8, width, height, 1, 1);
		sceneColorView = device.createTextureView(sceneColor);

		waterColor = device.createTexture(() -> "Melvimex scene under water", usage, TextureFormat.RGBA8, width, height, 1, 1);
		waterColorView = device.createTextureView(waterColor);

		waterDepth = device.createTexture(() -> "Melvimex depth under water", usage, format, width, height, 1, 1);
		waterDepthView = device.createTextureView(waterDepth);

		final CommandEncoder encoder = device.createCommandEncoder();

		// Sampling before the first copyForWater sees black colour and far depth (1).
		encoder.clearColorTexture(waterColor, 0);
		encoder.clearDepthTexture(waterDepth, 1);
	}

	/** The scene colour under translucents. */
	public static GpuTextureView waterColorView() {
		ensureTextures();
		return waterColorView;
	}

	/** The scene depth under translucents. */
	public static GpuTextureView waterDepthView() {
		ensureTextures();
		return waterDepthView;
	}

	/** Copies the main target's colour and depth for sampling under water. */
	public static void copyForWater() {
		ensureTextures();

		final RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

		// Full-size copies. ensureTextures has just matched the sizes and depth format to the main
		// target.
		encoder.copyTextureToTexture(main.getColorTexture(), waterColor, 0, 0, 0, 0, 0, width, height);
		encoder.copyTextureToTexture(main.getDepthTexture(), waterDepth, 0, 0, 0, 0, 0, width, height);
	}

	/**
	 * The composite pass. Copies the scene colour first so the pass can sample
	 * it while drawing into the main target.
	 */

	static void composite() {
		ensureTextures();

		final RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

		// The copy must precede the pass, which draws into this same colour target.
		encoder.copyTextureToTexture(main.getColorTexture(), sceneColor, 0, 0, 0, 0, 0, width, height);

		final GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

		// An empty clear colour leaves the main target's contents in place under the composite.
		try (final RenderPass pass = encoder.createRenderPass(() -> "Melvimex composite", main.getColorTextureView(), OptionalInt.empty())) {
			pass.setPipeline(ShaderPipelines.COMPOSITE);
			pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
			pass.bindTexture("SceneColor", sceneColorView, nearest);
			pass.bindTexture("SceneDepth", main.getDepthTextureView(), nearest);
			pass.bindTexture("ShadowMap", ShadowRenderer.depthView(), nearest);
			pass.bindTexture("SkyLut", SkyRenderer.lutView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.draw(0, 3);
		}
	}

	// ─── Bloom ─────────────────────────────────────────────────────────────
	// Six levels, from 1/2 down to 1/64 of the main target's size.

	private static final int BLOOM_LEVELS = 6;

	private static final GpuTexture[] bloom = new GpuTexture[BLOOM_LEVELS];

	private static final GpuTextureView[] bloomViews = new GpuTextureView[BLOOM_LEVELS];

	private static int bloomWidth;
	private static int bloomHeight;

	private static void ensureBloom() {
		final RenderTarget main = Minecraft.getInstance().getMainRenderTarget();

		if (bloom[0] != null && bloomWidth == main.width && bloomHeight == main.height) {
			return;
		}

		closeBloom();

		bloomWidth = main.width;
		bloomHeight = main.height;

		final GpuDevice device = RenderSystem.getDevice();

		for (int i = 0; i < BLOOM_LEVELS; i++) {
			// `>> i + 1` parses as `>> (i + 1)`. At 1920×1080, level 0 is 960×540 and level 5 is
			// 30×16. max(1, …) keeps tiny targets valid.
			final int w = Math.max(1, bloomWidth >> i + 1);
			final int h = Math.max(1, bloomHeight >> i + 1);
			// An effectively final copy for the label lambda.
			final int level = i;

			bloom[i] = device.createTexture(
				() -> "Melvimex bloom " + level,
				GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT,
				TextureFormat.RGBA8,
				w,
				h,
				1,
				1
			);
			bloomViews[i] = device.createTextureView(bloom[i]);
		}
	}

	private static void closeBloom() {
		for (int i = 0; i < BLOOM_LEVELS; i++) {
			if (bloom[i] != null) {
				// Views close before their textures. Null entries let ensureBloom see bloom[0] ==
				// null and rebuild.
				bloomViews[i].close();
				bloom[i].close();
				bloom[i] = null;
				bloomViews[i] = null;
			}
		}
	}

	private static void bloomPass(
		String label,
		GpuTextureView target,
		RenderPipeline pipeline,
		GpuTextureView source
	) {
		try (
			final RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(() -> label, target, OptionalInt.empty())
		) {
			pass.setPipeline(pipeline);
			pass.setUniform("MelvimexFrame", FrameUniforms.buffer());
			pass.bindTexture("Source", source, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.draw(0, 3);
		}
	}

	/**
	 * Extracts the bright parts of the main target, downsamples them through the
	 * chain, upsamples back to the first level and applies the result to the
	 * main target.
	 */
	static void bloom() {
		ensureBloom();

		final RenderTarget main = Minecraft.getInstance().getMainRenderTarget();

		// The prefilter reads the main colour directly into the largest level.
		bloomPass("Melvimex bloom bright", bloomViews[0], ShaderPipelines.BLOOM_PREFILTER, main.getColorTextureView());

		// Each level is drawn from the next larger one.
		for (int i = 1; i < BLOOM_LEVELS; i++) {
			bloomPass("Melvimex bloom down", bloomViews[i], ShaderPipelines.BLOOM_DOWN, bloomViews[i - 1]);
		}

		/* Back up the chain, each level from the one below it. */

		for (int i = BLOOM_LEVELS - 2; i >= 0; i--) {
			// Runs from the smallest level upward: level 4 from 5, down to level 0 from 1.
			bloomPass("Melvimex bloom up", bloomViews[i], ShaderPipelines.BLOOM_UP, bloomViews[i + 1]);
		}

		// The last pass draws into the main colour, reading level 0.
		bloomPass("Melvimex bloom", main.getColorTextureView(), ShaderPipelines.BLOOM_APPLY, bloomViews[0]);
	}

	/** Releases the copy targets and the bloom chain. */
	static void close() {
		closeBloom();

		// All three copies exist together, so one check covers them. Views close before textures.
		if (sceneColor != null) {
			sceneColorView.close();
			sceneColor.close();

			waterColorView.close();
			waterColor.close();

			waterDepthView.close();
			waterDepth.close();
		}

		// The null alone forces the next ensureTextures to rebuild, whatever the stored size.
		sceneColor = null;
		waterColor = null;
		waterDepth = null;
	}
}
