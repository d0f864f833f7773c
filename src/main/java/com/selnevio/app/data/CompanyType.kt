/*
 * Defines a closed set of five kinds: STOCK, BOND, ETF, CURRENCY and CUSTOM.
 */
package com.selnevio.app.data

/**
 * Declaration order sets each constant's ordinal and natural ordering.
 */
enum class CompanyType { STOCK, BOND, ETF, CURRENCY, CUSTOM }
