/*
 * Holds one portfolio's assets, identity, settings, type and premium state, and classifies it by
 * type. The boolean functions compare the type field, and same-named properties forward to them
 * for callers that read properties.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.Enums

/**
 * As a data class, equals and hashCode use every constructor field, including the mutable assets
 * list.
 */
data class Portfolio constructor(
    var assets: ArrayList<Asset>,
    val id: Int,
    val isDefault: Boolean,
    var name: String?,
    val refCode: String,
    var settings: Settings?,
    val type: Enums.PortfolioType,
    val state: Enums.PremiumState,

    val broker: BrokerType? = null
) {
    companion object {
        /**
         * Shared default with no assets, id 0, empty name and refCode, no settings, COMMON type
         * and SUSPENDED state.
         */
        val emptyPortfolio = Portfolio(
            arrayListOf(),
            0,
            true,
            "",
            "",
            null,
            Enums.PortfolioType.COMMON,
            Enums.PremiumState.SUSPENDED
        )
    }

    /**
     * COMMON, as in emptyPortfolio, gives false.
     */
    fun isTotalOrBroker(): Boolean {
        return this.isBroker() || this.isTotal()
    }

    fun isBroker(): Boolean {
        return type == Enums.PortfolioType.BROKER
    }

    fun isTotal(): Boolean {
        return type == Enums.PortfolioType.TOTAL
    }

    // Property forms of the checks above, as callers read them.
    val isTotalOrBroker: Boolean @JvmName("isTotalOrBrokerValue") get() = isTotalOrBroker()
    /**
     * JvmName keeps each getter from clashing with the same-named function.
     */
    val isBroker: Boolean @JvmName("isBrokerValue") get() = isBroker()
    val isTotal: Boolean @JvmName("isTotalValue") get() = isTotal()
    /**
     * Renamed so it doesn't clash with the settings property's generated getter.
     */
    @JvmName("settingsOf") fun getSettings() = settings
}
