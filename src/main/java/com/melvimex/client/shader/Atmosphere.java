/*
 * Models an Earth-like atmosphere of Rayleigh, Mie and ozone layers for sky colour and lighting,
 * with the viewer fixed just above the ground at the top of a sphere. Every public result comes
 * from raymarching: transmittanceToSpace steps a ray out to the top sphere and sums the extinction
 * from extinctionAt, and skyRadiance marches a view ray while calling it toward the sun and moon.
 * skyIrradiance adds up skyRadiance over the upper hemisphere. The instance reuses its scratch
 * arrays on every call, so calls on one object must not overlap.
 */
package com.melvimex.client.shader;

/**
 * Shared physical atmosphere for the sky dome and scene lighting.
 *
 * <p>The sky is raymarched through an Earth-like Rayleigh/Mie/ozone atmosphere; the stepped
 * transmittance and irradiance are also exposed for lighting.</p>
 */
final class Atmosphere {
	/**
	 * Radii share one length unit with the scale heights and the per-unit coefficients below,
	 * leaving an atmosphere 100 units thick.
	 */
	static final double GROUND_RADIUS = 6360.0;
	static final double TOP_RADIUS = 6460.0;

	private static final double[] RAYLEIGH_SCATTERING = new double[] {5.802e-3, 13.558e-3, 33.100e-3};
	private static final double RAYLEIGH_HEIGHT = 8.0;
	private static final double MIE_SCATTERING = 3.996e-3;
	private static final double MIE_EXTINCTION = 4.440e-3;
	private static final double MIE_HEIGHT = 1.2;
	private static final double MIE_G = 0.80;
	private static final double[] OZONE_ABSORPTION = new double[] {0.650e-3, 1.881e-3, 0.085e-3};
	/**
	 * Camera altitude above the spherical sea level planet. Keeping a small offset avoids the ground
	 * singularity.
	 */
	private static final double VIEW_ALTITUDE = 0.3;
	/**
	 * Scales the sun-only isotropic term in skyRadiance that stands in for light scattered more
	 * than once.
	 */
	private static final double MULTIPLE_SCATTERING = 0.35;

	/**
	 * Scratch results: extinctionAt writes extinction, transmittanceToSpace writes its own out
	 * array and depth, and skyRadiance writes radiance, light and moonLight.
	 */
	private final double[] extinction = new double[3];
	private final double[] depth = new double[3];
	private final double[] light = new double[3];
	private final double[] moonLight = new double[3];
	private final double[] radiance = new double[3];

	private void extinctionAt(final double altitude) {
		final double rayleigh = Math.exp(-altitude / RAYLEIGH_HEIGHT);
		final double aerosol = Math.exp(-altitude / MIE_HEIGHT);
		// Ozone is a tent that peaks at altitude 25 and is zero below 10 and above 40; at 32.5 it
		// is 1 - 7.5/15 = 0.5.
		final double ozone = Math.max(0.0, 1.0 - Math.abs(altitude - 25.0) / 15.0);
		for (int channel = 0; channel < 3; channel++) {
			extinction[channel] =
				RAYLEIGH_SCATTERING[channel] * rayleigh
					+ MIE_EXTINCTION * aerosol
					+ OZONE_ABSORPTION[channel] * ozone;
		}
	}

	private static double raySphere(
			final double ox,
			final double oy,
			final double oz,
			final double dx,
			final double dy,
			final double dz,
			final double radius
	) {
		// The quadratic skips the leading coefficient, so the direction must be unit length for
		// the distances to be right.
		final double b = ox * dx + oy * dy + oz * dz;
		final double c = ox * ox + oy * oy + oz * oz - radius * radius;
		final double discriminant = b * b - c;
		// A miss returns -1; a hit returns the nearer positive root, or the far root when the
		// origin is inside the sphere, which can be negative if both lie behind.
		if (discriminant < 0.0) return -1.0;

		final double root = Math.sqrt(discriminant);
		final double near = -b - root;
		return near > 0.0 ? near : -b + root;
	}

