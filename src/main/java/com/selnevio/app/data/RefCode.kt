/*
 * Wraps one refCode string, and equality is by reference.
 */
package com.selnevio.app.data

class RefCode(val refCode: String)
