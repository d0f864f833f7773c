/*
 * Bundles a portfolio with its user so both travel as one value.
 */
package com.selnevio.app.data

data class CurrentPortfolio(val portfolio: Portfolio, val user: User)
