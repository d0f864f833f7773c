/*
 * Records a payout amount at a Long date; as a plain class, it compares by reference.
 */
package com.selnevio.app.data

class Payout(val date: Long,
             val payout: Double)
