/*
 * Drives RadioService only by sending it intents through startService, and follows its state
 * through local broadcasts received between onStart and onStop. The play/stop button, the volume
 * bar and the sleep-timer dialog each turn a user action into one command intent. The receiver
 * turns the service's status and sleep-timer broadcasts back into the status text, the button
 * label and the timer label. Broadcasts sent while the screen is hidden are missed, so onStart
 * asks the service to resend both states once the receiver is in place.
 */
package com.britenex.radiopoczatek

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MainActivity : AppCompatActivity(), SleepTimerDialogFragment.SleepTimerDialogListener {
    private lateinit var playStopButton: Button
    private lateinit var statusText: TextView
    private lateinit var sleepTimerLabel: TextView
    /**
     * Decides which command the next click sends; it follows what the button shows, which can run
     * ahead of the service.
     */
    private var stopShown = false
    /**
     * Last time left reported by the service, -1 when no timer runs; it seeds the dialog's
     * arguments.
     */
    private var sleepTimerMillisLeft = -1L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Timer broadcasts return here, so they never change the status text or the button.
            if (intent.action == RadioService.BROADCAST_SLEEP_TIMER) {
                showSleepTimer(intent.getLongExtra(RadioService.EXTRA_SLEEP_TIMER_MILLIS_LEFT, -1L))
                return
            }
            val text = intent.getStringExtra(RadioService.EXTRA_STATUS_TEXT)
            statusText.text = text
            // The button keeps "stop" while a stream connects or fails, as the service still
            // holds its player until STOP.
            if (intent.getBooleanExtra(RadioService.EXTRA_IS_PLAYING, false)) showStop(true)
            else if (text == getString(R.string.status_initial)) showStop(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        playStopButton = findViewById<Button>(R.id.playStopButton)!!
        statusText = findViewById<TextView>(R.id.statusText)!!
        sleepTimerLabel = findViewById<TextView>(R.id.sleepTimerLabel)!!
        playStopButton.setOnClickListener {
            if (stopShown) {
                send(RadioService.ACTION_STOP)
            } else {
                send(RadioService.ACTION_START) {
                    putExtra(RadioService.EXTRA_STREAM_URL, getString(R.string.stream_url))
                }
                // Switches to stop at once, without waiting for a broadcast, so a second click can
                // stop a stream that is still connecting.
                showStop(true)
            }
        }
        findViewById<SeekBar>(R.id.volumeSeekBar)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps progress to a player volume, e.g. 40 gives 0.4f; fromUser is not checked,
                // so changes made in code send it too.
                send(RadioService.ACTION_SET_VOLUME) { putExtra(RadioService.EXTRA_VOLUME, progress / 100f) }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(RadioService.BROADCAST_STATUS)
        filter.addAction(RadioService.BROADCAST_SLEEP_TIMER)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        // Sent after registering, so the replies cannot arrive before the receiver listens.
        send(RadioService.ACTION_QUERY_STATUS)
        send(RadioService.ACTION_QUERY_SLEEP_TIMER)
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_sleep_timer) return super.onOptionsItemSelected(item)
        val dialog = SleepTimerDialogFragment()
        dialog.arguments = Bundle().apply {
            // A timer at 0 ms still counts as set here; only -1 gives false.
            putBoolean("timerSet", sleepTimerMillisLeft >= 0)
            putLong("millisLeft", sleepTimerMillisLeft)
        }
        dialog.show(supportFragmentManager, "sleepTimer")
        return true
    }

    override fun onSleepTimerSet(minutes: Int?) {
        if (minutes == null) send(RadioService.ACTION_CANCEL_SLEEP_TIMER)
        else send(RadioService.ACTION_SET_SLEEP_TIMER) { putExtra(RadioService.EXTRA_SLEEP_TIMER_MINUTES, minutes) }
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        startService(Intent(this, RadioService::class.java).setAction(action).apply(extras))
    }

    private fun showStop(stop: Boolean) {
        stopShown = stop
        playStopButton.setText(if (stop) R.string.stop_stream else R.string.play_stream)
    }

    /** Shows the time left rounded up to whole minutes; -1 means no timer and clears the label. */
    private fun showSleepTimer(millisLeft: Long) {
        sleepTimerMillisLeft = millisLeft
        // Rounds up: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2 minutes, and 3,840,001 ms
        // gives 65, shown as 1 h 5 min.
        val minutes = ((millisLeft + 59999) / 60000).toInt()
        sleepTimerLabel.text = when {
            // Checked first because -1 also yields 0 minutes above.
            millisLeft < 0 -> ""
            minutes < 60 -> getString(R.string.sleep_timer_left_minutes, minutes)
            minutes % 60 == 0 -> getString(R.string.sleep_timer_left_hours, minutes / 60)
            else -> getString(R.string.sleep_timer_left_hours_minutes, minutes / 60, minutes % 60)
        }
    }
}
