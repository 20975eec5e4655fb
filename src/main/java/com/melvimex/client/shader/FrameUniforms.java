package com.melvimex.client.shader;

import com.melvimex.client.ClientConfig;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * The per-frame uniform block {@code MelvimexFrame}: the sun and moon arc, the
 * atmosphere irradiances, weather blending, the shadow map's light matrix, and
 * the water and lava sprite rectangles, all computed once per frame on the CPU.
 */
public final class FrameUniforms {

	/** std140: 5 mat4, then 21 vec4. */
	private static final int SIZE = 16 * 4 * 5 + 16 * 21;

	/** Tilt of the sun and moon path, in radians. */
	static final float SUN_PATH_TILT = (float) Math.toRadians(22.0);

	/**
	 * Moon irradiance scale at full phase. update scales it down to 15 % of this at new moon.
	 */
	private static final float MOON_POWER = 0.045F;

	/** Cloud cell size, in blocks. */
	private static final double CLOUD_CELL = 640.0;

	/**
	 * Passed to shaders unchanged in slot 36 y.
	 */
	private static final double CLOUD_LAYER_Y = 420.0;

	/**
	 * Passed to shaders unchanged in slot 31 z.
	 */
	private static final float SHADOW_DISTORTION = 0.85F;

	/** Torch light colour. */
	private static final float[] TORCH = { 1.00F, 0.56F, 0.27F };

	/** Gain applied to the sky irradiance from {@link Atmosphere}. */
	private static final float SKY_BOOST = 1.7F;

	/**
	 * Created by buffer() on first use with SIZE bytes, which is 320 for the matrices plus 336 for
	 * the vectors, 656 in all. It is never resized.
	 */
	private static @Nullable GpuBuffer buffer;

	private static final Atmosphere ATMOSPHERE = new Atmosphere();

	/** The shadow map's light-space projection. */
	static final Matrix4f SHADOW = new Matrix4f();

	static final Matrix4f VIEW = new Matrix4f();

	static final Matrix4f PROJECTION = new Matrix4f();

	private static final Matrix4f INVERSE_VIEW = new Matrix4f();

	private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();

	/** Toward the shadow-casting body: the sun, or else the moon. */
	static final Vector3f LIGHT = new Vector3f(0, 1, 0);

	static boolean shadowsOn;

	/** {@code false} on frames that reuse the previous shadow map. */
	static boolean redrawShadows;

	/** The light direction the current shadow map was drawn with. */
	private static final Vector3f shadowLight = new Vector3f(0, 1, 0);

	/**
	 * The camera position snapped to a two-block grid at the last shadow redraw. It is held
	 * between redraws so that a reused map still lines up with SHADOW.
	 */
	private static double shadowCentreX;
	private static double shadowCentreY;
	private static double shadowCentreZ;

	/**
	 * Only the parity is read. Overflow from MAX_VALUE (odd) to MIN_VALUE (even) keeps the
	 * alternation.
	 */
	private static int frame;

	/**
	 * Half-width of the shadow ortho box, in blocks. When it differs from
	 * ClientConfig.shadowDistance, the next update redraws the map.
	 */
	static float shadowExtent;

	static Vec3 camera = Vec3.ZERO;

	private static final float[] sun = new float[3];
	private static final float[] moon = new float[3];
	private static final double[] sunLight = new double[3];
	private static final double[] moonLight = new double[3];
	private static final double[] skyLight = new double[3];

	/** Smoothed sky light at the camera, 0..1. */
	private static float eyeSky = 1;

	/**
	 * Lags rain in the 0..1 range and is written to slot 38 y.
	 */
	private static float wetness;
	/**
	 * Milliseconds at the previous update. It is 0 until the first update, which then gets a dt of
	 * 0.
	 */
	private static long lastUpdate;

	private FrameUniforms() {}

	/** The shared frame-constants block, allocated on first use. */
	public static GpuBuffer buffer() {
		if (buffer == null) {
			buffer = RenderSystem.getDevice()
				.createBuffer(() -> "Melvimex frame", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, SIZE);
		}
		return buffer;
	}

