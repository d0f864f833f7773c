/*
 * Sets up a line chart of yearly values. The x axis has one label per year, zoom and drag end up
 * off, and the left axis labels amounts in the given currency. The data sets are attached last,
 * and invalidate() redraws the chart with them.
 */
package com.selnevio.app.extensions

import com.selnevio.app.data.Company
import com.selnevio.app.utils.CalendarUtils
import com.selnevio.app.utils.Formatter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import java.util.ArrayList

fun LineChart.initYearDivGraph(dataSets: ArrayList<ILineDataSet>, company : Company, currency : String = company.getCurrency()){
    resetTracking()
    setScaleEnabled(true)
    setPinchZoom(true)
    legend.isEnabled = false
    axisLeft.isEnabled = true
    // If the current year is Y, the x axis runs from Y-2 to Y+1, and granularity 1 below gives one
    // whole-year tick each.
    this.xAxis.axisMinimum = CalendarUtils.getCurrentYear().toFloat() - 2
    this.xAxis.axisMaximum = CalendarUtils.getCurrentYear().toFloat() + 1
    this.xAxis.position = XAxis.XAxisPosition.BOTTOM
    this.axisLeft.axisMinimum = 0f
    this.axisRight.axisMaximum = 0f
    this.axisRight.disableGridDashedLine()
    this.axisRight.axisMinimum = 0f
    this.xAxis.granularity = 1f
    this.xAxis.setAvoidFirstLastClipping(true)

    // These override setScaleEnabled(true) above, so neither axis scales. They must come after
    // that call to keep scaling off.
    isScaleXEnabled = false
    isScaleYEnabled = false

    isDragEnabled = false


    axisRight.setDrawGridLines(false)
    axisLeft.setDrawGridLines(false)
    xAxis.setDrawGridLines(false)
    setDrawGridBackground(false)
    description.isEnabled = false

    xAxis.valueFormatter = object: ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return value.toInt().toString()
        }
    }

    this.axisLeft.valueFormatter = object: ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return Formatter.currencyAmount(value, currency)
        }
    }

    data = LineData(dataSets)

    invalidate()
}
