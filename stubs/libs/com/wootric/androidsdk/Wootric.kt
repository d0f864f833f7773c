// Stand-in for the Wootric survey SDK (com.wootric.androidsdk; no registry serves it): the survey
// service is not rebuilt; survey() only writes the survey's settings to the log.
package com.wootric.androidsdk

import android.app.Activity
import android.util.Log
import com.wootric.androidsdk.objects.WootricCustomThankYou

class Wootric private constructor(private val activity: Activity, private val clientId: String) {

    private var surveyImmediately = false
    private var productName: String? = null
    private var surveyColor = 0
    private var customThankYou: WootricCustomThankYou? = null
    private var languageCode: String? = null

    fun setSurveyImmediately(immediately: Boolean) {
        surveyImmediately = immediately
    }

    fun setProductName(name: String) {
        productName = name
    }

    fun setSurveyColor(color: Int) {
        surveyColor = color
    }

    fun setCustomThankYou(thankYou: WootricCustomThankYou) {
        customThankYou = thankYou
    }

    fun setLanguageCode(code: String?) {
        languageCode = code
    }

    fun survey() {
        Log.d("Wootric", "survey of $productName for ${activity.localClassName} ($clientId): immediately=$surveyImmediately " +
                "language=$languageCode color=$surveyColor thank-you=${customThankYou?.getText()}")
    }

    companion object {
        /**
         * clientToken is dropped in this stub; the Wootric SDK needs its token to reach the survey
         * service.
         */
        @JvmStatic
        fun init(activity: Activity, clientId: String, clientToken: String): Wootric = Wootric(activity, clientId)
    }
}
