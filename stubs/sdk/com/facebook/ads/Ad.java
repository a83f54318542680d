package com.facebook.ads;

/**
 * Stand-in for the Audience Network ad type that listener events name.
 */
public interface Ad {
}
