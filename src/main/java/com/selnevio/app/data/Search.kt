/*
 * Carries the paging, sort, order, language, market, type and name values for one asset search.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

class Search(val limit: Int,
             val lang: String,
             val market: String,
             val type: String,
             val offset: Int,
             val sortCompaniesBy: Enums.SortCompaniesType,
             val orderType: Enums.OrderType,
             val name: String
)
