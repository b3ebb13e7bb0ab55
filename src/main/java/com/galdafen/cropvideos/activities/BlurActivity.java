/*
 * Runs a blur-settings screen with three mode tabs (normal, circle, band) and a seek bar. onCreate
 * inflates the layout, caches view references in findViews, then attaches the seek bar listener,
 * and that order is required because each step reads what the previous one set. Each tab handler
 * passes the clicked view's id to selectTab, which recolors icons and labels so one mode looks
 * active. Done and back both close the screen with the same exit animation.
 */
package com.galdafen.cropvideos.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdafen.cropvideos.R;

public class BlurActivity extends BaseActivity {

  private SeekBar seekBar;
  private ImageView normalIcon;
  private ImageView circleIcon;
  private ImageView bandIcon;
  private TextView normalText;
  private TextView circleText;
  private TextView bandText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blur);
    // Must come after setContentView, since findViewById searches the inflated layout and returns
    // null before it exists.
    findViews();
    // Must follow findViews because it dereferences the seekBar field, which stays null until
    // then.
    bindSeekBarListener();
  }

  public void blurDoneBtnClickListener(View view) {
    // Calling overridePendingTransition right after finish applies fade_in to the activity being
    // revealed and bottom_down to this one as it leaves.
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.bottom_down);
  }

  public void blurBackBtnClickListener(View view) {
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.bottom_down);
  }

  public void blurNormalClickListener(View view) {
    // Only the clicked view's id reaches selectTab, so the handler has an effect only on a view
    // whose id is one of the three container ids; for example, a click on
    // blur_circle_layout_container takes the circle branch.
    selectTab(view.getId());
  }

  public void blurCircleClickListener(View view) {
    selectTab(view.getId());
  }

  public void blurBandClickListener(View view) {
    selectTab(view.getId());
  }

  SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
  };

  // Highlights the chosen blur mode and resets the other two to white.
  private void selectTab(int id){
    // An id matching none of the three containers leaves every color unchanged. SRC_IN keeps each
    // icon's shape and alpha but paints it entirely in the given color.
    if(id == R.id.blur_normal_layout_container) {
      normalIcon.setColorFilter(ContextCompat.getColor(this, R.color.color_blur_active), PorterDuff.Mode.SRC_IN);
      normalText.setTextColor(getResources().getColor(R.color.color_blur_active));
      circleIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      circleText.setTextColor(getResources().getColor(R.color.white));
      bandIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      bandText.setTextColor(getResources().getColor(R.color.white));
    }else if(id == R.id.blur_circle_layout_container) {
      circleIcon.setColorFilter(ContextCompat.getColor(this, R.color.color_blur_active), PorterDuff.Mode.SRC_IN);
      circleText.setTextColor(getResources().getColor(R.color.color_blur_active));
      normalIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      normalText.setTextColor(getResources().getColor(R.color.white));
      bandIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      bandText.setTextColor(getResources().getColor(R.color.white));
    }else if (id == R.id.blur_band_layout_container) {
      bandIcon.setColorFilter(ContextCompat.getColor(this, R.color.color_blur_active), PorterDuff.Mode.SRC_IN);
      bandText.setTextColor(getResources().getColor(R.color.color_blur_active));
      normalIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      normalText.setTextColor(getResources().getColor(R.color.white));
      circleIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
      circleText.setTextColor(getResources().getColor(R.color.white));
    }
  }

  private void bindSeekBarListener() {
    seekBar.setOnSeekBarChangeListener(seekBarListener);
  }

  private void findViews() {
    // All seven fields stay null until this runs, so selectTab and bindSeekBarListener depend on
    // it having run first.
    seekBar = findViewById(R.id.blur_seek_bar);
    normalIcon = findViewById(R.id.blur_normal_icon);
    circleIcon = findViewById(R.id.blur_circle_icon);
    bandIcon = findViewById(R.id.blur_band_icon);
    normalText = findViewById(R.id.blur_normal_text);
    circleText = findViewById(R.id.blur_circle_text);
    bandText = findViewById(R.id.blur_band_text);
  }
}
