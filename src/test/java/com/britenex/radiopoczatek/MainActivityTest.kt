/*
 * Robolectric tests that play both the user and the service around MainActivity. Commands the
 * activity sends are read back from the shadow application's queue of started services. Service
 * replies are faked as local broadcasts followed by running the main looper. The sleep-timer
 * dialog is reached through the options menu and inspected as an AlertDialog, and a last test pins
 * every resource id the app defines.
 */
package com.britenex.radiopoczatek

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // Going through the launcher intent also checks that the manifest makes MainActivity the
        // launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Each nextStartedService call removes the intent it returns, and generateSequence stops at
     * the first null, so every call yields only the commands sent since the previous one.
     */
    private fun sent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun broadcast(action: String, extras: Intent.() -> Unit) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action).apply(extras))
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver runs only
        // once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(text: String, playing: Boolean) = broadcast(RadioService.BROADCAST_STATUS) {
        putExtra(RadioService.EXTRA_STATUS_TEXT, text)
        putExtra(RadioService.EXTRA_IS_PLAYING, playing)
    }

    private fun timer(millisLeft: Long) = broadcast(RadioService.BROADCAST_SLEEP_TIMER) {
        putExtra(RadioService.EXTRA_SLEEP_TIMER_MILLIS_LEFT, millisLeft)
    }

    /**
     * Inflates the activity's menu into a bare MenuBuilder, so no action bar is needed to find the
     * item.
     */
    private fun menuItem(activity: MainActivity) = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }.findItem(R.id.action_sleep_timer)

    private fun openDialog(activity: MainActivity): AlertDialog {
        assertTrue(activity.onOptionsItemSelected(menuItem(activity)))
        // The dialog fragment is shown through a fragment transaction, so the dialog exists only
        // after the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.labels() = (0 until listView.count).map { listView.adapter.getItem(it).toString() }

    /**
     * Throws if nothing is checked, since checkedItemPosition is then -1.
     */
    private fun AlertDialog.checked() = labels()[listView.checkedItemPosition]

    private fun AlertDialog.apply() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherOpensScreenWithViewsAndMenu() {
        val activity = launch()
        assertEquals("Play", activity.findViewById<Button>(R.id.playStopButton)!!.text)
        assertEquals(app.getString(R.string.status_initial), activity.findViewById<TextView>(R.id.statusText)!!.text)
        val bar = activity.findViewById<SeekBar>(R.id.volumeSeekBar)!!
        assertEquals(100, bar.max)
        assertEquals(100, bar.progress)
        assertEquals("", activity.findViewById<TextView>(R.id.sleepTimerLabel)!!.text.toString())
        assertEquals("Set sleep timer", menuItem(activity).title)
    }

    @Test
    fun controlsAndBecomingVisibleSendIntents() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup runs onStart, so the two queries are already queued before any click.
        assertEquals(listOf(RadioService.ACTION_QUERY_STATUS, RadioService.ACTION_QUERY_SLEEP_TIMER), sent().map { it.action })
        val button = activity.get().findViewById<Button>(R.id.playStopButton)!!
        button.performClick()
        val start = sent().single()
        assertEquals(RadioService.ACTION_START, start.action)
        assertEquals(RadioService::class.java.name, start.component!!.className)
        // Pins stream_url to a localhost address on the port StreamServer uses when started with
        // no arguments.
        assertEquals("http://localhost:8000/", start.getStringExtra(RadioService.EXTRA_STREAM_URL))
        assertEquals("Stop", button.text)
        button.performClick()
        assertEquals(RadioService.ACTION_STOP, sent().single().action)
        // Setting progress in code fires the listener because the activity ignores fromUser.
        activity.get().findViewById<SeekBar>(R.id.volumeSeekBar)!!.progress = 40
        val volume = sent().single()
        assertEquals(RadioService.ACTION_SET_VOLUME, volume.action)
        assertEquals(0.4f, volume.getFloatExtra(RadioService.EXTRA_VOLUME, -1f), 0.0001f)
        // Restarting runs onStart again but not onCreate, so the same two queries must appear once
        // more.
        activity.pause().stop().restart()
        assertEquals(listOf(RadioService.ACTION_QUERY_STATUS, RadioService.ACTION_QUERY_SLEEP_TIMER), sent().map { it.action })
    }

    @Test
    fun broadcastsUpdateTheScreen() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.playStopButton)!!
        status("Night Drive", true)
        assertEquals("Night Drive", activity.findViewById<TextView>(R.id.statusText)!!.text)
        assertEquals("Stop", button.text)
        // A failing stream keeps "Stop", so its player can still be released.
        status(app.getString(R.string.status_error, "Source error"), false)
        assertEquals("Stop", button.text)
        status(app.getString(R.string.status_initial), false)
        assertEquals("Play", button.text)
        val label = activity.findViewById<TextView>(R.id.sleepTimerLabel)!!
        // 3,840,001 ms rounds up to 65 minutes, 7,200,000 ms is exactly 120, 61,000 ms rounds up
        // to 2, and -1 clears the label.
        for ((millis, text) in listOf(3_840_001L to "Stops in 1 h 5 min", 7_200_000L to "Stops in 2 h", 61_000L to "Stops in 2 min", -1L to "")) {
            timer(millis)
            assertEquals(text, label.text.toString())
        }
    }

    @Test
    fun sleepTimerDialogDefaultsAndApply() {
        val activity = launch()
        // Drains the two queries sent on start, so single() below sees only the dialog's command.
        sent()
        var dialog = openDialog(activity)
        // With no timer known (-1) the dialog preselects 30 minutes.
        assertEquals("30 minutes", dialog.checked())
        dialog.apply()
        val set = sent().single()
        assertEquals(RadioService.ACTION_SET_SLEEP_TIMER, set.action)
        assertEquals(30, set.getIntExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, -1))

        timer(61_000)
        dialog = openDialog(activity)
        assertEquals("Turn timer off", dialog.labels().first())
        assertEquals(9, dialog.labels().size)
        assertEquals("5 minutes", dialog.checked())
        // Item 0 is the off choice; the cancel that follows is the null branch of onSleepTimerSet.
        dialog.listView.performItemClick(null, 0, 0)
        dialog.apply()
        assertEquals(RadioService.ACTION_CANCEL_SLEEP_TIMER, sent().single().action)

        // 0 ms counts as a set timer, yet the preselection falls back to 30 minutes.
        timer(0)
        assertEquals("30 minutes", openDialog(activity).checked())
    }

    @Test
    fun everyDefinedResourceKeepsItsCommittedId() {
        var defined = 0
        for (type in R::class.java.classes) for (field in type.fields) {
            val id = app.resources.getIdentifier(field.name, type.simpleName, app.packageName)
            if (id != 0) {
                assertEquals("${type.simpleName}/${field.name}", field.getInt(null), id)
                defined++
            }
        }
        // Adding or removing a resource changes this count and fails the test.
        assertEquals(35, defined)
    }
}
