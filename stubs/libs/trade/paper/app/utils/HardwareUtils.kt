// Stand-in for trade.paper.app.utils.HardwareUtils (outside code the PIN screen imports, not
// served): fingerprint unlock is possible when the device has a sensor and an enrolled finger.
package trade.paper.app.utils

import android.content.Context
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

object HardwareUtils {
    fun canUseFingerprint(context: Context): Boolean {
        val manager = FingerprintManagerCompat.from(context)
        return manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }
}
