/*
 * Turns the two SimpleDividend lists of a chart response into Dividend objects, using the same
 * field mapping for both. Null notes become an empty string and null flags become false.
 * Buy-before and payment dates are parsed through Formatter.getInstant. Each dividend's maturity
 * date is looked up by company id in DataCache through getMatDate, so the cache must already hold
 * the companies for that date to be set.
 */
package com.selnevio.app.data

import com.selnevio.app.cache.DataCache
import com.selnevio.app.utils.Formatter
import org.threeten.bp.Instant

data class ChartResponse(
    val dividends: List<SimpleDividend>,
    val yearDividends: List<SimpleDividend>
) {
    fun toDividends(): List<Dividend> {
        // Maps the entries in order, one Dividend per SimpleDividend, so an empty list gives an
        // empty result.
        return dividends.map { dividend ->
            Dividend(
                companyId = dividend.id,
                amounts = dividend.amounts,
                _date = dividend.time,
                value = dividend.value,
                timeConfirmed = dividend.timeConfirmed,
                amountConfirmed = dividend.amountConfirmed,
                note = dividend.note ?: "",
                isPaid = dividend.isPaid ?: false,
                hasFee = dividend.hasFee ?: false,
                isCustom = dividend.isCustom ?: false,
                buyBeforeDate = Formatter.getInstant(dividend.buyBeforeDate),
                _paymentDate = Formatter.getInstant(dividend.paymentDate),
                matDate = getMatDate(dividend.id),
                showInChart = dividend.showInChart
            )
        }
    }

    // Gson may leave yearDividends null despite the declared type
    fun toYearDividends(): List<Dividend> {
        // A null list yields an empty list instead of a NullPointerException.
        return yearDividends?.map { dividend ->
            Dividend(
                companyId = dividend.id,
                amounts = dividend.amounts,
                _date = dividend.time,
                value = dividend.value,
                timeConfirmed = dividend.timeConfirmed,
                amountConfirmed = dividend.amountConfirmed,
                note = dividend.note ?: "",
                isPaid = dividend.isPaid ?: false,
                hasFee = dividend.hasFee ?: false,
                isCustom = dividend.isCustom ?: false,
                buyBeforeDate = Formatter.getInstant(dividend.buyBeforeDate),
                _paymentDate = Formatter.getInstant(dividend.paymentDate),
                matDate = getMatDate(dividend.id),
                showInChart = dividend.showInChart
            )
        } ?: listOf()
    }

    fun getMatDate(companyId: Int): Instant? {
        // Treats the company's matDate as epoch milliseconds, so 86400000 becomes
        // 1970-01-02T00:00:00Z. An unknown company or a null matDate gives null.
        return DataCache.getCompanyById(companyId)?.matDate?.let { Instant.EPOCH.plusMillis(it) }
    }
}
