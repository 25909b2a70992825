/*
 * Each constant carries a string resource for its short name and a pair of factors between its
 * unit and the standard unit. Speeds and bearings supply one factor, and the back factor is its
 * reciprocal. Distances supply both factors from DistanceUtil, so the pair is exactly as defined
 * there rather than derived one from the other.
 */
package com.zensaro.client.android;

import com.zensaro.client.android.util.DistanceUtil;

/**
 * The units the race screens show. Each constant is named by its preference value (arrays
 * speed_unit, large_distance_unit, small_distance_unit and compass_declination_value). The
 * standard units are metres for distances and metres per second for speeds.
 */
public enum SpeedAndDistanceUnits {

	// speeds
	knots(R.string.text_knot_short, DistanceUtil.METRES_PER_SECOND_IN_KNOTS),
	kmh(R.string.text_kmh_short, DistanceUtil.METRES_PER_SECOND_IN_KMH),
	mph(R.string.text_mph_short, DistanceUtil.METRES_PER_SECOND_IN_MPH),
	/**
	 * A factor of 1.0 makes the standard speed unit an identity conversion both ways.
	 */
	mps(R.string.text_mps_short, 1.0),
	// large distances
	nautmile(R.string.text_nautmile_short, DistanceUtil.NAUT_MILE, DistanceUtil.NAUT_MILE_IN_METER),
	kms(R.string.text_kms_short, DistanceUtil.KILOMETER, DistanceUtil.KILOMETER_IN_METER),
	miles(R.string.text_miles_short, DistanceUtil.MILE, DistanceUtil.MILE_IN_METER),
	// small distances
	metres(R.string.text_metres_short, DistanceUtil.METER, DistanceUtil.METER),
	yards(R.string.text_yards_short, DistanceUtil.YARD, DistanceUtil.YARD_IN_METER),
	feet(R.string.text_feet_short, DistanceUtil.FOOT, DistanceUtil.FOOT_IN_METER),
	// bearings: no conversion, RaceManagerImpl applies the declination for magnetic
	truenorth(R.string.text_compass_declination_true_short_name, 1.0),
	/**
	 * Both bearing constants have factor 1.0, so converting a bearing leaves it unchanged in
	 * either direction.
	 */
	magnetic(R.string.text_compass_declination_magnetic_short_name, 1.0);

	private final int shortNameResId;
	private final double unitMultiplier;
	private final double unitMultiplierToStandardUnit;

	private SpeedAndDistanceUnits(int shortNameResId, double unitMultiplier) {
		// For speeds the back factor is 1/unitMultiplier. If a unit shows 2 for each metre per
		// second, one of that unit is 0.5 m/s.
		this(shortNameResId, unitMultiplier, 1.0 / unitMultiplier);
	}

	private SpeedAndDistanceUnits(int shortNameResId, double unitMultiplier, double unitMultiplierToStandardUnit) {
		this.shortNameResId = shortNameResId;
		this.unitMultiplier = unitMultiplier;
		this.unitMultiplierToStandardUnit = unitMultiplierToStandardUnit;
	}

	public int getShortNameResId() {
		return shortNameResId;
	}

	/**
	 * Multiplies a value in the standard unit to give it in this unit.
	 */
	public double getUnitMultiplier() {
		return unitMultiplier;
	}

	/**
	 * Multiplies a value in this unit to give it in the standard unit: one of this unit in metres
	 * (or metres per second).
	 */
	public double getUnitMultiplierToStandardUnit() {
		return unitMultiplierToStandardUnit;
	}
}
