/*
 * Calls onComplete for every reply, ignoring both the result string and any error.
 */
package com.selnevio.app.data

private class RemoveCustomItemCallback(
    private val onComplete: () -> Unit,
) : (String?, Throwable?) -> Unit {
    override fun invoke(result: String?, err: Throwable?) {
        onComplete()
    }
}
