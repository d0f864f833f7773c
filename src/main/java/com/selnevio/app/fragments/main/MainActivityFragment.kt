/*
 * Lets a caller ask any implementer to refresh its content.
 */
package com.selnevio.app.fragments.main

interface MainActivityFragment {

	fun updateContent()

}
