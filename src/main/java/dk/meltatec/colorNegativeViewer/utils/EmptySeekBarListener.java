package dk.meltatec.colorNegativeViewer.utils;

import android.widget.SeekBar;

/**
 * A no-op listener: subclass it and override only the callbacks you need.
 */
public class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing to do
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }
}
