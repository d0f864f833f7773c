/*
 * Caches a received sector list and passes the same list to onComplete; a null list runs onError,
 * and err is not inspected.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import java.util.ArrayList

internal class SectorsCallback(
    private val onError: () -> Unit,
    private val onComplete: (data: ArrayList<SectorData>) -> Unit,
) : (ArrayList<SectorData>?, Throwable?) -> Unit {
    override fun invoke(sectors: ArrayList<SectorData>?, err: Throwable?) {
        sectors?.let {
            DataCache.sectors = it
            onComplete(it)
        } ?: run {
            onError()
        }
    }
}
