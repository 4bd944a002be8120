/*
 * Each method wraps one Android or Java API call (gesture exclusion rectangles, notification
 * channel, codec performance point, file system exception), so callers reach these APIs only
 * through these methods.
 */
package kotlin.io.path

import android.app.NotificationChannel
import android.graphics.Rect
import android.media.MediaCodecInfo
import com.google.android.exoplayer2.ui.DefaultTimeBar
import java.nio.file.FileSystemException

/**
 * The four m overloads are told apart only by parameter types.
 */
object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(bar: DefaultTimeBar, rects: List<Rect>) {
        // Sets the View's gesture exclusion rectangles, available from API 29.
        bar.systemGestureExclusionRects = rects
    }
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        // NotificationChannel requires API 26.
        return NotificationChannel(id, name, importance)
    }
    @JvmStatic
    fun m(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }
    @JvmStatic
    fun m(file: String): FileSystemException {
        return FileSystemException(file)
    }
    @JvmStatic
    fun m() {}
    @JvmStatic
    fun `m$1`() {}
    @JvmStatic
    fun `m$2`() {}
}
