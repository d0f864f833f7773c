/*
 * Pins Formatter's output for numbers, currencies, dates, elapsed time and counts, pairing each
 * input with its exact text. The elapsed-time case subtracts each duration from CalendarUtils'
 * current time, so the distance and not the date decides the text.
 */
package com.selnevio.app.core

import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Instant

@RunWith(RobolectricTestRunner::class)
class FormatterTest {

    @Test
    fun moneyIsGroupedByThreeWithZerosTrimmedAndTheRubleSignLast() {
        // Rounded to two decimals and grouped in threes with spaces.
        assertEquals("1 234 567.89", Formatter.number(1234567.891, 2))
        // Trailing zeros drop even when five decimals are allowed, and a whole number shows no
        // point.
        assertEquals("0.5", Formatter.number(0.5, 5))
        assertEquals("100", Formatter.number(100.0, 2))
        assertEquals("1 234 567.5", Formatter.numberSeparate("1234567.5"))
        assertEquals("0.1", Formatter.count(0.1f))
        // The ruble sign follows the number, while the dollar sign precedes it.
        assertEquals("1 234.5\u20BD", Formatter.currencyAmount(1234.5, "RUB"))
        assertEquals("$1 234.5", Formatter.currencyAmount(1234.5, "USD"))
        assertEquals("z\u01423", Formatter.currencyAmount(3, "PLN"))
    }

    @Test
    fun datesAreShownAtMoscowTime() {
        // 22:00 UTC is 01:00 the next day at UTC+3, so the date reads 2 March.
        val lateEvening = Instant.parse("2024-03-01T22:00:00Z")
        assertEquals("02.03.2024", Formatter.date(lateEvening))
        assertEquals("02.03.24", Formatter.simpleDate(lateEvening))
        // 21:30 UTC on 31 December is already 2024 at UTC+3.
        assertEquals(2024, Formatter.getYear(Instant.parse("2023-12-31T21:30:00Z")))
        assertEquals("March", Formatter.monthName(3))
        // Epoch milliseconds: 86400000 is one day after the epoch, and null in gives null out.
        assertEquals(Instant.parse("1970-01-02T00:00:00Z"), Formatter.getInstant(86400000))
        assertNull(Formatter.getInstant(null))
    }

    @Test
    fun agoTextsCountInWholeUnitsWithTheirPluralForm() {
        val s = 1000L
        val min = CalendarUtils.MINUTE_MILLISEC
        val hour = CalendarUtils.HOUR_MILLISEC
        val day = CalendarUtils.DAY_MILLISEC
        // Pairs of how long ago and the expected text. Whole units are counted down: 15 days is 2
        // weeks and 300 days is 10 months, while 366 days reads a year ago.
        val cases = listOf(
            5 * s to "just now", 30 * s to "30 seconds ago",
            min + 30 * s to "1 minute ago", 11 * min + 30 * s to "11 minutes ago", 20 * min + 30 * s to "20 minutes ago",
            21 * min + 30 * s to "21 minutes ago", 11 * hour + min to "11 hours ago", 21 * hour + min to "21 hours ago", 3 * day + hour to "3 days ago",
            15 * day to "2 weeks ago", 300 * day to "10 months ago", 366 * day to "a year ago",
            (21 * 365 + 10) * day to "21 years ago", (2 * 365 + 10) * day to "2 years ago"
        )
        for ((ago, text) in cases) {
            // The message names the failing duration in milliseconds.
            assertEquals("$ago ms", text, Formatter.datePassed(CalendarUtils.getCurrentTimeInMillis() - ago))
        }
    }

    @Test
    fun countsPickTheirFormAndZeroShowsNothing() {
        // Zero gives an empty string instead of a count.
        assertEquals("", Formatter.countSectors(0))
        assertEquals("1 sector", Formatter.countSectors(1))
        assertEquals("3 sectors", Formatter.countSectors(3))
        assertEquals("", Formatter.countCompanies(0))
        assertEquals("1 company", Formatter.countCompanies(1))
        assertEquals("22 companies", Formatter.countCompanies(22))
    }
}
