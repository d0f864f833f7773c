/*
 * Bundles portfolios, a user, optional subscriptions and tags, with an empty default.
 */
package com.selnevio.app.data

data class Profile(
    val portfolios: ArrayList<Portfolio>,
    val user: User,
    val subscriptions: ArrayList<Subscription>?,
    val tags: ArrayList<Tag>? = arrayListOf()
) {
    companion object {
        /**
         * No portfolios or subscriptions, a User of null, empty and false values, and default
         * empty tags.
         */
        val emptyProfile = Profile(
            arrayListOf(),
            User(null, null, "", false, null),
            arrayListOf()
        )
    }
}
