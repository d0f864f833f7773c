/*
 * Builds a Profile from JSON into DataCache.userProfile and checks how premium state gates the
 * Settings getters. It also checks how the yield and tax extensions read each portfolio's
 * settings. The helpers nest company, asset and portfolio JSON strings, and load() must run before
 * any portfolio lookup. Expected numbers follow from the prices, yields and fee percents written
 * into those strings.
 */
package com.selnevio.app.core

import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Asset
import com.selnevio.app.data.Profile
import com.selnevio.app.extensions.getPercentTax
import com.selnevio.app.extensions.isTax
import com.selnevio.app.extensions.yieldByPortfolioId
import com.selnevio.app.utils.Formatter
import com.selnevio.app.utils.Settings
import com.selnevio.app.utils.ShareActions
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Settings' premium gates and the yields and taxes of extensions/AssetExtKt.kt, on a profile of a
 * total portfolio (1) and portfolios A (2: 10% tax, RUB), B (3: 20% tax) and C (4: no settings).
 * Company 7 (market price 200) yields 5% and pays taxes; company 8 (100) yields 4% and pays none. In A, company 7 has its
 * own 25% tax.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsYieldTest {

    /**
     * k is 1 for company 7 and 2 for company 8. Company 7 thus has market prices of 200 USD /
     * 18000 RUB and user prices of 100 / 9000, while company 8 has 100 / 9000 and 50 / 4500.
     */
    private fun co(id: Int, yield: Double, fee: Boolean, k: Int = id - 6) = """{"code":"C$id","baseCurrency":"USD","id":$id,"market":"WW",
        "name":"C$id","prices":{"USD":${200 / k},"RUB":${18000 / k}},"userPrices":{"USD":${100 / k},"RUB":${9000 / k}},"type":"STOCK","yield":$yield,"hasFee":$fee}"""

    /**
     * Company 7 yields 5 with fees on, and company 8 yields 4 without. A fee argument adds the
     * asset's own feePercent settings; otherwise settings is null.
     */
    private fun asset(id: Int, count: Int, fee: Int? = null) =
        """{"asset":$id,"amount":$count,"data":${co(id, if (id == 7) 5.0 else 4.0, id == 7)},"settings":${fee?.let { "{\"feePercent\":$it,\"hasFee\":true}" }}}"""

    private fun pf(id: Int, type: String, settings: String?, vararg assets: String) =
        """{"assets":[${assets.joinToString(",")}],"id":$id,"isDefault":false,"name":"P$id","refCode":"R$id","settings":$settings,"type":"$type","state":"ACTIVE"}"""

    /**
     * bHasFee switches portfolio B's fee flag. The user has no active subscription.
     */
    private fun load(bHasFee: Boolean = true) {
        DataCache.userProfile = Gson().fromJson("""{"portfolios":[
            ${pf(1, "TOTAL", null, asset(7, 3), asset(8, 1))},
            ${pf(2, "COMMON", """{"currency":"RUB","feePercent":10,"hasFee":true,"showInTotal":true}""", asset(7, 1, 25), asset(8, 1))},
            ${pf(3, "COMMON", """{"feePercent":20,"hasFee":$bHasFee,"showInTotal":true}""", asset(7, 2))},
            ${pf(4, "COMMON", null)}],
            "user":{"refCode":"U","subscriptionActive":false},"subscriptions":[]}""", Profile::class.java)
    }

    /**
     * Throws when the portfolio does not hold that company.
     */
    private fun held(portfolioId: Int, companyId: Int): Asset =
        DataCache.getPortfolioById(portfolioId).assets.first { it.companyId == companyId }

    @Before
    fun setUp() {
        // Every test starts from the same profile.
        load()
        // what a user may have stored before losing premium
        Settings.isTaxes = true
        Settings.typePrice = false
    }

    @Test
    fun withoutPremiumTaxesAreOffPricesAreMarketAndTheFirstPortfolioIsCurrent() {
        // Stored while premium is on, then read back after premium is gone.
        Settings.premiumPurchased = true
        Settings.choosePortfolioPosition = 2
        Settings.premiumPurchased = false

        assertFalse(Settings.isTaxes(2))
        assertFalse(Settings.isTaxes(1))
        assertTrue(Settings.isMarketPrice())
        // The stored position 2 is ignored without premium.
        assertEquals(0, Settings.choosePortfolioPosition)
        // the total portfolio sorts after the active ordinary ones
        assertEquals(2, DataCache.currentPortfolioId)

        val a7 = held(2, 7)
        // Without premium no tax cuts the 5% market yield.
        assertEquals(5.0, a7.yieldByPortfolioId(2), 1e-9)
        assertEquals(0, a7.getPercentTax(2))
        assertFalse(a7.isTax)
        assertEquals("5.00%", Formatter.percentIn(a7, a7.getPercentTax()))
        // Weighted by RUB market value in A: (18000 × 5 + 9000 × 4) / 27000 = 4.67.
        assertEquals("4.67%", Formatter.totalPercent(DataCache.currentPortfolioAsList, 2))
    }

    @Test
    fun freeUsersMayAddTenItemsADay() {
        Settings.limitDate = "1/1/2000"
        // With the limit date long past, the first ten calls succeed and the eleventh fails;
        // premium lifts the limit.
        assertEquals(List(10) { true } + false, List(11) { ShareActions.canAddItem() })
        Settings.premiumPurchased = true
        assertTrue(ShareActions.canAddItem())
    }

    @Test
    fun withPremiumTheStoredChoicesApplyAndYieldsAreCutByEachAssetsTax() {
        Settings.premiumPurchased = true
        // nothing stored: the first portfolio after the total one
        assertEquals(2, DataCache.currentPortfolioId)
        assertTrue(Settings.isTaxes(1))
        assertTrue(Settings.isTaxes(2))

        // market price off: 5% on a market price of 200 is 10% on the user's 100, less A's own 25% for company 7
        assertFalse(Settings.isMarketPrice())
        assertEquals(7.5, held(2, 7).yieldByPortfolioId(2), 1e-9)
        Settings.typePrice = true
        // Market price on: 5 × 0.75 = 3.75.
        assertEquals(3.75, held(2, 7).yieldByPortfolioId(2), 1e-9)
        assertEquals("3.75%", Formatter.percentIn(held(2, 7), held(2, 7).getPercentTax()))
        // company 8 pays no taxes
        assertEquals(4.0, held(2, 8).yieldByPortfolioId(2), 1e-9)
        // weighted by value (RUB prices 18000 and 9000); the label is the mean of 25 and 10
        assertEquals("3.83% (-17%)", Formatter.totalPercent(DataCache.currentPortfolioAsList, 2))
    }

    @Test
    fun theTotalPortfolioTaxIsWeightedByDividendsOfTheTaxedPortfolios() {
        Settings.premiumPurchased = true
        Settings.choosePortfolioPosition = 0
        Settings.typePrice = true
        // Position 0 selects the total portfolio.
        assertEquals(1, DataCache.currentPortfolioId)
        // A holds 1 at 25%, B holds 2 at 20%: (25 + 40) / 3 = 21.67
        assertEquals(22, held(1, 7).getPercentTax(1))
        assertTrue(held(1, 7).isTax)
        // Company 8 pays no taxes, so its rate stays zero even in the total.
        assertEquals(0, held(1, 8).getPercentTax(1))

        load(bHasFee = false)
        Settings.premiumPurchased = true
        // With B's fees off, only A's 25% counts.
        assertEquals(25, held(1, 7).getPercentTax(1))
    }

    @Test
    fun portfoliosWithoutSettingsTakeTheStoredOrDefaultTaxesCurrencyAndPercent() {
        // A uses its own 10%; C has no settings, so the default of 30% applies.
        assertEquals(10, Settings.getPercentTaxes(2))
        assertEquals(30, Settings.getPercentTaxes(4))
        // a country chosen in the app counts as the device's
        Settings.locale = "ru"
        // With locale ru, the default becomes 13%.
        assertEquals(13, Settings.getPercentTaxes(4))
        assertTrue(Settings.isRuNews())

        Settings.premiumPurchased = true
        Settings.isTaxes = false
        // C has no settings, so the stored flag decides once premium is on.
        assertFalse(Settings.isTaxes(4))
        Settings.isTaxes = true
        assertTrue(Settings.isTaxes(4))

        Settings.currency = "EUR"
        // C falls back to the stored currency, while A keeps its own RUB.
        assertEquals("EUR", Settings.getUserCurrency(4))
        assertEquals("RUB", Settings.getUserCurrency(2))
        // The amount is formatted in the last argument's portfolio currency: EUR for C, RUB for A.
        assertEquals("€1 234.5", Formatter.currentAmount(1234.5, 2, 4))
        assertEquals("1 234.5\u20BD", Formatter.currentAmount(1234.5, 2, 2))
        // a portfolio's own settings win over the stored flag
        load(bHasFee = false)
        Settings.premiumPurchased = true
        assertFalse(Settings.isTaxes(3))
    }
}
