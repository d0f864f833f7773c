/*
 * Carries an error's status, message and enum error code, all non-null.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

data class ThrowableBody(
    val status: Int,
    val message: String,
    val errorCode: Enums.ErrorTinkoffType
)
