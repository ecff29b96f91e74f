package com.alnotor.agent.telephony

import android.content.Context
import com.alnotor.stubs.CarrierTelephony
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UssdDataBalanceFetcherTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val carrier = CarrierTelephony.replies

    @Before
    fun setUp() {
        UssdDataBalanceFetcher.clearCached(context)
        carrier.clear()
    }

    private fun fetch(force: Boolean = true): UssdDataBalanceFetcher.Balance? {
        val result = CompletableFuture<UssdDataBalanceFetcher.Balance?>()
        UssdDataBalanceFetcher.fetchIfNeeded(context, force) { result.complete(it) }
        return result.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun fetchTriesEachCodeAndWalksTheMenuToTheBalance() {
        // "*123*1*2#" is not answered: the carrier fails it.
        carrier["*123*1*3#"] = "Servicio no disponible"
        carrier["*123#"] = "1 Consultas 2 Recargas"
        carrier["1"] = "1 Saldo 3 Internet"
        carrier["3"] = "Te quedan 1.5 GB. Has usado 512 MB"
        val balance = fetch()!!
        assertEquals(1536.0, balance.remainMb!!, 0.0)
        assertEquals(512.0, balance.usedMb!!, 0.0)
        assertEquals(2, balance.planGb)
        assertEquals(balance, UssdDataBalanceFetcher.loadCached(context))

        // Within six hours the cached balance is given without asking the carrier.
        carrier.clear()
        assertEquals(balance, fetch(force = false))
    }

    @Test
    fun aCarrierThatNeverGivesABalanceLeavesNull() {
        carrier["*123*1*3#"] = "Servicio no disponible"
        carrier["*123#"] = "1 Consultas"
        carrier["1"] = "Opcion invalida"
        carrier["3"] = "Opcion invalida"
        assertNull(fetch())
        assertNull(UssdDataBalanceFetcher.loadCached(context))
    }

    @Test
    fun parseBalanceReadsTheCarriersReplies() {
        val parse = UssdDataBalanceFetcher::parseBalance
        assertEquals(1234.5, parse("Datos: 1.234,5MB")!!.remainMb!!, 0.0)
        assertEquals(1536.0, parse("Datos=1,5 GB")!!.remainMb!!, 0.0)
        parse("Te quedan 300 MB\nhas usado 900 MB")!!.let {
            assertEquals(300.0, it.remainMb!!, 0.0)
            assertEquals(900.0, it.usedMb!!, 0.0)
            assertEquals(2, it.planGb)
        }
        parse("Paquete 2.5 GB: 700 MB disponibles")!!.let {
            assertEquals(3, it.planGb)
            assertEquals(700.0, it.remainMb!!, 0.0)
            assertNull(it.usedMb)
        }
        assertNull(parse("Saldo insuficiente"))
        assertNull(parse(" \u00A0 "))
    }
}
