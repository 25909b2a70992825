package com.zensaro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or field that the Android client replaces with its own version, so
 * OverrideWithAndroidVersionExclusionStrategy leaves it out of the JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface OverrideWithAndroidVersion {
}
