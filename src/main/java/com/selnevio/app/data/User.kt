/*
 * Describes a user; only refCode must be given, and the other fields default to null or false.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

data class User(
    val id: Int? = null,
    val nickname: String? = null,
    val refCode: String,
    val subscriptionActive: Boolean = false,
    val abTests: Map<Enums.AbTests, Boolean>? = null,
)
