/*
 * Queries the carrier's data balance by running USSD sessions on a background thread. It parses
 * Spanish or English replies into megabytes remaining, megabytes used and plan size, and keeps the
 * latest result both in memory and in shared preferences. fetchIfNeeded uses the cache age and the
 * last attempt time to decide whether to query. runUssd tries each code until a reply parses, and
 * save writes the result that loadCached later reads back.
 */
package com.alnotor.agent.telephony

import android.content.Context
import android.util.Log

/**
 * Fetches mobile data balance via USSD.
 *
 * Tries a fixed list of USSD codes in order and caches the last parsed balance
 * in shared preferences.
 */
object UssdDataBalanceFetcher {

    private const val TAG = "UssdDataFetch"
    private const val PREFS = "alnotor_ussd"
    private const val KEY_REMAIN_MB = "data_remain_mb"
    private const val KEY_USED_MB = "data_used_mb"
    private const val KEY_PLAN_GB = "data_plan_gb"
    private const val KEY_RAW = "data_raw"
    private const val KEY_AT = "data_checked_at"
    private const val RETRY_MS = 6L * 60 * 60 * 1000  // cached balance stays fresh for 6 hours
    private const val FAIL_RETRY_MS = 30L * 60 * 1000       // wait 30 min after an attempt with no cached balance

    data class Balance(
        val remainMb: Double? = null,
        val usedMb: Double? = null,
        val planGb: Int? = null,
        val raw: String? = null,
        val checkedAtMs: Long = 0L
    )

    /**
     * In-memory copy of the latest balance. loadCached fills it from preferences, save replaces
     * it, and clearCached or a forced fetch resets it.
     */
    @Volatile
    private var cached: Balance? = null

    /**
     * Start time of the latest background fetch. It is kept only in memory, so a process restart
     * lifts the 30-minute backoff.
     */
    @Volatile
    private var lastAttemptMs: Long = 0L

    fun loadCached(context: Context): Balance? {
        cached?.let { return it }
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = p.getLong(KEY_AT, 0L)
        // A missing timestamp means nothing was saved or it was cleared, so the other keys are not
        // read.
        if (at <= 0L) return null
        val remain = p.getString(KEY_REMAIN_MB, null)?.toDoubleOrNull()
        val used = p.getString(KEY_USED_MB, null)?.toDoubleOrNull()
        // The plan is stored as a non-null Int, so -1 marks its absence and any negative value
        // reads as null.
        val plan = p.getInt(KEY_PLAN_GB, -1).takeIf { it >= 0 }
        val raw = p.getString(KEY_RAW, null)
        // A timestamp alone is not a balance, so at least one numeric field must be present.
        if (remain == null && used == null && plan == null) return null
        cached = Balance(remain, used, plan, raw, at)
        return cached
    }

