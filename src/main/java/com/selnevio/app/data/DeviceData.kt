/*
 * Carries a device's client version, uid, locale and optional push and RevenueCat tokens.
 */
package com.selnevio.app.data

class DeviceData(var clientVersion: Int, var uid: String, var locale: String, var fcmToken: String?, var approvedRevenueCatToken: String? = null)
