/*
 * A no-argument callback whose invocation does nothing at all.
 */
package com.selnevio.app.fragments

object OpenCommentDialogCallback : () -> Unit {

    override fun invoke() {
    }
}
