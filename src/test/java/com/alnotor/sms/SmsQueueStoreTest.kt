package com.alnotor.sms

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsQueueStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queuedSmsWaitsOutItsBackoffUntilDelivered() {
        val store = SmsQueueStore(context)
        val first = store.enqueue("+34600111222", "hola", 1_000L)
        val second = store.enqueue("+34600333444", "adios", 2_000L)
        assertEquals(listOf(SmsQueueStore.PendingSms(first, "+34600111222", "hola", 1_000L, 0)), store.due(limit = 1))

        store.markFailure(first, 1)
        assertEquals(listOf(second), store.due().map { it.id })
        assertEquals(2, store.pendingCount())

        store.markSuccess(second)
        assertEquals(emptyList<SmsQueueStore.PendingSms>(), store.due())
        // The failed row is still queued, also for a new store on the same database.
        assertEquals(1, SmsQueueStore(context).pendingCount())
    }

    @Test
    fun backoffDoublesFromTwoSecondsUpToItsCap() {
        assertEquals(2_000L, SmsQueueStore.backoffMs(0))
        assertEquals(4_000L, SmsQueueStore.backoffMs(1))
        assertEquals(256_000L, SmsQueueStore.backoffMs(7))
        assertEquals(300_000L, SmsQueueStore.backoffMs(8))
        assertEquals(300_000L, SmsQueueStore.backoffMs(40))
        assertEquals(2_000L, SmsQueueStore.backoffMs(-1))
    }
}
