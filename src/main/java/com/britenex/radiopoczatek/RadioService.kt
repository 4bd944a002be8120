/*
 * Plays an internet radio stream in a foreground service controlled only by intent actions sent to
 * onStartCommand, and reports back through local broadcasts instead of a binder. ACTION_START
 * builds an ExoPlayer for the stream URL. Its listener pushes buffering, playing, error and ICY
 * title changes to both the notification and BROADCAST_STATUS receivers. A CountDownTimer sleep
 * timer broadcasts the remaining milliseconds each second. When it ends, it fades the volume out,
 * stops playback and closes the app's tasks. The player, last title and timer fields are shared by
 * all these paths.
 */
package com.britenex.radiopoczatek

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class RadioService : Service() {
    /**
     * Set from the moment a stream is started until stopRadio or onDestroy clears it. ACTION_START
     * is ignored while it is set, and the fade compares against it to tell whether playback was
     * stopped or replaced.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Latest ICY title with "~" removed; it takes precedence over the generic status strings in
     * status replies and when playback becomes ready. It is never cleared, so a title seen earlier
     * still appears after stopRadio.
     */
    private var lastStreamTitle: String? = null
    private var streamUrl: String? = null
    private var sleepTimer: CountDownTimer? = null
    /**
     * Milliseconds left on the running timer, or null when none; it is broadcast as -1 when null.
     */
    private var sleepTimerMillisLeft: Long? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Each action is handled on its own. A null intent, which can arrive on a sticky restart, or
     * an unknown action does nothing but still returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_QUERY_STATUS -> {
                // Answers a UI poll with the current state, using the last ICY title if one was
                // seen and otherwise the initial status text, even while playing.
                val isPlaying = exoPlayer?.isPlaying == true
                val statusText = lastStreamTitle ?: getString(R.string.status_initial)
                val statusIntent = Intent(BROADCAST_STATUS).apply {
                    putExtra(EXTRA_IS_PLAYING, isPlaying)
                    putExtra(EXTRA_STATUS_TEXT, statusText)
                }
                LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(statusIntent)
            }
            ACTION_START -> {
                // A second START while a player exists is dropped, so the first stream keeps
                // playing even if another URL is sent. A missing URL extra leaves the service
                // without a player.
                if (exoPlayer == null) {
                    streamUrl = intent.getStringExtra(EXTRA_STREAM_URL)
                    streamUrl?.let { startRadio(it) }
                }
            }
            ACTION_STOP -> {
                stopRadio()
            }
            ACTION_SET_VOLUME -> {
                // Defaults to 1 when the extra is absent and is applied only to an existing
                // player, so it is not carried over to the next stream.
                val volume = intent.getFloatExtra(EXTRA_VOLUME, 1f)
                exoPlayer?.volume = volume
            }
            ACTION_SET_SLEEP_TIMER -> {
                // Defaults to 30 minutes when the extra is absent.
                val minutes = intent.getIntExtra(EXTRA_SLEEP_TIMER_MINUTES, 30)
                setSleepTimer(minutes)
            }
            ACTION_CANCEL_SLEEP_TIMER -> {
                cancelSleepTimer()
            }
            ACTION_QUERY_SLEEP_TIMER -> {
                broadcastSleepTimer()
            }
        }
        return START_STICKY
    }

    private fun setSleepTimer(minutes: Int) {
        // Any running timer is cancelled and reported first, so two timers never count down together.
        cancelSleepTimer()
        // Zero or negative minutes works as a plain cancel, because the old timer is already gone.
        if (minutes <= 0) return
        // Sprawdź czy radio jest uruchomione
        if (exoPlayer?.isPlaying != true) return
        // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms; the Long literal makes the
        // final product a Long.
        val totalMillis = minutes * 60 * 1000L
        sleepTimerMillisLeft = totalMillis
        // Ticks every 1000 ms, so listeners receive a fresh remaining time about once a second.
        sleepTimer = object : CountDownTimer(totalMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sleepTimerMillisLeft = millisUntilFinished
                broadcastSleepTimer()
            }
            override fun onFinish() {
                // Cleared before the fade starts, so receivers already see -1 while the volume is
                // still dropping.
                sleepTimerMillisLeft = null
                broadcastSleepTimer()
                fadeOutAndStopRadio()
            }
        }
        sleepTimer?.start()
        // Sends the full duration right away, so listeners update without waiting for the timer's
        // first callback.
        broadcastSleepTimer()
    }

    /**
     * Lowers the volume linearly from its current level, then stops the stream and closes the app.
     * With the defaults, each step waits 4000 / 20 = 200 ms and removes 1/20 of the starting
     * volume: step 1 leaves 0.95 of it, step 10 leaves 0.5, and step 20 reaches 0 and triggers the
     * stop. Does nothing when there is no player.
     */
    private fun fadeOutAndStopRadio(durationMs: Long = 4000, steps: Int = 20) {
        exoPlayer?.let { player ->
            val initialVolume = player.volume
            val delay = durationMs / steps
            var currentStep = 0
            val handler = Handler(mainLooper)
            // lateinit lets the runnable refer to itself so it can re-post itself.
            lateinit var fadeRunnable: Runnable
            fadeRunnable = Runnable {
                // A stop or a new stream during the fade ends it, leaving the new player alone.
                if (exoPlayer !== player) return@Runnable
                currentStep++
                val newVolume = (initialVolume * (1f - currentStep.toFloat() / steps)).coerceAtLeast(0f)
                player.volume = newVolume
                if (currentStep < steps) {
                    handler.postDelayed(fadeRunnable, delay)
                } else {
                    stopRadio()
                    stopApp()
                }
            }
            // The first step runs at once on the calling thread, so the fade spans steps - 1
            // delays, about 3800 ms with the defaults.
            fadeRunnable.run()
        }
    }

    /**
     * Also serves as the reset step for setSleepTimer and stopRadio. It always broadcasts, so
     * receivers get -1 even when no timer was running.
     */
    private fun cancelSleepTimer() {
        sleepTimer?.cancel()
        sleepTimer = null
        sleepTimerMillisLeft = null
        broadcastSleepTimer()
    }

    /**
     * -1 stands for "no timer" because the extra is read as a long.
     */
    private fun broadcastSleepTimer() {
        val intent = Intent(BROADCAST_SLEEP_TIMER).apply {
            putExtra(EXTRA_SLEEP_TIMER_MILLIS_LEFT, sleepTimerMillisLeft ?: -1L)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Called only at the end of the fade, after the player is already released. It finishes and
     * removes every task of this app, then stopSelf ends the service.
     */
    private fun stopApp() {
        // Zamykanie aplikacji: zamykamy MainActivity i usuwamy z ostatnich aplikacji
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (task in am.appTasks) {
            task.finishAndRemoveTask()
        }
        stopSelf()
    }

    /**
     * The playing flag is read from the player at send time, so it is false while buffering and
     * after release.
     */
    private fun sendStatusUpdate(statusText: String) {
        val intent = Intent(BROADCAST_STATUS)
        intent.putExtra(EXTRA_STATUS_TEXT, statusText)
        val isPlaying = exoPlayer?.isPlaying == true
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }

    /**
     * A failed lookup or a missing version name yields "?", so the user agent can always be built.
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    private fun startRadio(url: String) {
        val appVersion = getAppVersion()
        // Every HTTP request carries the ua string followed by " v" and the version, with "?" when
        // the version is unknown.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("${getString(R.string.ua)} v$appVersion")
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY alone is not enough: the status is announced only once playback is
                // actually running.
                if (playbackState == Player.STATE_READY) {
                    if (player.isPlaying) {
                        val statusText = lastStreamTitle ?: getString(R.string.status_playing)
                        updateNotification(statusText)
                        sendStatusUpdate(statusText)
                    }
                } else if (playbackState == Player.STATE_BUFFERING) {
                    sendStatusUpdate(getString(R.string.status_connecting))
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // The error text goes to both the notification and receivers. The player is not
                // released here, so exoPlayer stays set until STOP.
                val statusText = getString(R.string.status_error, error.message)
                updateNotification(statusText)
                sendStatusUpdate(statusText)
            }
            override fun onMetadata(metadata: Metadata) {
                // Only ICY entries with a title are used. Each one replaces lastStreamTitle, but
                // the notification and status change only while playing, so a title received
                // during buffering shows up at STATE_READY.
                for (i in 0 until metadata.length()) {
                    val entry = metadata.get(i)
                    if (entry is IcyInfo) {
                        entry.title?.let {
                            lastStreamTitle = it.replace("~", "")
                            if (player.isPlaying) {
                                updateNotification(lastStreamTitle!!)
                                sendStatusUpdate(lastStreamTitle!!)
                            }
                        }
                    }
                }
            }
        })
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        exoPlayer = player
        val statusText = getString(R.string.status_connecting)
        // Promotes the service with the connecting text. Later updates use the same NOTIF_ID, so
        // they replace this notification rather than adding another.
        startForeground(NOTIF_ID, buildNotification(statusText))
        sendStatusUpdate(statusText)
    }

    private fun stopRadio() {
        // Cancels the timer first, which also broadcasts -1. Releasing the player and nulling the
        // field makes any fade in progress stop at its identity check.
        cancelSleepTimer()
        exoPlayer?.release()
        exoPlayer = null
        sendStatusUpdate(getString(R.string.status_initial))
        // true also removes the notification.
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Rebuilt on every update. The stop action sends ACTION_STOP back to this service, and tapping
     * the body opens MainActivity. FLAG_IMMUTABLE is added from API 23.
     */
    private fun buildNotification(contentText: String): Notification {
        val stopIntent = Intent(this, RadioService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        val activityIntent = Intent(this, MainActivity::class.java)
        val activityPendingIntent = PendingIntent.getActivity(
            this, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentIntent(activityPendingIntent)
            .addAction(
                android.R.drawable.ic_media_pause,
                getString(R.string.stop_stream),
                stopPendingIntent
            )
            .setOngoing(true)
        // Dodaj badge jeśli dostępne (API 26+)
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        // No timestamp is shown, and the text stays readable on the lock screen.
        builder.setShowWhen(false)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        return builder.build()
    }

    private fun updateNotification(contentText: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(contentText))
    }

    /**
     * Called once from onCreate, before any startForeground. Channels exist only from API 26; on
     * earlier versions the builder's channel id goes unused.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_radio_playback),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setShowBadge(true)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            val manager = getSystemService(NotificationManager::class.java) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Releases resources directly instead of through stopRadio, so no broadcasts are sent while
     * the service is being destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        sleepTimer?.cancel()
        sleepTimer = null
        sleepTimerMillisLeft = null
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * These action strings are the only way to drive the service. Senders and receivers must use
     * the same EXTRA and BROADCAST names.
     */
    companion object {
        const val ACTION_START = "com.britenex.radiopoczatek.action.START"
        const val ACTION_STOP = "com.britenex.radiopoczatek.action.STOP"
        const val ACTION_SET_VOLUME = "com.britenex.radiopoczatek.action.SET_VOLUME"
        const val ACTION_SET_SLEEP_TIMER = "com.britenex.radiopoczatek.action.SET_SLEEP_TIMER"
        const val ACTION_CANCEL_SLEEP_TIMER = "com.britenex.radiopoczatek.action.CANCEL_SLEEP_TIMER"
        const val ACTION_QUERY_SLEEP_TIMER = "com.britenex.radiopoczatek.action.QUERY_SLEEP_TIMER"
        const val ACTION_QUERY_STATUS = "com.britenex.radiopoczatek.action.QUERY_STATUS"
        const val EXTRA_STREAM_URL = "STREAM_URL"
        const val EXTRA_VOLUME = "EXTRA_VOLUME"
        const val EXTRA_SLEEP_TIMER_MINUTES = "EXTRA_SLEEP_TIMER_MINUTES"
        const val EXTRA_SLEEP_TIMER_MILLIS_LEFT = "EXTRA_SLEEP_TIMER_MILLIS_LEFT"
        const val CHANNEL_ID = "radio_channel"
        const val NOTIF_ID = 1
        const val BROADCAST_STATUS = "com.britenex.radiopoczatek.BROADCAST_STATUS"
        const val EXTRA_STATUS_TEXT = "EXTRA_STATUS_TEXT"
        const val EXTRA_IS_PLAYING = "EXTRA_IS_PLAYING"
        const val BROADCAST_SLEEP_TIMER = "com.britenex.radiopoczatek.BROADCAST_SLEEP_TIMER"
    }
}
