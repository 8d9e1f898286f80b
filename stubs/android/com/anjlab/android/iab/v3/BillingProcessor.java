// Stand-in for the in-app billing library's BillingProcessor. Not the real billing library and no
// store: it answers as a store where nothing has been paid for. Only a test can record a purchase,
// by writing the store's preferences itself; nothing here writes them.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Once made, reports onBillingInitialized and then onPurchaseHistoryRestored, each once, on the
 * main looper. Products owned at the store are those listed under KEY_OWNED in the PREFS_NAME
 * preferences: none, unless a test writes them there; so each Robolectric test starts with none.
 */
public class BillingProcessor
{
    public interface IBillingHandler
    {
        void onProductPurchased(String productId);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /**
     * The store's code for "billing unavailable", reported for every purchase of a product not
     * owned.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String PREFS_NAME = "com.anjlab.android.iab.v3.stand_in";
    private static final String KEY_OWNED = "owned_products";

    private final Context mContext;
    private final IBillingHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The license key would verify the store's signatures; the stand-in has none to verify.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler)
    {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mHandler.onBillingInitialized();
                mHandler.onPurchaseHistoryRestored();
            }
        });
    }

    /**
     * Ends on the main looper in onProductPurchased when the product is owned at the store, else
     * in onBillingError with {@link #BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE}.
     */
    public void purchase(final String productId)
    {
        final boolean owned = getOwned().contains(productId);
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (owned)
                {
                    mHandler.onProductPurchased(productId);
                } else
                {
                    mHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                }
            }
        });
    }

    /**
     * The store lists no prices, so this is null.
     */
    public String getItemPrice(String productId)
    {
        return null;
    }

    /**
     * @return true if the store reports owned products, false when nothing is restored
     */
    public boolean loadOwnedPurchasesFromGoogle()
    {
        return !getOwned().isEmpty();
    }

    /**
     * @return an ArrayList of the product ids owned at the store
     */
    public List<String> listOwnedProducts()
    {
        return new ArrayList<>(getOwned());
    }

    /**
     * No purchase goes through an activity here, so no result is the stand-in's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Drops callbacks not yet reported.
     */
    public void release()
    {
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private Set<String> getOwned()
    {
        return getStore(mContext).getStringSet(KEY_OWNED, new HashSet<String>());
    }

    private static SharedPreferences getStore(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
