/*
 * One search page: assets, assets from other exchanges, and a total count.
 */
package com.selnevio.app.data

import java.util.ArrayList

data class SearchResponse(val assets: ArrayList<Company>, val otherExchangesAssets: ArrayList<Company>, val totalCount: Int)
