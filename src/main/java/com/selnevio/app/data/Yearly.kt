/*
 * Data class holding two mutable integer lists, named assets and years.
 */
package com.selnevio.app.data

data class Yearly(val assets: ArrayList<Int>, val years: ArrayList<Int>)
