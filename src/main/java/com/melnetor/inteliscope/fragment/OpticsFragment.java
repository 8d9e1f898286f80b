/*
 * Shows every reticle pack as an image grid, with a toggle that can limit it to owned packs;
 * tapping a pack opens ReticleActivity with that pack's database id. Each onResume, and each
 * purchase-history callback from the host SettingsActivity, starts a background task. That task
 * reads the pack rows, rebuilds the two shared lists (all packs, and owned packs) and sets a fresh
 * adapter on the grid. The toggle then swaps the adapter's contents between those lists. The
 * owned-only flag is kept in the saved-state bundle, so the first load after recreation is already
 * filtered.
 */
package com.melnetor.inteliscope.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.ReticleActivity;
import com.melnetor.inteliscope.ReticlePack;
import com.melnetor.inteliscope.SettingsActivity;
import com.melnetor.inteliscope.util.BillingUtils;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;
import com.melnetor.inteliscope.widgets.CheckableFrameLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OpticsFragment extends SettingsFragment implements SettingsActivity.OnPurchaseHistoryLoadedListener {
    private static final String TAG = OpticsFragment.class.getSimpleName();

    /**
     * Bundle key under which mIsOwned is saved and restored.
     */
    private static final String IS_OWNED = "IsOwned";

    private GridView mGridView;
    /**
     * Every pack from the last load that returned rows; an empty or null cursor leaves both lists
     * as they were.
     */
    private ArrayList<ReticlePack> mAllPacks = new ArrayList<>();
    /**
     * Subset of mAllPacks that Utils.isPackOwned accepts, or all of them when the
     * KEY_ALL_PURCHASED preference is set.
     */
    private ArrayList<ReticlePack> mPurchasedPacks = new ArrayList<>();

    /**
     * When true the grid shows only mPurchasedPacks, unless BillingUtils.isPurchasedBuild is set,
     * in which case all packs are shown anyway.
     */
    boolean mIsOwned = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_optics, container, false);

        mGridView = (GridView) v.findViewById(R.id.optics_grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid item is the ReticlePack held by the adapter, so the id always matches
                // the tile that was tapped.
                ReticlePack pack = (ReticlePack) parent.getItemAtPosition(position);
                ReticleActivity.start(getActivity(), pack.getDbId());
            }
        });

        // The flag is restored here, before onResume starts the first load, so the first adapter
        // already uses the restored filter.
        if(savedInstanceState != null){
            mIsOwned = savedInstanceState.getBoolean(IS_OWNED, false);
        }

        ((SettingsActivity)getActivity()).setOnPurchaseHistoryLoadedListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load all optics
        (new LoadReticlePacksAsyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onToggleOptics(View v) {
        super.onToggleOptics(v);

        // super has already flipped the view's activation, so this reads the new state: an
        // inactive view becomes activated and mIsOwned becomes true.
        mIsOwned = v.isActivated();
        // Before the first load has set an adapter, the load applies the filter itself.
        if(mGridView != null && mGridView.getAdapter() != null) {
            ((ReticlePackArrayAdapter) mGridView.getAdapter()).clear();
            ((ReticlePackArrayAdapter) mGridView.getAdapter()).addAll(mIsOwned && !BillingUtils.isPurchasedBuild? mPurchasedPacks : mAllPacks);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the toggle so onCreateView can restore it after recreation.
        outState.putBoolean(IS_OWNED, mIsOwned);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void OnPurchaseHistoryLoaded() {
        // Ownership may have changed, so the lists are rebuilt and a new adapter is set.
        Log.d(TAG, "OnPurchaseHistoryLoaded");
        (new LoadReticlePacksAsyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class LoadReticlePacksAsyncTask extends AsyncTask<Void, Void, Cursor>
    {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Uses the application context, so the background read does not depend on the
            // fragment's activity.
            DataBaseAdapter dbAdapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            dbAdapter.open();
            Cursor c = dbAdapter.getReticlePackData();
            dbAdapter.close();
            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            // moveToFirst returns false for an empty cursor, which skips the rebuild entirely.
            if(cursor != null && cursor.moveToFirst()){
                mAllPacks.clear();
                mPurchasedPacks.clear();

                do {
                    ReticlePack pack = ReticlePack.fromCursor(cursor);
                    mAllPacks.add(pack);
                    // The KEY_ALL_PURCHASED preference puts every pack into the owned list,
                    // whatever each pack's own status.
                    if(Preferences.getValue(Preferences.KEY_ALL_PURCHASED) || Utils.isPackOwned(pack)) {
                        mPurchasedPacks.add(pack);
                    }
                } while (cursor.moveToNext());
            }

            if(cursor != null) {
                cursor.close();
            }

            // The adapter gets its own empty list and copies packs into it, so the clear and
            // addAll calls in onToggleOptics never empty mAllPacks or mPurchasedPacks.
            ReticlePackArrayAdapter adapter = new ReticlePackArrayAdapter(InteliscopeApplication.getInstance(), R.layout.item_optics, new ArrayList<ReticlePack>());
            // For example, mIsOwned true on a non-purchased build shows mPurchasedPacks; the same
            // flag on a purchased build shows mAllPacks.
            adapter.addAll(mIsOwned && !BillingUtils.isPurchasedBuild ? mPurchasedPacks : mAllPacks);
            mGridView.setAdapter(adapter);

            cancel(true);
        }
    }

    private class ReticlePackArrayAdapter extends ArrayAdapter<ReticlePack>{
        ArrayList<ReticlePack> array;

        public ReticlePackArrayAdapter(Context context, int resource, ArrayList<ReticlePack> objects) {
            super(context, resource, objects);
            // ArrayAdapter stores and mutates the list it was given, so array always holds the
            // same items as the adapter and getView can index it by position.
            array = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ReticlePackViewHolder holder;

            // A new row view is inflated only when no recycled view is offered; its holder is kept
            // in the tag and read back on reuse.
            if(convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_optics, null);

                holder = new ReticlePackViewHolder(convertView);
                convertView.setTag(holder);
            }
            else{
                holder = (ReticlePackViewHolder) convertView.getTag();
            }

            String url = "file:///android_asset/reticlePacks/" + array.get(position).getImageFileName();
            Picasso
                    .with(getActivity())
                    .load(url)
                    .into(holder.mImageView);

            return convertView;
        }
    }

    private class ReticlePackViewHolder {

        private ImageView mImageView;
        private CheckableFrameLayout mLayout;
        private ImageView mBounds;

        public ReticlePackViewHolder(View v) {
            mImageView = (ImageView) v.findViewById(R.id.pack_image);
            // Raised above its siblings in the item layout so the pack image is drawn on top.
            mImageView.bringToFront();

            mBounds = (ImageView) v.findViewById(R.id.image_bound_view);

        }
    }
}
