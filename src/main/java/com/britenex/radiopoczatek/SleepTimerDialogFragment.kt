/*
 * Shows a single-choice list of sleep durations and hands the chosen minutes to the host activity
 * through SleepTimerDialogListener. When the arguments say a timer is running, a disable entry
 * mapped to null is put first. The preselected row then becomes the shortest duration that still
 * covers the time left. times and labels stay index-aligned, so the selected index maps straight
 * to minutes.
 */
package com.britenex.radiopoczatek

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class SleepTimerDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Odczytaj parametry z arguments
        val timerActive = arguments?.getBoolean("timerSet", false) ?: false
        val millisLeft = arguments?.getLong("millisLeft", 0L) ?: 0L
        // Lista czasów w minutach, dostępna zawsze
        var times = arrayOf<Int?>(5, 10, 30, 45, 60, 120, 180, 300)
        var labels = arrayOf(
            getString(R.string.sleep_timer_5_minutes),
            getString(R.string.sleep_timer_10_minutes),
            getString(R.string.sleep_timer_30_minutes),
            getString(R.string.sleep_timer_45_minutes),
            getString(R.string.sleep_timer_1_hour),
            getString(R.string.sleep_timer_2_hours),
            getString(R.string.sleep_timer_3_hours),
            getString(R.string.sleep_timer_5_hours)
        )
        // Jeśli timer jest już ustawiony, dodaj na początku opcję "Wyłącz timer"
        if (timerActive) {
            labels = arrayOf(getString(R.string.sleep_timer_disable)) + labels
            // The Int? element type lets null stand for the disable choice at index 0.
            times = arrayOf<Int?>(null) + times
        }
        // Ustal domyślny wybór na podstawie pozostałego czasu jeśli timer jest aktywny
        var defaultIndex = 2 // 30 minut domyślnie
        if (timerActive) {
            defaultIndex = 1
            // Rounds up to whole minutes: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2, so the
            // 5-minute row at index 1 is chosen, and 40 minutes left picks 45. A non-positive
            // remainder counts as 30. With more than 300 minutes left, no row matches and index 1
            // stays selected.
            val minutesLeft = if (millisLeft > 0) ((millisLeft + 59999) / 60000).toInt() else 30
            // Znajdź najbliższą wyższą lub równą opcję
            for (i in 1 until times.size) {
                val t = times[i]
                if (t != null && minutesLeft <= t) {
                    defaultIndex = i
                    break
                }
            }
        }
        // Tracks the checked row because the dialog only reports clicks. Pressing apply without
        // touching the list sends the default.
        var selectedIndex = defaultIndex
        // Apply passes the minutes, or null, to the activity only if it implements the listener;
        // otherwise the choice is dropped. Cancel just dismisses.
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.sleep_timer_title))
            .setSingleChoiceItems(labels, defaultIndex) { _, which ->
                selectedIndex = which
            }
            .setPositiveButton(getString(R.string.sleep_timer_apply)) { _, _ ->
                (activity as? SleepTimerDialogListener)?.onSleepTimerSet(times[selectedIndex])
            }
            .setNegativeButton(getString(R.string.sleep_timer_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
    }

    /**
     * null means the user chose to turn the timer off.
     */
    interface SleepTimerDialogListener {
        fun onSleepTimerSet(minutes: Int?)
    }
}
