// Stand-in for trade.paper.app.utils.FingerprintUtil (outside code the PIN screen imports, not
// served): no key is bound to the fingerprint check, so it runs without a crypto object.
package trade.paper.app.utils

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

object FingerprintUtil {
    val cryptoObject: FingerprintManagerCompat.CryptoObject? = null
}
