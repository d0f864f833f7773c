/*
 * Plain holder of a text string and two Int fields named for an image and a color.
 */
package com.selnevio.app.data

class Feature(val text: String, val imageId: Int, val colorId: Int) {
}
