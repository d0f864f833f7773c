/*
 * Configures a bar chart of monthly values: it clears the chart, leaves it invisible for the
 * caller to show, hides the legend, left axis and grid lines, then attaches the given data set.
 * The right axis labels amounts in the company's currency, and the x axis maps positions to
 * entries of titles.
 */
package com.selnevio.app.extensions

import android.view.View
import com.selnevio.app.data.Company
import com.selnevio.app.utils.Formatter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.ArrayList

fun BarChart.initMonthDivGraph(bars: BarDataSet, company: Company, titles: ArrayList<String>, currency : String = company.getCurrency()){
    clear()
    visibility = View.INVISIBLE
    description.isEnabled = false
    setMaxVisibleValueCount(60)
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.setDrawGridLines(false)
    axisLeft.setDrawGridLines(false)
    setTouchEnabled(true)
    legend.isEnabled = false
    axisLeft.isEnabled = false
    axisLeft.axisMinimum = 0.0f
    axisRight.axisMinimum = 0.0f
    xAxis.textSize = 8f
    isScaleYEnabled = false
    axisRight.valueFormatter = object: ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            return Formatter.currencyAmount(value, currency)
        }
    }
    val data = BarData()
    data.addDataSet(bars)
    data.barWidth = 0.5f
    this.data = data
    setFitBars(true)
    xAxis.valueFormatter = object: ValueFormatter(){
        override fun getFormattedValue(value: Float): String {
            // Only whole positions get a label. For example, 2.0 returns titles[2] and 2.5 returns
            // an empty string, so titles needs one entry for each bar position.
            if (value%1 == 0f) {
                return titles[value.toInt()]
            }else{
                return ""
            }
        }
    }
}
