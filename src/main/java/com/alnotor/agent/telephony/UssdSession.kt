package com.alnotor.agent.telephony

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One USSD session: sends a code, then its menu steps one by one as the network replies.
 */
object UssdSession {

    private const val TAG = "UssdSession"
    private const val REPLY_TIMEOUT_MS = 30_000L

    /**
     * Blocks until the session ends. [onReply] gets each reply with the number of menu steps
     * already sent and returns true when the session is done. Returns false when a request
     * fails or no reply comes in time.
     */
    fun run(context: Context, code: String, steps: List<String>, onReply: (Int, String) -> Boolean): Boolean {
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return false
        val thread = HandlerThread(TAG).apply { start() }
        val handler = Handler(thread.looper)
        val ended = LinkedBlockingQueue<Boolean>()
        var sent = 0
        val callback = object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(tm: TelephonyManager, request: String, response: CharSequence) {
                if (onReply(sent, response.toString()) || sent >= steps.size) {
                    ended.offer(true)
                } else {
                    tm.sendUssdRequest(steps[sent++], this, handler)
                }
            }

            override fun onReceiveUssdResponseFailed(tm: TelephonyManager, request: String, failureCode: Int) {
                Log.w(TAG, "USSD $request failed code=$failureCode")
                ended.offer(false)
            }
        }
        return try {
            telephony.sendUssdRequest(code, callback, handler)
            ended.poll(REPLY_TIMEOUT_MS * (steps.size + 1), TimeUnit.MILLISECONDS) ?: false
        } finally {
            thread.quitSafely()
        }
    }
}
