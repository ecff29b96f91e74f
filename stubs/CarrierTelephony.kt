// Stand-in for the carrier's USSD service, which Robolectric's TelephonyManager never answers:
// sendUssdRequest replies from the table that its caller sets (request text to reply text);
// a request not in the table fails. Named in robolectric.properties.
package com.alnotor.stubs

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTelephonyManager
import java.util.concurrent.ConcurrentHashMap

@Implements(TelephonyManager::class)
class CarrierTelephony : ShadowTelephonyManager() {
    @RealObject
    private lateinit var telephony: TelephonyManager

    @Implementation
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val reply = replies[request]
        handler.post {
            if (reply != null) callback.onReceiveUssdResponse(telephony, request, reply)
            else callback.onReceiveUssdResponseFailed(telephony, request, TelephonyManager.USSD_RETURN_FAILURE)
        }
    }

    companion object {
        /** The carrier's replies: request text (a code or a menu step) to reply text. */
        val replies = ConcurrentHashMap<String, String>()
    }
}
