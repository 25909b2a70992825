/*
 * Tells Gson to skip any class or field that carries OverrideWithAndroidVersion, so Race's four
 * line marks are left out of the JSON it handles.
 */
package com.zensaro.gson.policy;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.zensaro.annotation.OverrideWithAndroidVersion;

public class OverrideWithAndroidVersionExclusionStrategy implements
ExclusionStrategy {

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return (clazz.getAnnotation(OverrideWithAndroidVersion.class) != null);
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return (f.getAnnotation(OverrideWithAndroidVersion.class) != null);
	}

}
