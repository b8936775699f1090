package it.computerlab.vaultichelper

import it.computerlab.vaultichelper.stubs.Host
import it.computerlab.vaultichelper.stubs.Hub
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app on the phone stand-in, against the hub stand-in at hub_url, as the README runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PhoneTest {
    val hubSaid = CopyOnWriteArrayList<String>()
    lateinit var hub: Hub
    lateinit var phone: Host
    val state = HelperService.State
    val id get() = state.myId!!

    @Before
    fun start() {
        hub = Hub(8765) { hubSaid += it }
        phone = Host()
        phone.start()
        assertTrue(phone.waitFor { state.status.startsWith("Collegato") })
    }

    @After
    fun stop() {
        phone.stop()
        hub.close()
    }

    fun hubSays(text: String) = phone.waitFor { hubSaid.any { text in it } }

    fun shows(text: String) = phone.waitFor { text in phone.screen() }
}
