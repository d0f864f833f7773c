/*
 * Subclasses FileProvider without changes, so it behaves exactly as FileProvider.
 */
package com.selnevio.app.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() {
}
