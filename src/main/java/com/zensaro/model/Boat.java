package com.zensaro.model;

/**
 * The boat that sails a race. Nothing reads its details yet.
 */
public class Boat {
}
