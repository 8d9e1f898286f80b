/*
 * Builds the settings screen for the overlay toggles, the strobe rate and, when a thermal camera
 * is connected and ready, its color palette and temperature unit. onAttach looks up the first
 * device Seekware finds and keeps its handle only if that device reports READY. onCreateView then
 * loads stored preferences into the views, and it hides the thermal section when no handle was
 * kept. The toggle buttons, the strobe seekbar and the two selection dialogs each write the user's
 * choice straight back to Preferences. The palette and unit choices are also pushed to the device.
 */
package com.melnetor.inteliscope.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetor.inteliscope.FAQActivity;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.Preferences;
import com.seek.swCore.Seekware;
import com.seek.swCore.SeekwareDevice;
import com.seek.swCore.SeekwareLut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigFragment extends SettingsFragment {
    private SeekBar mStrobeSeekbar;
    private TextView mSerial;
    private TextView mFirmware;
    private TextView mMode;
    private TextView mUnits;
    private View mThermalMode;

    /**
     * Null when no device was found or the first one was not READY. onCreateView, which runs after
     * onAttach, uses null to hide the thermal section and skip every device read.
     */
    private Seekware.psw myDevHandle;

    private View.OnClickListener mOnFAQ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FAQActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Pairs each toggle button id with the boolean preference it flips. onCreateView wires every
     * entry through initConfigUnit, so a new toggle needs an entry here and a button with that id
     * in the layout.
     */
    private static final ConfigUnit[] CONFIG_UNITS = new ConfigUnit[] {
            new ConfigUnit(R.id.btn_config_timestamp, Preferences.KEY_TIMESTAMP),
            new ConfigUnit(R.id.btn_config_gps, Preferences.KEY_GPS),
            new ConfigUnit(R.id.btn_config_weapon, Preferences.KEY_WEAPON),
            new ConfigUnit(R.id.btn_config_stopwatch, Preferences.KEY_STOPWATCH),
            new ConfigUnit(R.id.btn_config_reticle_rotation, Preferences.KEY_RETICLE_ROTATION)
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the first device found is used; if the list is empty the handle is left as it was.
        List<Seekware.psw> devs = new ArrayList<Seekware.psw>();
        Seekware.swFind(devs);
        if(devs.size()>0){
            myDevHandle = devs.get(0);
            // A device that is present but not READY is treated the same as having no device.
            if (!Seekware.swGetDeviceStatus(myDevHandle).equals(SeekwareDevice.DEVICE_STATUS.READY)) {
                myDevHandle = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config, container, false);
        for(ConfigUnit configUnit : CONFIG_UNITS) {
            initConfigUnit(view, configUnit);
        }

        mStrobeSeekbar = (SeekBar)view.findViewById(R.id.seekbar_strobe);
        int strobeTime = Preferences.getValue(Preferences.KEY_STROBE_RATE);
        // The strobe rate is stored in milliseconds and must become a seekbar position;
        // mStrobeSeekbar has to be assigned first, because convertTimeToProgress reads its max.
        int progress = convertTimeToProgress(strobeTime);
        mStrobeSeekbar.setProgress(progress);
        mStrobeSeekbar.setOnSeekBarChangeListener(new ProgressListener());

        mSerial = (TextView)view.findViewById(R.id.serial);
        mFirmware = (TextView)view.findViewById(R.id.firmware);
        mThermalMode = view.findViewById(R.id.mode_thermal);
        view.findViewById(R.id.faq).setOnClickListener(mOnFAQ);

        mMode = (TextView)view.findViewById(R.id.select_mode);
        mUnits = (TextView)view.findViewById(R.id.select_units);
        if(myDevHandle != null) {
            mFirmware.setText(myDevHandle.getFirwmareVersion());
            mSerial.setText(myDevHandle.getSN());
            SeekwareLut mode = Seekware.swGetColorLUT(myDevHandle);
            // -1 means no mode has been stored yet, so take the device's current one
            if(Preferences.getValue(Preferences.KEY_LUT_MODE) == -1) {
                // On first use the device's current palette ordinal becomes the stored mode, so
                // later screens show the stored value instead of reading the device.
                mCurrentMode = mode.ordinal();
                Preferences.setValue(Preferences.KEY_LUT_MODE, mCurrentMode);
            } else
                mCurrentMode = Preferences.getValue(Preferences.KEY_LUT_MODE);

            mCurrentUnit = Preferences.getValue(Preferences.KEY_UNIT);
            // The same index picks a title from view_mode_title here and an entry of
            // SeekwareLut.values() in the dialog, so the code relies on both having the same
            // order.
            mMode.setText(getResources().getStringArray(R.array.view_mode_title)[mCurrentMode]);
            mMode.setOnClickListener(mOnModeSelect);
            // mCurrentUnit likewise indexes both units_title and sw_temp_unit.values(), so those
            // two must line up in order.
            mUnits.setText(getResources().getStringArray(R.array.units_title)[mCurrentUnit]);
            mUnits.setOnClickListener(mOnUnitSelect);
        } else {
            mThermalMode.setVisibility(View.GONE);
        }

        return view;
    }

    /*Used for display modes*/
    private int mCurrentMode;
    /**
     * Lists every palette title keyed by its index, in array order thanks to LinkedHashMap, with
     * mCurrentMode preselected. The getActivity check skips the dialog when the fragment is
     * detached.
     */
    View.OnClickListener mOnModeSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity() != null) {
                Map<Integer, String> values = new LinkedHashMap<>();
                for (int i = 0; i < getResources().getStringArray(R.array.view_mode_title).length; i++)
                    values.put(i, getResources().getStringArray(R.array.view_mode_title)[i]);

                DialogsHelper.showSelect(getActivity(), getString(R.string.dialog_select_mode_title),
                        values,
                        mCurrentMode,
                        new DialogsHelper.OnSelect<Integer>() {
                            @Override
                            public void onSelect(Integer selected) {
                                mCurrentMode = selected;
                                mMode.setText(getResources().getStringArray(R.array.view_mode_title)[mCurrentMode]);
                                // The label and the preference are updated before the device call,
                                // so they keep the new choice whether or not swSetColorLUT throws.
                                Preferences.setValue(Preferences.KEY_LUT_MODE, mCurrentMode);
                                try {
                                    Seekware.swSetColorLUT(myDevHandle, SeekwareLut.values()[mCurrentMode]);
                                } catch (IllegalArgumentException | IllegalStateException e) {

                                }
                            }
                        });
            }
        }
    };

    /*Used for units of measurement*/
    private int mCurrentUnit = 0;
    /**
     * Same flow as mode selection, but over units_title and mCurrentUnit.
     */
    View.OnClickListener mOnUnitSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity() != null) {
                Map<Integer, String> values = new LinkedHashMap<>();
                for (int i = 0; i < getResources().getStringArray(R.array.units_title).length; i++)
                    values.put(i, getResources().getStringArray(R.array.units_title)[i]);

                DialogsHelper.showSelect(getActivity(), getString(R.string.dialog_select_units_title),
                        values,
                        mCurrentUnit,
                        new DialogsHelper.OnSelect<Integer>() {
                            @Override
                            public void onSelect(Integer selected) {
                                mCurrentUnit = selected;
                                mUnits.setText(getResources().getStringArray(R.array.units_title)[mCurrentUnit]);
                                Preferences.setValue(Preferences.KEY_UNIT, mCurrentUnit);
                                try {
                                    // As with the palette, the label and preference already hold
                                    // the new unit before this call.
                                    Seekware.swSetTemperatureUnit(myDevHandle, Seekware.sw_temp_unit.values()[mCurrentUnit]);
                                } catch (IllegalArgumentException | IllegalStateException e) {

                                }
                            }
                        });
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ProgressListener is an inner class that refers to this fragment, so it is detached from
        // the seekbar here.
        mStrobeSeekbar.setOnSeekBarChangeListener(null);
    }

    /**
     * The button's activated state shows the stored boolean, and its listener is bound to the same
     * key, so each click flips that preference.
     */
    private void initConfigUnit(View root, ConfigUnit configUnit) {
        ImageButton button = (ImageButton)root.findViewById(configUnit.buttonId);
        button.setActivated(Preferences.getValue(configUnit.key));
        button.setOnClickListener(new ConfigButtonListener(configUnit.key));
    }

    /**
     * Clamps the time into [MIN_STROBE_MS, MAX_STROBE_MS] and maps it linearly onto 0..getMax(),
     * truncating. For example, with getMax() of 100, a time three quarters of the way from MIN to
     * MAX gives progress 75, and anything above MAX gives 100.
     */
    private int convertTimeToProgress(int ms) {
        final int LOW = Preferences.MIN_STROBE_MS, HIGH = Preferences.MAX_STROBE_MS;
        if (ms > HIGH) ms = HIGH;
        else if (ms < LOW) ms = LOW;

        final float relativeValue = ((float)(ms - LOW))/((float)(HIGH - LOW));
        return (int)(mStrobeSeekbar.getMax() * relativeValue);
    }

    /**
     * This is the inverse of convertTimeToProgress; no clamping is needed because progress stays
     * within 0..getMax(). Because both directions truncate, a round trip can come back slightly
     * lower than the time that was stored.
     */
    private int convertProgressToTime(int progress) {
        final int LOW = Preferences.MIN_STROBE_MS, HIGH = Preferences.MAX_STROBE_MS;
        final float relativeValue = ((float)progress) / ((float)mStrobeSeekbar.getMax());
        return (int)(LOW + (HIGH - LOW) * relativeValue);
    }

    private class ConfigButtonListener implements View.OnClickListener {
        private Preferences.BooleanKey mKey;

        ConfigButtonListener(Preferences.BooleanKey key) {
            mKey = key;
        }

        @Override
        public void onClick(View v) {
            // The current value is read from Preferences rather than from the button, so the flip
            // always starts from the stored state.
            boolean value = Preferences.getValue(mKey);
            value = !value;
            Preferences.setValue(mKey, value);
            v.setActivated(value);
        }
    }

    private class ProgressListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The time is saved only when the drag ends, so one drag writes a single value instead
            // of one per step.
            int progress = mStrobeSeekbar.getProgress();
            int time = convertProgressToTime(progress);
            Preferences.setValue(Preferences.KEY_STROBE_RATE, time);
        }
    }

    private static class ConfigUnit {
        final int buttonId;
        final Preferences.BooleanKey key;

        ConfigUnit(int buttonId, Preferences.BooleanKey key) {
            this.buttonId = buttonId;
            this.key = key;
        }
    }

}
