/*
 * Shows one reticle pack and its crosshairs, and sells the pack or all packs through a billing
 * processor. onCreate reads the pack id extra and starts ReticlePackLoadAsyncTask. When that task
 * finishes, it sets mPack, ownership, fallback prices and the BillingProcessor, then starts
 * CrosshairLoadAsyncTask, which fills the list and restores the stored selection.
 * onBillingInitialized swaps in store prices and enables purchase requests. onProductPurchased
 * marks the pack owned, and the back button saves the checked crosshair only when the pack is
 * owned.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.melnetor.inteliscope.fragment.PurchaseDialogFragment;
import com.melnetor.inteliscope.util.BillingUtils;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;
import com.melnetor.inteliscope.widgets.AutoStateImageButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class ReticleActivity extends BaseActivity implements BillingProcessor.IBillingHandler
{
    /**
     * Intent extra key set by start; onCreate loads a pack only when this key is present.
     */
    private static final String    EXTRA_PACK_ID         = "PackId";
    private static final String    TAG_PURCHASE_DIALOG   = "PurchaseDialog";
    private static final String    TAG                   = ReticleActivity.class.getSimpleName();

    private ImageView              mPreview;
    private ListView               mListView;
    private TextView               mTitle;
    private TextView               mSubTitle;
    private AutoStateImageButton   mPurchaseButton;
    private TextView               mPrice;
    private String                 mItemPrice;
    private String                 mAllPrice;
    private ImageButton            mBackButton;
    private ImageButton            mCamPrevButton;
    private ReticlePack            mPack;

    private BillingProcessor       bp;
    /**
     * Bundle key under which mIsOwned survives activity recreation.
     */
    private static final String    IS_OWNED              = "IsOwned";

    /**
     * Starts true on purchased builds; on other builds ReticlePackLoadAsyncTask recomputes it once
     * the pack row arrives.
     */
    boolean mIsOwned = BillingUtils.isPurchasedBuild;
    /**
     * Set only in onBillingInitialized; purchase requests are ignored until then.
     */
    boolean mIsBillingInitialised = false;

    public static void start(Context context, int packId)
    {
        Intent intent = new Intent(context, ReticleActivity.class);
        intent.putExtra(EXTRA_PACK_ID, packId);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reticle);

        // findViews

        mBackButton = (ImageButton) findViewById(R.id.btn_back);
        mPurchaseButton = (AutoStateImageButton) findViewById(R.id.btn_buy);

        // Restores the saved flag, but on non-purchased builds the pack load below overwrites it
        // again.
        if(savedInstanceState != null && savedInstanceState.containsKey(IS_OWNED))
            mIsOwned = savedInstanceState.getBoolean(IS_OWNED);

        mPurchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps do nothing once the pack is owned or while a purchase dialog is already
                // showing, so dialogs never stack.
                if(mIsOwned || Utils.isDialogShown(ReticleActivity.this, TAG_PURCHASE_DIALOG) == true)
                    return;

                // Passes whatever prices are current: null before the pack loads, fallbacks after
                // it, store prices once billing is initialised.
                final PurchaseDialogFragment dialog = PurchaseDialogFragment.newInstance(mAllPrice, mItemPrice);

                dialog.setOnPurchaseActionListener(new PurchaseDialogFragment.OnPurchaseActionListener()
                {
                    @Override
                    public void onRestorePurchaseRequest()
                    {
                        new RestorePurchasesAsyncTask().executeOnExecutor(Executors.newSingleThreadExecutor());
                    }

                    @Override
                    public void onPurchaseOneRequest()
                    {
                        // The product id is found by reverse lookup of the pack key in
                        // ProductsMap, so both billing and mPack must be ready.
                        if(mIsBillingInitialised && mPack != null)
                            bp.purchase(Utils.getKeybyValue(BillingUtils.ProductsMap, mPack.getReticlePack()));
                    }

                    @Override
                    public void onPurchaseAllRequest()
                    {
                        if(mIsBillingInitialised)
                            bp.purchase("com.melnetor.inteliscope.all_packs");
                    }
                });

                dialog.show(getFragmentManager(), TAG_PURCHASE_DIALOG);
            }
        });

        mPrice = (TextView) findViewById(R.id.text_price);
        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.subtitle);
        mListView = (ListView) findViewById(R.id.reticle_list);
        mPreview = (ImageView) findViewById(R.id.reticle_preview);
        mCamPrevButton = (ImageButton) findViewById(R.id.btn_cam_preview);

        mCamPrevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View view = findViewById(R.id.reticle_preview_bcg);

                // Toggles the preview background between visible and gone on each tap.
                view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        mBackButton.setOnClickListener(new BackButtonListener());

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_PACK_ID))
        {
            new ReticlePackLoadAsyncTask(getIntent().getExtras().getInt(EXTRA_PACK_ID)).executeOnExecutor(Executors.newSingleThreadExecutor());
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping a row only changes the preview; the choice is persisted later by
                // BackButtonListener.
                loadImage(((Crosshair) parent.getItemAtPosition(position)).getImageName(), mPreview);
            }
        });

    }

    @Override
    public void onDestroy()
    {
        // bp exists only after the pack has loaded, so it can still be null here.
        if(bp != null)
            bp.release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing processor gets first claim on the result; only results it does not handle
        // reach super, and results with null data reach neither.
        if(data != null && !bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(IS_OWNED, mIsOwned);

        super.onSaveInstanceState(outState);
    }

    /**
     * Checks and scrolls to the crosshair whose database id matches the stored preference. For
     * example, stored id 12 and rows with ids 10 and 12 check index 1. With no match the first row
     * is checked without scrolling, and an empty list leaves nothing checked.
     */
    private void setSelection(ArrayList<Crosshair> array)
    {
        int selectedId = Preferences.getValue(Preferences.KEY_CROSSHAIR_SELECTED);

        for ( int i = 0; i < array.size(); i++)
        {            
            if (array.get(i).getDbId() == selectedId)
            {
                mListView.setItemChecked(i, true);
                mListView.setSelection(i);
                loadImage(array.get(i).getImageName(),mPreview);
                return;
            }
        }

        if(array.size() > 0)
        {
            mListView.setItemChecked(0, true);
            loadImage(array.get(0).getImageName(),mPreview);
        }
    }

    private void loadImage(String imageName, ImageView imgView)
    {
        String imageUri = "file:///android_asset/crosshairs/" + imageName;

        Picasso
        .with(this)
        .load(imageUri)
        .into(mPreview);
    }

    /**
     * Caches the row's ImageView in the view tag so recycled rows skip the lookup.
     */
    private class CrosshairViewHolder
    {
        private ImageView mImageView;

        public CrosshairViewHolder(View v)
        {
            mImageView = (ImageView) v.findViewById(R.id.reticle_image);
        }
    }

    private class CrosshairArrayAdapter extends ArrayAdapter<Crosshair>
    {
        /**
         * Kept so getView can read the crosshair at a position directly.
         */
        ArrayList<Crosshair> array;

        public CrosshairArrayAdapter(Context context, int resource, ArrayList<Crosshair> objects)
        {
            super(context, resource, objects);
            this.array = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CrosshairViewHolder holder;
            // Inflates and tags a row only when the ListView has no recycled view to offer.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(ReticleActivity.this).inflate(R.layout.item_reticle, null);
                holder = new CrosshairViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (CrosshairViewHolder) convertView.getTag();
            }

            // Every call reloads the image, so a recycled row never keeps the previous row's
            // picture.
            String imageUri = "file:///android_asset/crosshairs/" + array.get(position).getImageName();

            Picasso
            .with(ReticleActivity.this)
            .load(imageUri)
            .into(holder.mImageView);

            return convertView;
        }
    }

    private class BackButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The chosen crosshair is stored only for owned packs with a checked row; otherwise
            // leaving discards the choice.
            if(mIsOwned && mListView.getCheckedItemPosition() != ListView.INVALID_POSITION)
                Preferences.setValue(Preferences.KEY_CROSSHAIR_SELECTED, ((Crosshair) mListView.getItemAtPosition(mListView.getCheckedItemPosition())).getDbId());

            finish();
        }

    }

    private class ReticlePackLoadAsyncTask extends AsyncTask<Void, Void, ReticlePack>
    {
        int id;

        public ReticlePackLoadAsyncTask(int id)
        {
            this.id = id;
        }

        @Override
        protected ReticlePack doInBackground(Void... params)
        {
            // Runs on a worker thread and opens the database only around the single query.
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();
            ReticlePack c = adapter.getReticlePack(id);
            adapter.close();

            return c;
        }

        @Override
        protected void onPostExecute(ReticlePack result)
        {
            super.onPostExecute(result);

            // mPack must be set before the BillingProcessor is created below, because
            // onBillingInitialized reads it.
            mPack = result;

            mTitle.setText(result.getPackName());
            mSubTitle.setText(result.getPackDetails());

            // Purchased builds keep ownership; otherwise the pack is owned if all packs were
            // bought or this pack was.
            if(!BillingUtils.isPurchasedBuild)
                mIsOwned = Preferences.getValue(Preferences.KEY_ALL_PURCHASED) || Utils.isPackOwned(result);

            // Fallbacks until billing reports prices; a pack cost of 2.99 gives "$2.99".
            if(mAllPrice == null || mAllPrice.isEmpty())
                mAllPrice = "$19.99";
            if(mItemPrice == null || mItemPrice.isEmpty())
                mItemPrice = "$" + mPack.getPackCost();

            // The price label is blank for owned packs.
            mPrice.setText(mIsOwned ? "" : mItemPrice );

            bp = new BillingProcessor(ReticleActivity.this, "YOUR_LICENSE_KEY", ReticleActivity.this);

            mPurchaseButton.setImageResource(mIsOwned ? R.drawable.is_optics_btn_buy : R.drawable.is_optics_btn_buy_hot);
            
            // Crosshairs are queried by the pack key string, not by the pack's database id.
            new CrosshairLoadAsyncTask(result.getReticlePack()).executeOnExecutor(Executors.newSingleThreadExecutor());
        }

    }

    private class CrosshairLoadAsyncTask extends AsyncTask<Void, Void, Cursor>
    {
        String reticlePack;

        public CrosshairLoadAsyncTask(String reticlePack)
        {
            this.reticlePack = reticlePack;
        }

        @Override
        protected Cursor doInBackground(Void... params)
        {
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();
            // Queries crosshairs by pack key; the cursor is read and closed later, in
            // onPostExecute.
            Cursor c = adapter.getCrosshairs(reticlePack);
            adapter.close();

            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor)
        {
            super.onPostExecute(cursor);

            // Copies each cursor row into a Crosshair; a null or empty cursor yields an empty
            // list.
            ArrayList<Crosshair> array = new ArrayList<Crosshair>();
            if(cursor != null)
                if(cursor.moveToFirst())
                {
                    do
                    {
                        array.add(Crosshair.fromCursor(cursor));
                    }
                    while (cursor.moveToNext());
                }

            if(cursor != null)
                cursor.close();

            CrosshairArrayAdapter adapter =  new CrosshairArrayAdapter(ReticleActivity.this, R.layout.item_reticle, array);
            mListView.setAdapter(adapter);

            // Runs after the adapter is set, because checking a row needs the list to hold its
            // items.
            setSelection(array);
        }

    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // Billing errors are only printed; the screen state stays unchanged.
        if(error != null)
            error.printStackTrace();
    }

    @Override
    public void onBillingInitialized()
    {
        // Store prices replace the fallbacks, but an empty or missing answer falls back exactly as
        // in the pack load.
        mAllPrice = bp.getItemPrice("com.melnetor.inteliscope.all_packs");
        mItemPrice = bp.getItemPrice(Utils.getKeybyValue(BillingUtils.ProductsMap, mPack.getReticlePack()));

        if(mAllPrice == null || mAllPrice.isEmpty())
            mAllPrice = "$19.99";
        if(mItemPrice == null || mItemPrice.isEmpty())
            mItemPrice = "$" + mPack.getPackCost();

        mPrice.setText(mIsOwned ? "" : mItemPrice );
        // Raised last, so purchase requests only start once both prices are set.
        mIsBillingInitialised = true;
    }

    @Override
    public void onProductPurchased(String productId)
    {
        // The all-packs id sets a single flag; any other id is mapped back to its pack key and
        // recorded individually.
        if(productId.equals("com.melnetor.inteliscope.all_packs"))
            Preferences.setValue(Preferences.KEY_ALL_PURCHASED, true);
        else
            Preferences.addPurhcaseInfo(BillingUtils.ProductsMap.get(productId));

        mIsOwned = true;

        mPurchaseButton.setImageResource(mIsOwned ? R.drawable.is_optics_btn_buy : R.drawable.is_optics_btn_buy_hot);

        // Dropping the listener keeps the purchase dialog from opening again on this screen.
        mPurchaseButton.setOnClickListener(null);

        mPrice.setText(mIsOwned ? "" : mItemPrice );

    }

    @Override
    public void onPurchaseHistoryRestored()
    {
    }

    private class RestorePurchasesAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the UI thread; the boolean reports whether the owned list could be loaded.
            return bp.loadOwnedPurchasesFromGoogle();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if(result)
            {
                // Syncs preferences with every owned product, but leaves this screen's mIsOwned
                // and button unchanged.
                BillingUtils.updatePreferences((ArrayList<String>) bp.listOwnedProducts());
                Toast.makeText(ReticleActivity.this, getString(R.string.restore_purchase_success), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(ReticleActivity.this, getString(R.string.restore_purchase_error), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
