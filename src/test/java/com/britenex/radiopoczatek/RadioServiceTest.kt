/*
 * Robolectric tests of RadioService that call onStartCommand directly and stream from a
 * StreamServer on a free loopback port. A receiver registered before each test collects every
 * status and sleep-timer broadcast. The player is read from the service's private exoPlayer field
 * by reflection. The player loads on real threads while Robolectric's main looper runs on a fake
 * clock, so waitUntil advances both. JUnit builds a fresh instance per test, so each test gets its
 * own server and service, which close() tears down.
 */
package com.britenex.radiopoczatek

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.britenex.radiopoczatek.RadioService.Companion.BROADCAST_SLEEP_TIMER
import com.britenex.radiopoczatek.RadioService.Companion.BROADCAST_STATUS
import com.google.android.exoplayer2.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import StreamServer
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port; the tests expect this title to reach the screen
     * as Night Drive.
     */
    private val server = StreamServer(0, listOf("~Night~ Drive~"))
    /**
     * Only created: commands reach it through onStartCommand, not startService.
     */
    private val service = Robolectric.buildService(RadioService::class.java).create().get()
    private val received = mutableListOf<Intent>()

    @Before
    fun listen() {
        val filter = IntentFilter(BROADCAST_STATUS)
        filter.addAction(BROADCAST_SLEEP_TIMER)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, filter)
    }

    @After
    fun close() {
        service.onDestroy()
        server.close()
    }

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        // Every command uses flags 0 and start id 1; idling delivers the broadcasts it sent.
        service.onStartCommand(Intent(action).apply(extras), 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun statuses() = received.filter { it.action == BROADCAST_STATUS }.map { it.getStringExtra(RadioService.EXTRA_STATUS_TEXT) }

    /**
     * A missing extra reads as -2, apart from the service's -1 for no timer.
     */
    private fun timers() = received.filter { it.action == BROADCAST_SLEEP_TIMER }.map { it.getLongExtra(RadioService.EXTRA_SLEEP_TIMER_MILLIS_LEFT, -2) }

    /**
     * Tied to the private field name exoPlayer; null when no player exists.
     */
    private fun player() = RadioService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(service) as ExoPlayer?

    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RadioService.NOTIF_ID)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Runs the main looper on its clock, with real time for the player's loading thread. */
    private fun waitUntil(what: String, stepMillis: Long = 20, condition: () -> Boolean) {
        // At most 3000 rounds: with the default 20 ms step that is 60 s of looper time and at
        // least 6 s of real time.
        repeat(3000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            Thread.sleep(2)
        }
        fail("no $what; statuses ${statuses()}")
    }

    private fun start(url: String = "http://localhost:${server.port()}/") = command(RadioService.ACTION_START) {
        putExtra(RadioService.EXTRA_STREAM_URL, url)
    }

    private fun play() {
        start()
        waitUntil("playing") { player()?.isPlaying == true }
    }

    @Test
    fun startConnectsPlaysAndShowsTitles() {
        start()
        assertEquals(app.getString(R.string.status_connecting), statuses().first())
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.status_connecting), foreground.text())
        assertEquals(app.getString(R.string.app_name), foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(foreground.contentIntent).savedIntent.component!!.className)
        assertEquals(RadioService.ACTION_STOP, shadowOf(foreground.actions.single().actionIntent).savedIntent.action)
        waitUntil("title") { "Night Drive" in statuses() }
        assertEquals("Night Drive", notification()!!.text())
        // The stub records the User-Agent of the last request, so this checks the header the
        // player sent.
        assertEquals("${app.getString(R.string.ua)} v1.0", server.lastUserAgent)

        command(RadioService.ACTION_QUERY_STATUS)
        assertEquals("Night Drive", statuses().last())
        assertTrue(received.last().getBooleanExtra(RadioService.EXTRA_IS_PLAYING, false))
    }

    @Test
    fun unreachableStreamReportsError() {
        // Opening and closing a socket yields a port with no listener, so the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        start("http://localhost:$port/")
        val error = app.getString(R.string.status_error, "Source error")
        waitUntil("error") { statuses().last() == error }
        assertEquals(error, notification()!!.text())
    }

    @Test
    fun stopReleasesAndResets() {
        play()
        command(RadioService.ACTION_STOP)
        assertNull(player())
        assertNull(notification())
        assertEquals(app.getString(R.string.status_initial), statuses().last())
        assertEquals(-1L, timers().last())
    }

    @Test
    fun setVolumeChangesPlayerVolume() {
        play()
        command(RadioService.ACTION_SET_VOLUME) { putExtra(RadioService.EXTRA_VOLUME, 0.25f) }
        assertEquals(0.25f, player()!!.volume, 0f)
    }

    @Test
    fun sleepTimerCountsDownFadesAndStops() {
        command(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, 1) }
        command(RadioService.ACTION_QUERY_SLEEP_TIMER)
        // Without playback, setting and querying both answer -1: the timer does not start.
        assertEquals(listOf(-1L, -1L), timers())

        play()
        command(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, 1) }
        assertEquals(60_000L, timers().last())
        // 0 minutes turns the timer off.
        command(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, 0) }
        command(RadioService.ACTION_QUERY_SLEEP_TIMER)
        assertEquals(-1L, timers().last())
        command(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, 1) }
        command(RadioService.ACTION_CANCEL_SLEEP_TIMER)
        // Two seconds of looper time pass after cancelling, so a countdown left running would have
        // time to report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(-1L, timers().last())

        command(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, 1) }
        val player = player()!!
        // 200 ms steps give up to 600 s of looper time, far beyond the one-minute countdown.
        waitUntil("end of countdown", 200) { timers().last() == -1L }
        // At least one broadcast during the countdown must report time left below 59 s.
        assertTrue(timers().any { it in 1L..58_999L })
        waitUntil("fade") { player.volume < 1f }
        // Volume below 1 but above 0 means the stop comes as a fade rather than a cut.
        assertTrue(player.volume > 0f)
        waitUntil("stop") { statuses().last() == app.getString(R.string.status_initial) }
        assertNull(player())
        // The stop ends the service itself, not only the player.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
