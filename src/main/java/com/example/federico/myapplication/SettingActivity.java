/*
 * Edits two stored settings and saves each change at once: step counter sensitivity from a seek
 * bar, and a wake-lock flag from a switch. Sensitivity is stored as the progress times 0.05, and
 * with progress from 0 to 10 this gives 0 to about 0.5. onCreate turns the stored value back into
 * a progress step. The switch writes "TRUE" or "FALSE", and a missing entry shows as on.
 */
package com.example.federico.myapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.example.federico.myapplication.persistence.Settings;
import com.example.federico.myapplication.persistence.SettingsDBEntry;

public class SettingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    private static String TAG = "SettingsActivity";


    public static String STEP_COUNTER_SENSITIVITY = "SC_SENSITIVITY";
    public static String WAKE_LOCK_ENABLED = "WL_ENABLED";

    SeekBar mStepCounterSensitivity = null;
    Switch mWakeLockSwitch = null;

    TextView mtvSensitivity = null;

    /**
     * Mirrors the seek bar position; the saved sensitivity is mProgress times 0.05.
     */
    int mProgress = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);
        mStepCounterSensitivity = findViewById(R.id.sbStepCounterSensitivity);
        mtvSensitivity = findViewById(R.id.tvSensitivity);
        mWakeLockSwitch = findViewById(R.id.swWakeLock);
        // Registered before the stored state is applied below, so any setChecked there that
        // changes the switch's state also saves it through onCheckedChanged.
        mWakeLockSwitch.setOnCheckedChangeListener(this);

        mStepCounterSensitivity.setProgress(1);
        mStepCounterSensitivity.setMax(10);
        mStepCounterSensitivity.setOnSeekBarChangeListener(this);

        Settings st = new Settings(getApplicationContext());
        SettingsDBEntry sensitivity = st.getSettingFromKey(STEP_COUNTER_SENSITIVITY);
        if (sensitivity == null) {
            // A missing entry is stored as 0.05, which matches the progress of 1 set above.
            st.newSetting(STEP_COUNTER_SENSITIVITY, "0.05", "");
        } else {
            float sens = Float.parseFloat(sensitivity.value1);
            // The cast truncates, so a stored value between steps drops to the lower step; 0.12
            // gives 2.4 and then 2.
            int step = (int)(sens / 0.05f);
            mStepCounterSensitivity.setProgress(step);
            mProgress = step;
        }
        mtvSensitivity.setText("Step Counter Sensitivity " + String.valueOf(mProgress  * 0.05f));


        SettingsDBEntry wakelockenabled = st.getSettingFromKey(WAKE_LOCK_ENABLED);
        if (wakelockenabled == null) {
            mWakeLockSwitch.setChecked(true);
        } else if ("TRUE".equals(wakelockenabled.value1)) {
            mWakeLockSwitch.setChecked(true);
        } else {
            mWakeLockSwitch.setChecked(false);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Tracks every change, including the programmatic setProgress in onCreate; the value is
        // saved only when a touch ends.
        mProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The label and the stored value use the same product, so progress 3 shows and stores
        // about 0.15.
        mtvSensitivity.setText("Step Counter Sensitivity " + String.valueOf(mProgress  * 0.05f));
        Settings st = new Settings(getApplicationContext());
        st.newSetting(STEP_COUNTER_SENSITIVITY,String.valueOf(mProgress * 0.05f),"");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings st = new Settings(getApplicationContext());
        if (isChecked)
            st.newSetting(WAKE_LOCK_ENABLED,"TRUE","");
        else
            st.newSetting(WAKE_LOCK_ENABLED,"FALSE","");
    }
}
