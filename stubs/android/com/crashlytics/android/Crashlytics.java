/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash reporting kit, which no package
 * registry serves. It does nothing: Fabric.with only logs it.
 */
package com.crashlytics.android;

/**
 * The crash reporting kit handed to Fabric.with.
 */
public class Crashlytics {
}
