/*
 * Plain holder for one note string; not a data class, so equality is by reference.
 */
package com.selnevio.app.data

class EditItem(val note: String) {
}
