/*
 * Sector is a plain class rather than a data class, so equals and hashCode go by identity, not by
 * id, name or initial.
 */
package com.selnevio.app.data

class Sector(val id: Int, val name: String, val initial: Boolean)