	/**
	 * This divides by edge1 - edge0, so the edges must differ. With t = 0.25, the result is 0.0625
	 * × 2.5 = 0.15625.
	 */
	private static float smoothstep(float edge0, float edge1, float value) {
		final float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0, 1);
		return t * t * (3 - 2 * t);
	}

	/** Direction of a body at angle a on the tilted path: (-sin a, cos a cos t, cos a sin t). */
	private static void celestial(float angle, float[] out) {
		// At angle 0 the direction is (0, cos 22°, sin 22°) ≈ (0, 0.93, 0.37). At π/2 it is (-1,
		// 0, 0). z never exceeds sin 22° ≈ 0.37.
		final float sin = -Mth.sin(angle);
		final float cos = Mth.cos(angle);
		out[0] = sin;
		out[1] = cos * Mth.cos(SUN_PATH_TILT);
		out[2] = cos * Mth.sin(SUN_PATH_TILT);
	}

	/**
	 * Recomputes every frame value and writes the block to the GPU.
	 *
	 * @param projection the projection used for this frame
	 */
	public static void update(
		CameraRenderState cameraState,
		Matrix4fc projection,
		float partialTick
	) {
		final Minecraft minecraft = Minecraft.getInstance();
		final ClientLevel level = minecraft.level;
		final LocalPlayer player = minecraft.player;

		// Without a level nothing is written and the buffer keeps its last contents. lastUpdate is
		// also left alone, so the next dt hits the 0.5 s cap.
		if (level == null) {
			return;
		}

		final SkyRenderState skyState = minecraft.gameRenderer.getGameRenderState().levelRenderState.skyRenderState;
		final long now = Util.getMillis();
		// Capping dt stops a long pause from jumping every smoothed value to its target in one
		// step.
		final float dt = lastUpdate == 0 ? 0 : Math.min((now - lastUpdate) / 1000f, 0.5f);
		lastUpdate = now;

		celestial(skyState.sunAngle, sun);
		celestial(skyState.moonAngle, moon);

		/* Moon brightness follows its phase. */

		final int phase = skyState.moonPhase.index();
		// Phase 0 gives 1 and phase 4 gives 0, so moonPower runs from 0.045 down to 0.00675.
		final float moonLit = (1 + Mth.cos(phase / 8f * (float) (Math.PI * 2))) * 0.5f;
		final float moonPower = MOON_POWER * (0.15f + 0.85f * moonLit);

		final float rain = level.getRainLevel(partialTick);
		final float thunder = level.getThunderLevel(partialTick);
		/* Wetness follows the rain, soaking faster than it dries. */
		final float wetRate = rain > wetness ? 1 / 30f : 1 / 120f;

		// Frame-rate independent exponential approach with a time constant of 1 / (3 × rate). That
		// is 10 s while soaking and 40 s while drying.
		wetness += (rain - wetness) * (1 - (float) Math.exp(-dt * wetRate * 3));

		ATMOSPHERE.viewerTransmittance(sun[0], sun[1], sun[2], sunLight);
		ATMOSPHERE.viewerTransmittance(moon[0], moon[1], moon[2], moonLight);
		ATMOSPHERE.skyIrradiance(
			sun,
			moon,
			moon[1] > -0.1f ? moonPower : 0,
			skyLight
		);

		/* Rain and thunder dim the direct light; the sky gets a faint airglow floor
		 * and is lifted by SKY_BOOST. */

		final float overcast = (1 - 0.88f * rain) * (1 - 0.45f * thunder);
		final float[] sunIrr = new float[3];
		final float[] moonIrr = new float[3];
		final float[] sky = new float[3];

		for (int c = 0; c < 3; c++) {
			sunIrr[c] = (float) sunLight[c];
			moonIrr[c] = (float) moonLight[c] * moonPower;
			final float glow = (c == 0 ? 0.0001f : c == 1 ? 0.00016f : 0.00032f) * (float) Math.PI;

			sky[c] = ((float) skyLight[c] + glow) * SKY_BOOST;
		}

		/* Rain greys the sky toward its own luminance plus scattered direct light. */

		final float skyLum = 0.2126f * sky[0] + 0.7152f * sky[1] + 0.0722f * sky[2];
		final float rainGlow = 0.3f * rain
			* (Math.max(sun[1], 0f) * luminance(sunIrr) + Math.max(moon[1], 0f) * luminance(moonIrr));

		final float[] rainTint = new float[] { 0.92f, 0.96f, 1 };

		for (int c = 0; c < 3; c++) {
			final float rainy = (skyLum + rainGlow) * rainTint[c] * (1 - 0.35f * thunder);
			sky[c] = Mth.lerp(rain * 0.85f, sky[c], rainy) * (1 - 0.25f * rain);
		}

		/* A lightning flash lifts the whole sky. */
		if (((SkyFlash) level).melvimex$skyFlashTime() > 0) {
			for (int c = 0; c < 3; c++) {
				sky[c] += 0.6f;
			}
		}

		/* Shadows follow the sun until it is just below the horizon, then the moon,
		 * which fades in only once the sun has set far enough. */

		final boolean bySun = sun[1] > -0.04f;
		final float[] lightDir = bySun ? sun : moon;

		// At sun height -0.04 both branches give 0, so the hand-off is continuous. The moon fades
		// in as the sun sinks from -0.04 to -0.15.
		final float strength = bySun
			? smoothstep(-0.04f, 0.05f, sun[1])
			: smoothstep(-0.04f, 0.05f, moon[1]) * (1 - smoothstep(-0.15f, -0.04f, sun[1]));

		final float[] lightIrr = bySun ? sunIrr : moonIrr;

		LIGHT.set(lightDir[0], lightDir[1], lightDir[2]);
		// Below the threshold shadows are off, and every such frame forces a shadow redraw.
		shadowsOn = strength > 0.001f;

		/* Ground bounce: an 18 % albedo under the direct light and the sky. */

		final float[] direct = new float[3];

		for (int c = 0; c < 3; c++) {
			direct[c] = lightIrr[c] * strength * overcast;
		}

		final float[] ground = new float[3];

		for (int c = 0; c < 3; c++) {
			ground[c] = 0.18f
				* ((sunIrr[c] * Math.max(sun[1], 0f) + moonIrr[c] * Math.max(moon[1], 0f)) * overcast + sky[c]);
		}

		/* Exposure eases from 9 at night to 1.5 by day, raised by rain; where the
		 * camera sees little sky it stays at least 4.5. */

		final float day = smoothstep(-0.15f, 0.1f, sun[1]);
		// Interpolating logarithms gives a geometric blend. At day = 0.5 the value is √13.5 ≈
		// 3.67, and full rain multiplies it by 1.25.
		final float outdoor = (float) Math.exp(Mth.lerp(day, Math.log(9), Math.log(1.5))) * (1 + 0.25f * rain);

		final BlockPos eye = BlockPos.containing(cameraState.pos);
		final float eyeTarget = level.getBrightness(LightLayer.SKY, eye) / 15f;

		// Time constant of about 0.67 s.
		eyeSky += (eyeTarget - eyeSky) * (1 - (float) Math.exp(-dt * 1.5f));

		// eyeSky at or below 0.25 uses max(outdoor, 4.5). At or above 0.9 it uses outdoor alone.
		final float exposure = Mth.lerp(smoothstep(0.25f, 0.9f, eyeSky), Math.max(outdoor, 4.5f), outdoor);

		float nightVision = 0;
		boolean otherFog = cameraState.fogType == FogType.LAVA
			|| cameraState.fogType == FogType.POWDER_SNOW;

		if (player != null) {
			if (player.hasEffect(MobEffects.NIGHT_VISION)) {
				nightVision = GameRenderer.getNightVisionScale(player, partialTick);
			}

			otherFog |= player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS);
		}

		/* Minimum light, raised by the gamma slider and night vision. */

		final double gamma = minecraft.options.gamma().get();
		// With gamma 1 and full night vision the floor is 0.0842.
		final float floorLight = 0.0012f + 0.003f * (float) gamma + 0.08f * nightVision;

		/* Distance haze, thicker around sunrise and sunset and in rain. */

		final float mist = 1 - smoothstep(0, 0.35f, Math.abs(sun[1]));
		final float haze = 0.0008f + 0.0006f * mist + 0.0045f * rain;

		final Vec3 pos = cameraState.pos;

		camera = pos;
		/* Seconds, wrapped to an hour so the float keeps its precision. */

		final double seconds = (now % 3_600_000L) / 1000.0;
		// Game ticks divided by 20 give seconds. The clouds drift 2.5 blocks/s along x and 1
		// block/s along z.
		final double wind = (level.getGameTime() + partialTick) / 20.0 * 2.5;
		// The offset is in cloud cells, wrapped to 1024 cells so the float sent to shaders stays
		// small.
		final double cloudX = Mth.positiveModulo((pos.x + wind) / CLOUD_CELL, 1024.0);
		final double cloudZ = Mth.positiveModulo((pos.z + wind * 0.4) / CLOUD_CELL, 1024.0);
		/* Cloud coverage grows with rain and thunder. */
		final float coverage = Mth.clamp(0.42f + 0.5f * rain + 0.1f * thunder, 0, 1);

		VIEW.set(cameraState.viewRotationMatrix);
		PROJECTION.set(projection);
		// The inverses must follow the set calls above.
		VIEW.invert(INVERSE_VIEW);
		PROJECTION.invert(INVERSE_PROJECTION);

		/* The shadow map is redrawn every other frame, and at once when its range
		 * changes or shadows are off; its centre snaps to a two-block grid. */

		frame++;
		// frame is incremented first, so odd frames reuse the map unless the extent changed or
		// shadows are off.
		redrawShadows = (frame & 1) == 0 || shadowExtent != ClientConfig.shadowDistance || !shadowsOn;

		if (redrawShadows) {
			shadowExtent = ClientConfig.shadowDistance;
			shadowLight.set(LIGHT);
			// For example, 5.3 snaps to 4.0 and -0.5 snaps to -2.0.
			shadowCentreX = Math.floor(pos.x / 2.0) * 2.0;
			shadowCentreY = Math.floor(pos.y / 2.0) * 2.0;
			shadowCentreZ = Math.floor(pos.z / 2.0) * 2.0;
		}

		/* An up vector that is never parallel to the light. */
		final Vector3f up = Math.abs(shadowLight.z) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);

		// Vertices arrive camera-relative. Adding pos minus the held centre, with the held light
		// direction, keeps reuse frames mapping points to where the stored map drew them. Depth
		// spans ±256 blocks.
		SHADOW
			.identity()
			.ortho(-shadowExtent, shadowExtent, -shadowExtent, shadowExtent, -ShadowRenderer.DEPTH_RANGE, ShadowRenderer.DEPTH_RANGE)
			.lookAlong(-shadowLight.x, -shadowLight.y, -shadowLight.z, up.x, up.y, up.z)
			.translate(
				(float) (pos.x - shadowCentreX),
				(float) (pos.y - shadowCentreY),
				(float) (pos.z - shadowCentreZ)
			);

		// Looked up in the block atlas on every update.
		final float[] still = spriteRect("block/water_still");
		final float[] flow = spriteRect("block/water_flow");
		final float[] lavaStill = spriteRect("block/lava_still");
		final float[] lavaFlow = spriteRect("block/lava_flow");

		final int w = minecraft.getMainRenderTarget().width;
		final int h = minecraft.getMainRenderTarget().height;
		// Native memory, freed in finally even if building or uploading throws.
		final ByteBuffer data = MemoryUtil.memAlloc(SIZE);

		try {
			Std140Builder
				.intoBuffer(data)
				/* 0 */ .putMat4f(SHADOW)
				/* 4 */ .putMat4f(VIEW)
				/* 8 */ .putMat4f(PROJECTION)
				/* 12 */ .putMat4f(INVERSE_VIEW)
				/* 16 */ .putMat4f(INVERSE_PROJECTION)
				/* 20 */ .putVec4(sun[0], sun[1], sun[2], sun[1])
				/* 21 */ .putVec4(moon[0], moon[1], moon[2], moonLit)
				/* 22 */ .putVec4(LIGHT.x, LIGHT.y, LIGHT.z, bySun ? 1 : 0)
				/* 23 */ .putVec4(direct[0], direct[1], direct[2], shadowsOn ? 1 : 0)
				/* 24 */ .putVec4(sunIrr[0], sunIrr[1], sunIrr[2], 0)
				/* 25 */ .putVec4(moonIrr[0], moonIrr[1], moonIrr[2], 0)
				/* 26 */ .putVec4(sky[0], sky[1], sky[2], rain)
				/* 27 */ .putVec4(ground[0], ground[1], ground[2], thunder)
				/* 28 */ .putVec4(TORCH[0], TORCH[1], TORCH[2], floorLight)
				/* 29 */ .putVec4(
					(float) Mth.positiveModulo(pos.x, 2048.0),
					(float) Mth.positiveModulo(pos.y, 2048.0),
					(float) Mth.positiveModulo(pos.z, 2048.0),
					(float) seconds
				)
				/* 30 */ .putVec4(
					(float) pos.y,
					cameraState.fogType == FogType.WATER ? 1 : 0,
					otherFog ? 1 : 0,
					nightVision
				)
				/* 31 */ .putVec4(shadowExtent, ShadowRenderer.resolution(), SHADOW_DISTORTION, shadowsOn ? 1 : 0)
				/* 32 */ .putVec4(w, h, 1f / w, 1f / h)
				/* 33 */ .putVec4(minecraft.options.getEffectiveRenderDistance() * 16f, haze, exposure, skyState.starBrightness * (1 - rain))
				/* 34 water */ .putVec4(still[0], still[1], still[2], still[3])
				/* 35 flow */ .putVec4(flow[0], flow[1], flow[2], flow[3])
				/* 36 */ .putVec4(coverage, (float) CLOUD_LAYER_Y, (float) cloudX, (float) cloudZ)
				/* 37 */ .putVec4(skyState.starAngle, phase, SUN_PATH_TILT, moonPower)
				/* 38 */ .putVec4(1, wetness, 0, 0)
				/* 39 */ .putVec4(lavaStill[0], lavaStill[1], lavaStill[2], lavaStill[3])
				/* 40 */ .putVec4(lavaFlow[0], lavaFlow[1], lavaFlow[2], lavaFlow[3]);

			// The builder advanced the position, so rewind to upload all SIZE bytes from the
			// start.
			data.rewind();
			RenderSystem
				.getDevice()
				.createCommandEncoder()
				.writeToBuffer(buffer().slice(), data);
		}
		finally {
			MemoryUtil.memFree(data);
		}
	}

	/**
	 * Turns shadows off and uploads a zeroed block with only an exposure of one.
	 */
	public static void updateInactive() {
		shadowsOn = false;

		// memCalloc zeroes the block, so the shadow flags in slots 23 w and 31 w read 0.
		final ByteBuffer data = MemoryUtil.memCalloc(SIZE);
		try {
			// Slot 33 starts at 33 × 16 = 528 bytes, and z lies 8 bytes further on.
			data.putFloat(536, 1f); // slot 33 z: exposure
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer().slice(), data);
		} finally {
			MemoryUtil.memFree(data);
		}
	}

	/**
	 * Rec. 709 luma weights, the same ones used for skyLum.
	 */
	private static float luminance(float[] c) {
		return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
	}

	/** A block sprite's rectangle in the block atlas: u0, v0, u1, v1. */
	private static float[] spriteRect(String path) {
		final TextureAtlas atlas = (TextureAtlas) Minecraft
			.getInstance()
			.getTextureManager()
			.getTexture(TextureAtlas.LOCATION_BLOCKS);

		final TextureAtlasSprite sprite = atlas.getSprite(Identifier.withDefaultNamespace(path));

		return new float[] { sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1() };
	}
}
