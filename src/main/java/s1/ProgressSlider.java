/*
 * SeekBar fixed to 0..100, with helpers to tint its track, filled part and thumb.
 */
package s1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * A slider from 0 to 100 that tells its listener of the user's moves only: setProgress from code
 * shows a value and tells no one.
 */
public class ProgressSlider extends SeekBar {
   public ProgressSlider(Context context) {
      super(context);
      // Set in the constructor, so progress values read as percentages.
      this.setMax(100);
   }

   public void setBarColor(int color) {
      // Tints the unfilled track only; setProgressColor tints the filled part and the thumb alike.
      this.setProgressBackgroundTintList(ColorStateList.valueOf(color));
   }

   public void setProgressColor(int color) {
      this.setProgressTintList(ColorStateList.valueOf(color));
      this.setThumbTintList(ColorStateList.valueOf(color));
   }

   public void setOnSeekBarChangeListener(ProgressChangeListener listener) {
      // An overload taking ProgressChangeListener; it replaces any listener set before, since a
      // SeekBar keeps only one.
      this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
               listener.onProgressChanged(ProgressSlider.this, progress);
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });
   }

   public interface ProgressChangeListener {
      void onProgressChanged(ProgressSlider slider, int progress);
   }
}
