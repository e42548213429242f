package io.fabric.sdk.android;

/** Stand-in for Fabric (crash reporting, not rebuilt): a kit that Fabric starts. */
public abstract class Kit {
}
