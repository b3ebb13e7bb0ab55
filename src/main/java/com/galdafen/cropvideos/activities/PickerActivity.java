/*
 * Shows the video picker fragment in root_container and closes when back is pressed.
 */
package com.galdafen.cropvideos.activities;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.galdafen.cropvideos.R;

import R.AppBaseActivity;
import R.SplashBase;

import app.ui2.VideoPickerFragment2;

// Open video picker
public class PickerActivity  extends AppBaseActivity {
    Fragment pickerFragment = new VideoPickerFragment2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity);
        int i = SplashBase.initialIndex;

        // The fragment is added only on a fresh start; after recreation, the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            String stringExtra = getIntent().getStringExtra("picker_key");
            // The picker_key marker is copied into the fragment's arguments only when it equals
            // picker_value.
            if (stringExtra != null && stringExtra.equals("picker_value")) {
                Bundle bundle = new Bundle();
                bundle.putString("picker_key", "picker_value");
                pickerFragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction().
                    add(R.id.root_container, pickerFragment, "PICKER_FRAGMENT").commit();
        }

        // Back simply finishes this activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
