/*
 * Returns the first asset whose companyId matches, or null if none does.
 */
@file:JvmName("PortfolioKt")

package com.selnevio.app.data

fun Portfolio.item(companyId: Int) = this.assets.firstOrNull { it.companyId == companyId }
