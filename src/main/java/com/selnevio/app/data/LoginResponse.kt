/*
 * Data class bundling a Profile with a session string; equality compares both fields.
 */
package com.selnevio.app.data

data class LoginResponse (val profile: Profile, val session: String) {

}
