// Stand-in for Wootric's WootricCustomThankYou: the text shown after a survey is answered.
package com.wootric.androidsdk.objects

class WootricCustomThankYou {

    private var thankYouText: String? = null

    fun setText(text: String) {
        thankYouText = text
    }

    fun getText(): String? = thankYouText
}