	private void transmittanceToSpace(
			final double px,
			final double py,
			final double pz,
			final double dx,
			final double dy,
			final double dz,
			final double[] out
	) {
		final double ground = raySphere(px, py, pz, dx, dy, dz, GROUND_RADIUS);
		// A ray that hits the ground while heading inward sees no light at all.
		if (ground > 0.0 && px * dx + py * dy + pz * dz < 0.0) {
			out[0] = out[1] = out[2] = 0.0;
			return;
		}

		final double top = raySphere(px, py, pz, dx, dy, dz, TOP_RADIUS);
		// A positive top distance is needed, so a point outside the sphere looking away counts as
		// fully transmitted.
		if (top <= 0.0) {
			out[0] = out[1] = out[2] = 1.0;
			return;
		}

		final int steps = 8;
		final double dt = top / steps;
		depth[0] = depth[1] = depth[2] = 0.0;
		for (int step = 0; step < steps; step++) {
			// Each of the 8 uniform steps samples extinction at its midpoint.
			final double t = (step + 0.5) * dt;
			final double x = px + dx * t;
			final double y = py + dy * t;
			final double z = pz + dz * t;
			extinctionAt(Math.sqrt(x * x + y * y + z * z) - GROUND_RADIUS);
			for (int channel = 0; channel < 3; channel++) depth[channel] += extinction[channel] * dt;
		}
		for (int channel = 0; channel < 3; channel++) out[channel] = Math.exp(-depth[channel]);
	}

	void viewerTransmittance(final double dx, final double dy, final double dz, final double[] out) {
		transmittanceToSpace(0.0, GROUND_RADIUS + VIEW_ALTITUDE, 0.0, dx, dy, dz, out);
	}

	private static double rayleighPhase(final double mu) {
		return 3.0 / (16.0 * Math.PI) * (1.0 + mu * mu);
	}

	private static double miePhase(final double mu) {
		final double g2 = MIE_G * MIE_G;
		return 3.0 / (8.0 * Math.PI) * ((1.0 - g2) * (1.0 + mu * mu))
			/ ((2.0 + g2) * Math.pow(1.0 + g2 - 2.0 * MIE_G * mu, 1.5));
	}

