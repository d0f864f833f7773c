/*
 * Date and time helpers built on millisecond timestamps and on Calendar objects fixed to the
 * TIME_ZONE offset. getCalendar gives each method a fresh calendar, so no calendar state is shared
 * between calls. currentYear, startDate, endDate and monthsList are computed once, when the object
 * is first used, and are never refreshed.
 */
package com.selnevio.app.utils

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant

object CalendarUtils {
    /**
     * All durations are in milliseconds. The 60L factor makes the arithmetic Long, which
     * YEAR_MILLISEC needs because 31,536,000,000 is beyond the Int range.
     */
    val MIN_MILLISEC: Long = 15000                     // 15 sec
    val MINUTE_MILLISEC: Long = 1000 * 60L                   // 1 min
    val HOUR_MILLISEC: Long = 1000 * 60L * 60        // 1 hour
    val WEEK_MILLISEC: Long = 1000 * 60L * 60 * 24 * 7     // 1 week
    val DAY_MILLISEC: Long = 1000 * 60L * 60 * 24
    val MONTH_MILLISEC: Long = 1000 * 60L * 60 * 24 * 30  // approximately 30 days - 1/12 year
    val YEAR_MILLISEC: Long = 1000 * 60L * 60 * 24 * 365  // 1 year
    const val TIME_ZONE: String = "GMT+03:00"
    val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    val currentYear = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE)).get(
        Calendar.YEAR)
    /**
     * These are midnight on the first day of currentYear and of the next year. They are parsed by
     * dateFormat, which uses the default time zone rather than TIME_ZONE.
     */
    var startDate = dateFormat.parse("01/01/$currentYear")
    var endDate = dateFormat.parse("01/01/${currentYear + 1}")
    fun getTimestamp(date: String): Long {
        return dateFormat.parse(date).time
    }
    fun getCalendar(): Calendar {
        return Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE))
    }
    fun getUpperRoundedTime(): Date {
        val calendar = getCalendar()
        // Rounds up to the next half hour: 14:10 becomes 14:30 and 14:45 becomes 15:00. The hour
        // rolls into the next day when needed.
        if (calendar.get(Calendar.MINUTE) < 30) {
            calendar.set(Calendar.MINUTE, 30)
        } else {
            calendar.set(Calendar.MINUTE, 0)
            calendar.add(Calendar.HOUR, 1)
        }
        return calendar.time
    }
    fun getDateByDateFormat(timestamp: Long, format: String): String {
        val dateFormat = SimpleDateFormat(format)
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the Long is
        // formatted directly.
        return dateFormat.format(timestamp)
    }
    fun getYearFromTimestamp(timestamp: Instant?): Int {
        val calendar = getCalendar()
        // A null Instant falls back to 1 ms after the epoch, so this returns 1970 and
        // getMonthFromTimestamp returns 0, the zero-based January.
        calendar.timeInMillis = timestamp?.toEpochMilli() ?: 1
        return calendar.get(Calendar.YEAR)
    }
    fun getMonthFromTimestamp(timestamp: Instant?): Int {
        val calendar = getCalendar()
        calendar.timeInMillis = timestamp?.toEpochMilli() ?: 1
        return calendar.get(Calendar.MONTH)
    }
    fun getCurrentTimeInMillis(): Long {
        val calendar = getCalendar()
        return calendar.timeInMillis
    }
    /**
     * Thirteen entries: indices 0..11 are the months in Calendar.MONTH order, and index 12 is
     * R.string.year. Read once on first use, so SelneVioApp.instance must already be set by then.
     */
    val monthsList = arrayOf(SelneVioApp.instance.applicationContext.resources.getString(R.string.january),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.february),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.march),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.april),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.may),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.june),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.july),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.august),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.september),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.october),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.november),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.december),
        SelneVioApp.instance.applicationContext.resources.getString(R.string.year)
    )
    fun getYearList(): Array<String> {
        return arrayOf((currentYear - 2).toString(),
            (currentYear - 1).toString(),
            currentYear.toString(),
            (currentYear + 1).toString(),
            (currentYear + 2).toString())
    }
    fun calendar(date: String): Calendar {
        val cal = getCalendar()
        val inputFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH)
        try {
            // Expects the Date.toString layout with English day and month names. The zone written
            // in the text decides the instant.
            cal.time = inputFormat.parse(date)
            return cal
        } catch (e: ParseException) {
            // On a parse failure the current time is returned, so seconds gives about zero for an
            // unreadable string.
            return getCalendar()
        }
    }
    fun seconds(date: String): Long {
        // Current time minus the parsed time, truncated to whole seconds: a date 90.5 s in the
        // past gives 90, and a future date gives a negative value.
        return TimeUnit.MILLISECONDS.toSeconds(getCalendar().timeInMillis - calendar(date).timeInMillis)
    }
    const val FIRST_DAY = 1546203600000L

    // The other forms of the members above, as callers use them.
    @JvmName("currentYearOf") fun getCurrentYear() = currentYear
    @JvmName("monthsListOf") fun getMonthsList() = monthsList
    val currentTimeInMillis: Long @JvmName("currentTimeInMillisValue") get() = getCurrentTimeInMillis()
    val yearList: Array<String> @JvmName("yearListValue") get() = getYearList()
    val calendar: Calendar @JvmName("calendarValue") get() = getCalendar()
}
