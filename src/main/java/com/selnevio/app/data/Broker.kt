/*
 * Plain holder of a broker's name, isin, rating and position.
 */
package com.selnevio.app.data

class Broker(val name: String, val isin: String, val rating: Float, val position: Int) {

}
