/*
 * Tells whether a name exactly matches a constant of enum T; null gives false.
 */
package com.selnevio.app.utils

object EnumUtil {
    inline fun <reified T : Enum<T>> enumContains(name: String?): Boolean {
        return name?.let { enumValues<T>().any { value -> value.name == name } } ?: false
    }

    inline fun <reified T : Enum<T>> isNameExist(name: String?): Boolean = enumContains<T>(name)
}
