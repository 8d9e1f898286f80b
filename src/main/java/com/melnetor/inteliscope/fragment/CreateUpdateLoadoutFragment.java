/*
 * Shows a form to create or edit a loadout: weapon and ammo names, zero range, velocity, ballistic
 * coefficient and drag model. When an id argument is present, onViewCreated loads that ammo from
 * the database on a background thread and fills the form; otherwise it fills in defaults. onSave
 * checks that both names are filled in, builds an Ammo that carries the loaded offsets through
 * unchanged, returns to the previous page, and writes the record on the serial executor.
 */
package com.melnetor.inteliscope.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melnetor.inteliscope.Ammo;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.SettingsActivity;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Utils;
import com.melnetor.inteliscope.widgets.PickBallisticCoeffEditField;
import com.melnetor.inteliscope.widgets.PickNumberEditText;


public class CreateUpdateLoadoutFragment extends SettingsFragment {
    private static final String TAG = CreateUpdateLoadoutFragment.class.getSimpleName();
    private static final String ARG_ID = "Id";

    public static CreateUpdateLoadoutFragment newInstance() {
        return new CreateUpdateLoadoutFragment();
    }

    /**
     * Whether ARG_ID is present decides between edit and create. onSave also passes this id as the
     * third Ammo constructor argument, or 0 when there is no id.
     */
    public static CreateUpdateLoadoutFragment newInstance(int id) {
        CreateUpdateLoadoutFragment fragment = new CreateUpdateLoadoutFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    private EditText mWeaponName;
    private EditText mAmmoName;
    private PickNumberEditText mZeroRange;
    private PickNumberEditText mVelocity;
    private PickBallisticCoeffEditField mBallisticCoefficient;
    private PickNumberEditText mDragModel;

    /**
     * The form has no fields for these offsets. They come from the loaded ammo, so saving writes
     * them back unchanged, and they stay 0 for a new loadout.
     */
    private float mXOff = 0, mYOff = 0, mXOffTherm = 0, mYOffTherm = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cud_loadout, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWeaponName = (EditText)view.findViewById(R.id.weapon_name);
        mAmmoName = (EditText)view.findViewById(R.id.ammo_name);
        mZeroRange = (PickNumberEditText)view.findViewById(R.id.zero_range);
        mVelocity = (PickNumberEditText)view.findViewById(R.id.velocity);
        mBallisticCoefficient = (PickBallisticCoeffEditField)view.findViewById(R.id.ballistic_coefficient);
        mDragModel = (PickNumberEditText)view.findViewById(R.id.drag_model);


        // The limits and steps for every field are set here, before either branch below fills in a
        // value.
        mZeroRange.setMaxValue(ZeroRange.VAL_MAX);
        mZeroRange.setMinValue(ZeroRange.VAL_MIN);
        mZeroRange.setStep(ZeroRange.STEP);

        mVelocity.setMaxValue(Velocity.VAL_MAX);
        mVelocity.setMinValue(Velocity.VAL_MIN);
        mVelocity.setStep(Velocity.STEP);

        mBallisticCoefficient.setMaxValue(BallisticCoefficient.VAL_MAX);
        mBallisticCoefficient.setMinValue(BallisticCoefficient.VAL_MIN);
        mBallisticCoefficient.setStep(BallisticCoefficient.STEP_MAX);
        mBallisticCoefficient.setStepMid(BallisticCoefficient.STEP_MID);
        mBallisticCoefficient.setStepMin(BallisticCoefficient.STEP_MIN);

        mDragModel.setMaxValue(DragModel.VAL_MAX);
        mDragModel.setMinValue(DragModel.VAL_MIN);
        mDragModel.setStep(DragModel.STEP);

        // In edit mode the defaults are not set, and the fields are filled only when the load
        // finishes and finds a record. The thread pool executor runs this read outside the serial
        // queue used for saves.
        if (getArguments() != null && getArguments().containsKey(ARG_ID))
            new LoadAmmoAsyncTask(getArguments().getInt(ARG_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            mZeroRange.setValue(ZeroRange.VAL_INITIAL);
            mVelocity.setValue(Velocity.VAL_INITIAL);
            mBallisticCoefficient.setValue(BallisticCoefficient.VAL_INITIAL);
            mDragModel.setValue(DragModel.VAL_INITIAL);
        }

    }

    private class LoadAmmoAsyncTask extends AsyncTask<Void, Void, Ammo> {

        int id = 0;

        LoadAmmoAsyncTask(int id) {
            this.id = id;
        }

        @Override
        protected Ammo doInBackground(Void... params) {
            // Each task opens and closes its own adapter on the application context, so the
            // database work does not need the fragment's activity.
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();

            Ammo ammo = adapter.getCurrentAmmo(id);

            adapter.close();
            return ammo;
        }

        @Override
        protected void onPostExecute(Ammo ammo) {
            super.onPostExecute(ammo);
            // A null result means no record matched the id; the form then keeps its inflated
            // state, because no defaults were applied in edit mode.
            if(ammo != null)
                fillForm(ammo);
        }
    }

    private void fillForm(Ammo ammo) {
        mWeaponName.setText(ammo.getGunName());
        mAmmoName.setText(ammo.getAmmoName());
        mZeroRange.setValue(ammo.getZeroRange());
        mVelocity.setValue(ammo.getInitialVelocity());
        // The coefficient is narrowed to float for the field widget.
        mBallisticCoefficient.setValue((float)ammo.getBallisticCoefficient());
        mDragModel.setValue(ammo.getgFactor());

        mXOff = ammo.getXOffset();
        mYOff = ammo.getYOffset();
        mXOffTherm = ammo.getxOffsetTherm();
        mYOffTherm = ammo.getYOffsetTherm();
    }

    @Override
    public void onSave() {
        super.onSave();

        // Only the two name fields are checked; the number fields are taken as they are.
        if(isValid()) {
            // Velocity, zero range and drag model are rounded to whole numbers, so for example a
            // velocity of 2499.6 is stored as 2500.
            Ammo ammo = new Ammo(
                    0,
                    mWeaponName.getText().toString(),
                    getArguments() != null && getArguments().containsKey(ARG_ID) ? getArguments().getInt(ARG_ID) : 0,
                    mAmmoName.getText().toString(),
                    mBallisticCoefficient.getValue(),
                    Math.round(mVelocity.getValue()),
                    Math.round(mZeroRange.getValue()),
                    Math.round(mDragModel.getValue()),
                    mXOff, mYOff, mXOffTherm, mYOffTherm);

            ((SettingsActivity) getActivity()).onBack();

            // Runs after leaving the page. The task holds only the built Ammo, not the views. The
            // list's read shares this serial executor and is queued later, so it sees the save.
            new UpdateAddAmmoAsyncTask(ammo).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } else {
            Toast.makeText(getActivity(), getString(R.string.field_empty), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isValid() {
        boolean isValid = true;
        if(Utils.isFieldEmpty(mWeaponName))
            isValid = false;
        if(Utils.isFieldEmpty(mAmmoName))
            isValid = false;
        return isValid;
    }

    /**
     * Holds a fully built Ammo and hands it to updateAddAmmo on a background thread, with no
     * result and no UI work afterwards.
     */
    private class UpdateAddAmmoAsyncTask extends AsyncTask<Void, Void, Void> {
        private Ammo ammo;
        public UpdateAddAmmoAsyncTask(Ammo ammo) {
            this.ammo = ammo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();
            adapter.updateAddAmmo(ammo);
            adapter.close();
            return null;
        }

    }

    /**
     * Fields of an interface are implicitly static final, so these are constants. Zero range runs
     * from 10 to 300 in steps of 10 and starts at 100.
     */
    private interface ZeroRange {
        float
            VAL_MIN = 10,
            VAL_MAX = 300,
            STEP = 10,
            VAL_INITIAL = 100
        ;
    }

    private interface Velocity {
        float
            VAL_MIN = 100,
            VAL_MAX = 4000,
            STEP = 100,
            VAL_INITIAL = 2500
        ;
    }

    /**
     * STEP_MAX, STEP_MID and STEP_MIN feed setStep, setStepMid and setStepMin on the coefficient
     * widget, in that order.
     */
    private interface BallisticCoefficient {
        float
            VAL_MIN = 0.1f,
            VAL_MAX = 0.5f,
            STEP_MAX = 0.25f,
            STEP_MID = 0.1f,
            STEP_MIN = 0.05f,
            VAL_INITIAL = 0.35f
        ;
    }

    private interface DragModel {
        float
            VAL_MIN = 1.0f,
            VAL_MAX = 8.0f,
            STEP = 1.0f,
            VAL_INITIAL = 1.0f
        ;
    }

}
