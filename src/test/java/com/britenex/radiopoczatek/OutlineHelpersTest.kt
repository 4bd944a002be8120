/*
 * OutlineRunner copies the default class-loader configuration through its Builder and changes only
 * shouldAcquire, adding every class whose name starts with kotlin.io.path.LinkFollowing to what
 * the sandbox loader takes over. The one test then calls the imported object's four overloads with
 * a DefaultTimeBar, channel fields, video dimensions and a path, and asserts on the values that
 * come back or are set.
 */
package com.britenex.radiopoczatek

import android.app.NotificationManager
import android.graphics.Rect
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import com.google.android.exoplayer2.ui.DefaultTimeBar
import kotlin.io.path.`LinkFollowing$$ExternalSyntheticApiModelOutline0` as Outline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Loads the kotlin.io.path outline object inside the sandbox, beside the Android classes it calls. */
class OutlineRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val b = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        // The Builder's collections are passed to the constructor one by one so that an anonymous
        // subclass can override shouldAcquire.
        return object : InstrumentationConfiguration(
            b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
            b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
            b.classesToNotInstrumentRegex
        ) {
            // Other names fall back to the default rule.
            override fun shouldAcquire(name: String) =
                name.startsWith("kotlin.io.path.LinkFollowing") || super.shouldAcquire(name)
        }
    }
}

@RunWith(OutlineRunner::class)
class OutlineHelpersTest {
    @Test
    fun outlineCallsBuildAndSetWhatTheyName() {
        val bar = DefaultTimeBar(RuntimeEnvironment.getApplication(), null)
        val rects = listOf(Rect(0, 0, 10, 20), Rect(5, 5, 30, 40))
        Outline.m(bar, rects)
        assertEquals(rects, bar.systemGestureExclusionRects)

        val channel = Outline.m("radio_channel", "Radio", NotificationManager.IMPORTANCE_LOW)
        assertEquals("radio_channel", channel.id)
        assertEquals("Radio", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)

        assertTrue(Outline.m(1920, 1080, 30).covers(PerformancePoint(1920, 1080, 30)))
        assertEquals("/tmp/stream.mp3", Outline.m("/tmp/stream.mp3").file)
    }
}
