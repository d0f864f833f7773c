/*
 * Holds the compile-time build type that other code reads; here it is debug.
 */
package com.selnevio.app

/**
 * The build's type, as the Android build would generate it: "release" picks the production hosts.
 */
object BuildConfig {
    const val BUILD_TYPE = "debug"
}
