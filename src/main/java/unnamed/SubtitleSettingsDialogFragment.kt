/*
 * Shows a dialog whose three controls take their starting values from SubtitlePrefs and write back
 * on every change. The seek bar turns its progress into a text size by adding MIN_TEXT_SIZE. The
 * two check boxes store the bold and background flags. After each write, notifyStyleChanged asks
 * the hosting activity, when it implements PlayerControlListener, to restyle its subtitles.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import xyz.gl.topflix.R

/**
 * The subtitle style: text size (10 to 30 sp), bold text and a dark background behind the text.
 * Each change is saved in SubtitlePrefs at once and told to the player (PlayerControlListener).
 */
class SubtitleSettingsDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_subtitle_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sizeValue = view.findViewById<TextView>(R.id.subtitleTextSizeValue)
        sizeValue.text = SubtitlePrefs.textSize.toString()
        view.findViewById<SeekBar>(R.id.subtitleTextSize).run {
            // Progress counts from the minimum size: a stored size of 16 gives progress 6, and
            // progress 6 maps back to 16.
            progress = SubtitlePrefs.textSize - MIN_TEXT_SIZE
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only changes made by the user are saved and announced; progress set from
                    // code is ignored here.
                    if (fromUser) {
                        SubtitlePrefs.textSize = MIN_TEXT_SIZE + progress
                        sizeValue.text = SubtitlePrefs.textSize.toString()
                        notifyStyleChanged()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        view.findViewById<CheckBox>(R.id.subtitleBold).run {
            isChecked = SubtitlePrefs.isTextBold
            setOnCheckedChangeListener { _, checked ->
                SubtitlePrefs.isTextBold = checked
                notifyStyleChanged()
            }
        }
        view.findViewById<CheckBox>(R.id.subtitleBackground).run {
            isChecked = SubtitlePrefs.hasTextBackground
            setOnCheckedChangeListener { _, checked ->
                SubtitlePrefs.hasTextBackground = checked
                notifyStyleChanged()
            }
        }
    }

    /**
     * This does nothing when the dialog has no activity or the activity is not a
     * PlayerControlListener. The new value has already been saved in either case.
     */
    private fun notifyStyleChanged() {
        (activity as? PlayerControlListener)?.onSubtitleStyleChanged()
    }

    private companion object {
        const val MIN_TEXT_SIZE = 10
    }
}
