/*
 * Compares the two distance formulas with each other, and with a known quarter meridian.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DistanceHelperTest {

	@Test
	void equatorToPoleIsAQuarterCircle() {
		// A quarter circle of 10018754 m equals π/2 × 6378137, which rounds to the same number.
		assertEquals(10018754L, DistanceHelper.toMetre(DistanceHelper.cosineDistance(0, 0, 0, 90)));
		assertEquals(10018754L, DistanceHelper.toMetre(DistanceHelper.googleDistance(0, 0, 0, 90)));
		// 1.5 gives 2, so the value is not truncated.
		assertEquals(2L, DistanceHelper.toMetre(1.5));
	}

	@Test
	void cosineAgreesWithGoogleInEveryHemisphere() {
		// The pairs span all four hemispheres; the two formulas must agree within 1.0 in their raw
		// units.
		double[][] points = { { 116.4, 39.9, 121.5, 31.2 }, { -58.4, -34.6, 151.2, -33.9 }, { 18.4, -33.9, -0.1, 51.5 },
				{ -74.0, 40.7, 0, 0 } };
		for (double[] p : points) {
			assertEquals(DistanceHelper.googleDistance(p[0], p[1], p[2], p[3]),
					DistanceHelper.cosineDistance(p[0], p[1], p[2], p[3]), 1.0);
		}
	}
}