    fun clearCached(context: Context) {
        cached = null
        lastAttemptMs = 0L
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_REMAIN_MB)
            .remove(KEY_USED_MB)
            .remove(KEY_PLAN_GB)
            .remove(KEY_RAW)
            .remove(KEY_AT)
            .apply()
    }

    @Synchronized
    fun fetchIfNeeded(
        context: Context,
        force: Boolean = false,
        onComplete: ((Balance?) -> Unit)? = null
    ) {
        val existing = loadCached(context)
        val now = System.currentTimeMillis()
        // Example: a balance checked 2 hours ago is under the 6-hour RETRY_MS, so it is returned
        // without a new query.
        if (!force && existing != null && now - existing.checkedAtMs < RETRY_MS) {
            onComplete?.invoke(existing)
            return
        }
        // The backoff applies only when no balance exists at all. A stale balance falls through to
        // a fresh fetch.
        if (!force && lastAttemptMs > 0 && now - lastAttemptMs < FAIL_RETRY_MS && existing == null) {
            onComplete?.invoke(null)
            return
        }
        // Early returns call onComplete on the caller's thread, but this path calls it on the
        // worker thread. The attempt counts from here, so a second call passes no backoff check meanwhile.
        lastAttemptMs = now
        Thread {
            // Forcing clears only the memory copy. If no code parses, loadCached reloads the old
            // value from preferences.
            if (force) cached = null
            val result = try {
                runUssd(context)
            } catch (e: Exception) {
                Log.w(TAG, "USSD data fetch failed", e)
                null
            }
            // After a failure, the callback still gets the last stored balance, which may be older
            // than RETRY_MS.
            onComplete?.invoke(result ?: loadCached(context))
        }.start()
    }

    private fun runUssd(context: Context): Balance? {
        // Each entry pairs a code with menu replies sent in order. The last entry dials the main
        // menu and answers 1, then 3.
        val attempts = listOf(
            "*123*1*2#" to emptyList<String>(),
            "*123*1*3#" to emptyList(),
            "*123#" to listOf("1", "3")
        )

        for ((code, steps) in attempts) {
            var found: Balance? = null
            // The callback returns true to end the session. It does so at once when a reply
            // parses, otherwise once step reaches the number of menu replies.
            val ok = UssdSession.run(context, code, steps) { step, msg ->
                parseBalance(msg)?.let { bal ->
                    found = bal.copy(raw = msg, checkedAtMs = System.currentTimeMillis())
                    save(context, found!!)
                    return@run true
                }
                // Keep the session going while menu steps remain
                step >= steps.size
            }
            // found is checked rather than ok, so a parsed reply counts whatever the session
            // reports.
            if (found != null) {
                Log.i(TAG, "Parsed balance from USSD $code")
                return found
            }
            // Nothing parsed; the carrier may still reply by SMS
            Log.i(TAG, "USSD $code finished ok=$ok (may still get SMS from carrier)")
        }
        // When no code parses, this returns whatever balance was saved earlier, if any.
        return loadCached(context)
    }

    fun parseBalance(text: String): Balance? {
        // Non-breaking spaces and whitespace runs become single spaces, so patterns match replies
        // split across lines.
        val norm = text.replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim()
        if (norm.isBlank()) return null

        // Compact reply style: "Datos: <amount><unit>"
        Regex("""(?i)Datos\s*[:=]\s*([\d.,]+)\s*(MB|GB|M|G)?\b""").find(norm)?.let { m ->
            val remain = amountToMb(m.groupValues[1], m.groupValues.getOrNull(2))
            // The compact form wins outright. Example: "Datos: 1,5 GB" becomes 1.5 × 1024 = 1536
            // MB, with no used or plan values.
            if (remain != null) return Balance(remainMb = remain, raw = text)
        }

        // Each amount tries a keyword-before pattern first, then a number-before one. Both accept
        // only digits and dots.
        val remainMb = firstAmountMb(
            norm,
            listOf(
                Regex("""(?i)(?:te\s+quedan|quedan|restan|disponibles?|remaining|left)\s*[:=]?\s*([\d.]+)\s*(GB|MB|G|M)\b"""),
                Regex("""(?i)([\d.]+)\s*(GB|MB|G|M)\b(?:\s*(?:restantes?|disponibles?|left|remaining))""")
            )
        )
        val usedMb = firstAmountMb(
            norm,
            listOf(
                Regex("""(?i)(?:has\s+usado|consumido|usado|used|consumed)\s*[:=]?\s*([\d.]+)\s*(GB|MB|G|M)\b"""),
                Regex("""(?i)([\d.]+)\s*(GB|MB|G|M)\b(?:\s*(?:usados?|consumidos?|used))""")
            )
        )
        // The plan is rounded up to whole gigabytes with a floor of 1, so 0.5 GB becomes 1.
        val planGb = Regex("""(?i)(?:plan|todo\s+incluido|incluido|bundle|paquete)\s*[:=]?\s*([\d.]+)\s*(?:GB|G)\b""")
            .find(norm)?.let { m ->
                m.groupValues.getOrNull(1)?.toDoubleOrNull()?.let { gb ->
                    kotlin.math.ceil(gb).toInt().coerceAtLeast(1)
                }
            }

        if (remainMb == null && usedMb == null && planGb == null) return null

        val inferredPlan = planGb ?: run {
            if (remainMb != null && usedMb != null) {
                // Example: 700 MB left and 1400 MB used give ceil(2100 / 1024) = 3 GB.
                kotlin.math.ceil((remainMb + usedMb) / 1024.0).toInt().coerceAtLeast(1)
            } else null
        }

        return Balance(
            remainMb = remainMb,
            usedMb = usedMb,
            planGb = inferredPlan,
            raw = text
        )
    }

    private fun amountToMb(amount: String, unit: String?): Double? {
        val cleaned = amount.trim()
            .let {
                // With both separators, the dot is read as thousands and the comma as decimal, so
                // "1.234,5" gives 1234.5. A lone comma is a decimal point.
                if (it.contains(",") && it.contains("."))
                    it.replace(".", "").replace(",", ".")
                else if (it.contains(",")) it.replace(",", ".")
                else it
            }
        val num = cleaned.toDoubleOrNull() ?: return null
        // A missing unit means megabytes, and any unit starting with G is multiplied by 1024.
        val u = (unit ?: "MB").uppercase()
        return if (u.startsWith("G")) num * 1024.0 else num
    }

    private fun firstAmountMb(text: String, patterns: List<Regex>): Double? {
        for (re in patterns) {
            // A match whose number does not parse, such as "1.2.3", falls through to the next
            // pattern.
            val m = re.find(text) ?: continue
            val amount = m.groupValues[1]
            val unit = m.groupValues[2]
            val num = amount.toDoubleOrNull() ?: continue
            return if (unit.uppercase().startsWith("G")) num * 1024.0 else num
        }
        return null
    }

    fun save(context: Context, balance: Balance) {
        // Memory is updated before the asynchronous apply, so readers in this process see the new
        // balance at once.
        cached = balance
        val ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_AT, balance.checkedAtMs)
            .putString(KEY_RAW, balance.raw)
        // Absent fields are removed, so a later loadCached cannot mix older values with this
        // balance.
        if (balance.remainMb != null) ed.putString(KEY_REMAIN_MB, balance.remainMb.toString())
        else ed.remove(KEY_REMAIN_MB)
        if (balance.usedMb != null) ed.putString(KEY_USED_MB, balance.usedMb.toString())
        else ed.remove(KEY_USED_MB)
        if (balance.planGb != null) ed.putInt(KEY_PLAN_GB, balance.planGb)
        else ed.remove(KEY_PLAN_GB)
        ed.apply()
        Log.i(
            TAG,
            "Saved USSD data remain=${balance.remainMb} used=${balance.usedMb} planGb=${balance.planGb}"
        )
    }
}