	private void skyRadiance(
			final double dx,
			final double dy,
			final double dz,
			final float[] sunDirection,
			final float[] moonDirection,
			final double moonStrength
	) {
		final double ox = 0.0;
		final double oy = GROUND_RADIUS + VIEW_ALTITUDE;
		final double oz = 0.0;
		// Only downward rays can hit the ground, and such a hit shortens the march to the ground.
		final double ground = dy < 0.0 ? raySphere(ox, oy, oz, dx, dy, dz, GROUND_RADIUS) : -1.0;
		final double top = raySphere(ox, oy, oz, dx, dy, dz, TOP_RADIUS);
		final double distance = ground > 0.0 ? ground : top;
		final double sunMu = dx * sunDirection[0] + dy * sunDirection[1] + dz * sunDirection[2];
		final double moonMu = dx * moonDirection[0] + dy * moonDirection[1] + dz * moonDirection[2];
		final double sunRayleighPhase = rayleighPhase(sunMu);
		final double sunMiePhase = miePhase(sunMu);
		final double moonRayleighPhase = rayleighPhase(moonMu);
		final double moonMiePhase = miePhase(moonMu);

		final int steps = 12;
		radiance[0] = radiance[1] = radiance[2] = 0.0;
		double viewTransmittance0 = 1.0;
		double viewTransmittance1 = 1.0;
		double viewTransmittance2 = 1.0;
		double previousDistance = 0.0;

		for (int step = 0; step < steps; step++) {
			final double scaledDistance = (step + 1.0) / steps;
			// Steps grow quadratically and crowd near the viewer, where air is densest; with
			// distance 100 the first step ends at 100/144 ≈ 0.69 and the last runs from about
			// 84.03 to 100.
			final double nextDistance = distance * scaledDistance * scaledDistance;
			final double dt = nextDistance - previousDistance;
			final double t = previousDistance + dt * 0.5;
			previousDistance = nextDistance;

			final double x = ox + dx * t;
			final double y = oy + dy * t;
			final double z = oz + dz * t;
			final double altitude = Math.sqrt(x * x + y * y + z * z) - GROUND_RADIUS;
			final double rayleigh = Math.exp(-altitude / RAYLEIGH_HEIGHT);
			final double aerosol = Math.exp(-altitude / MIE_HEIGHT);
			// These calls overwrite extinction, so extinctionAt for this sample must run after
			// them.
			transmittanceToSpace(x, y, z, sunDirection[0], sunDirection[1], sunDirection[2], light);
			final boolean moonVisible = moonStrength > 0.0;
			if (moonVisible) transmittanceToSpace(x, y, z, moonDirection[0], moonDirection[1], moonDirection[2], moonLight);
			extinctionAt(altitude);

			for (int channel = 0; channel < 3; channel++) {
				final double rayleighScattering = RAYLEIGH_SCATTERING[channel] * rayleigh;
				final double mieScattering = MIE_SCATTERING * aerosol;
				double scattered =
					(rayleighScattering * sunRayleighPhase + mieScattering * sunMiePhase) * light[channel]
						+ (rayleighScattering + mieScattering) * light[channel] * (MULTIPLE_SCATTERING / (4.0 * Math.PI));
				if (moonVisible) {
					scattered +=
						(rayleighScattering * moonRayleighPhase + mieScattering * moonMiePhase)
							* moonLight[channel]
							* moonStrength;
				}

				// The floor keeps the division below finite when a channel has no extinction.
				final double stepExtinction = Math.max(extinction[channel], 1.0e-7);
				final double stepTransmittance = Math.exp(-stepExtinction * dt);
				final double visibleTransmittance = channel == 0 ? viewTransmittance0 : channel == 1 ? viewTransmittance1 : viewTransmittance2;
				// Integrates the scattering over the segment in closed form as S(1 - e^(-σ·dt))/σ,
				// dimmed by the view transmittance gathered before the segment.
				radiance[channel] += visibleTransmittance * (scattered - scattered * stepTransmittance) / stepExtinction;
				if (channel == 0) viewTransmittance0 *= stepTransmittance;
				else if (channel == 1) viewTransmittance1 *= stepTransmittance;
				else viewTransmittance2 *= stepTransmittance;
			}
		}
	}

	void skyIrradiance(final float[] sunDirection, final float[] moonDirection, final double moonStrength, final double[] out) {
		out[0] = out[1] = out[2] = 0.0;
		// 4 rings by 8 sectors gives 32 directions, all with dy above zero, so the ground test in
		// skyRadiance never fires here.
		final int rings = 4;
		final int sectors = 8;
		final double dTheta = 0.5 * Math.PI / rings;
		final double dPhi = 2.0 * Math.PI / sectors;

		for (int ring = 0; ring < rings; ring++) {
			final double theta = (ring + 0.5) * dTheta;
			// The cos·sin weight gives cosine-weighted irradiance; the weights add up to about π,
			// the integral of cos θ over the hemisphere.
			final double weight = Math.cos(theta) * Math.sin(theta) * dTheta * dPhi;
			for (int sector = 0; sector < sectors; sector++) {
				final double phi = (sector + 0.5) * dPhi;
				final double dx = Math.sin(theta) * Math.cos(phi);
				final double dy = Math.cos(theta);
				final double dz = Math.sin(theta) * Math.sin(phi);
				skyRadiance(dx, dy, dz, sunDirection, moonDirection, moonStrength);
				for (int channel = 0; channel < 3; channel++) out[channel] += radiance[channel] * weight;
			}
		}
	}
}
