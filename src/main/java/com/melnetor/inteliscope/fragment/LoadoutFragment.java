/*
 * Lists the saved loadouts from the database and keeps track of which one is selected.
 * LoadAmmoAsyncTask queries the rows, hands the cursor to AmmoCursorAdapter, and then checks the
 * row whose _id matches KEY_WEAPON_SELECTED. Tapping a row checks it and stores its _id as the
 * selection straight away. A checked row shows its sight-in button, which opens SightInActivity
 * for that ammo's database id.
 */
package com.melnetor.inteliscope.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.inteliscope.Ammo;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.SightInActivity;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.widgets.AutoStateImageButton;
import com.melnetor.inteliscope.widgets.CheckableAmmoLayout;
import com.melnetor.inteliscope.widgets.CheckableFrameLayout;


public class LoadoutFragment extends SettingsFragment {
    private ListView mList;
    /**
     * Stays 0 until a row matches the stored selection or is tapped; it is read through
     * getLoadoutSelectedId.
     */
    private int mLoadoutSelectedId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loadout, container, false);
        mList = (ListView)view.findViewById(R.id.loadout_list);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mList.setItemChecked(position, true);
                // getItemAtPosition moves the shared cursor to this row, and its _id is stored at
                // once, so the selection needs no separate save.
                mLoadoutSelectedId = ((Cursor)parent.getItemAtPosition(position)).getInt(((Cursor) parent.getItemAtPosition(position)).getColumnIndex("_id"));
                Preferences.setValue(Preferences.KEY_WEAPON_SELECTED, mLoadoutSelectedId);
            }
        });

        // Serial, so a loadout save started before this list was made is read back.
        new LoadAmmoAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return view;
    }

    private class LoadAmmoAsyncTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();
            // The query runs off the main thread, and the cursor is handed to onPostExecute for
            // the list.
            Cursor cursorQueryData = adapter.getAmmoData();
            cursorQueryData.moveToFirst();
            adapter.close();
            return cursorQueryData;
        }

        @Override
        protected void onPostExecute(Cursor cursorQueryData) {
            super.onPostExecute(cursorQueryData);
            AmmoCursorAdapter cursorAdapter = new AmmoCursorAdapter(getActivity(), cursorQueryData, true);
            mList.setAdapter(cursorAdapter);
            // Every row is scanned against the stored selection. If none matches, no row is
            // checked and mLoadoutSelectedId keeps its previous value.
            for(int i = 0; i<mList.getCount(); i++) {
                Cursor cursor = (Cursor)mList.getItemAtPosition(i);
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                if(id == Preferences.getValue(Preferences.KEY_WEAPON_SELECTED)) {
                    mList.setItemChecked(i, true);
                    mLoadoutSelectedId = id;
                }
            }
        }
    }

    private class AmmoCursorAdapter extends CursorAdapter {
        public AmmoCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View v , Context context, Cursor cursor) {
            // Rows are recycled, so both listeners are set again on every bind, and each one
            // captures this row's Ammo rather than a previous row's.
            final Ammo ammo = Ammo.fromCursor(cursor);
            final AmmoViewHolder holder = (AmmoViewHolder)v.getTag();

            holder.mWeaponName.setText(ammo.getGunName());
            holder.mAmmoName.setText(ammo.getAmmoName());
            holder.mVelocity.setText(ammo.getInitialVelocity() + "fps,");
            holder.mRange.setText(ammo.getZeroRange() + "yds");

            holder.mLayout.setOnCheckChangeListener(new CheckableFrameLayout.OnCheckChangeListener() {
                @Override
                public void onCheckChange(boolean checked) {
                    // INVISIBLE keeps the button's space, so the row layout does not shift when
                    // its check state changes.
                    holder.mSightIn.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                }
            });

            holder.mSightIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SightInActivity.start(getActivity(), ammo.getDbId());
                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.item_loadout, parent, false);
            AmmoViewHolder viewHolder = new AmmoViewHolder(v);
            v.setTag(viewHolder);
            return v;
        }
    }

    private class AmmoViewHolder {
        CheckableAmmoLayout mLayout;
        TextView mWeaponName;
        TextView mAmmoName;
        TextView mVelocity;
        TextView mRange;
        AutoStateImageButton mSightIn;

        public AmmoViewHolder(View v) {
            mLayout = (CheckableAmmoLayout)v.findViewById(R.id.weapon_layout);
            mWeaponName = (TextView)v.findViewById(R.id.weapon_name);
            mAmmoName = (TextView)v.findViewById(R.id.ammo_name);
            mVelocity = (TextView)v.findViewById(R.id.velocity);
            mRange = (TextView)v.findViewById(R.id.range);
            mSightIn = (AutoStateImageButton)v.findViewById(R.id.btn_sight_in);
        }
    }

    /**
     * Returns the _id of the checked or stored loadout, or 0 if neither has been found yet.
     */
    public int getLoadoutSelectedId() {
        return mLoadoutSelectedId;
    }

}
