/*
 * Shows a purchase dialog with three rows: buy all packs, buy one pack, or restore purchases. A
 * tap on a row is passed to the caller's OnPurchaseActionListener. newInstance keeps both prices
 * in the fragment arguments, and onCreateDialog formats them into the offer texts each time the
 * dialog is built. The listener is held in a plain field, not in the arguments, so it must be set
 * through setOnPurchaseActionListener. While it is null, taps do nothing.
 */
package com.melnetor.inteliscope.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.inteliscope.R;

public class PurchaseDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys for the formatted price strings; the values are shown as given and not parsed.
     */
    private static final String ALL_PRICE = "all_price";
    private static final String PACK_PRICE = "pack_price";

    private LinearLayout mPurchaseAll;
    private LinearLayout mPurchaseOne;
    private LinearLayout mRestorePurchase;

    private OnPurchaseActionListener mListener;

    /**
     * Keeping the prices in the arguments lets them survive recreation of the fragment, unlike the
     * listener field.
     */
    public static PurchaseDialogFragment newInstance(String allPrice, String itemPrice) {

        PurchaseDialogFragment dialog = new PurchaseDialogFragment();
        Bundle params = new Bundle();

        params.putString(ALL_PRICE, allPrice);
        params.putString(PACK_PRICE, itemPrice);

        dialog.setArguments(params);
        return dialog;
    }

    public void setOnPurchaseActionListener(OnPurchaseActionListener listener){
        mListener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_purchase, null);

        mPurchaseAll = (LinearLayout) v.findViewById(R.id.purchase_all_layout);
        mPurchaseOne = (LinearLayout) v.findViewById(R.id.purchase_one_layout);
        mRestorePurchase = (LinearLayout) v.findViewById(R.id.restore_purchase_layout);

        TextView textSpecialOffer = (TextView) v.findViewById(R.id.text_special_offer);
        TextView textSpecialAgree = (TextView) v.findViewById(R.id.text_special_agree);
        TextView textSpecialDisagree = (TextView) v.findViewById(R.id.text_special_disagree);

        // Each string resource has a placeholder for a price: the offer and agree texts get the
        // all-packs price, the disagree text gets the single-pack price.
        textSpecialOffer.setText(String.format(getString(R.string.special_offer_text), getArguments().getString(ALL_PRICE)));
        textSpecialAgree.setText(String.format(getString(R.string.special_agree_text), getArguments().getString(ALL_PRICE)));
        textSpecialDisagree.setText(String.format(getString(R.string.special_disagree_text), getArguments().getString(PACK_PRICE)));

        // All three rows share onClick, which tells them apart by view id.
        mPurchaseAll.setOnClickListener(this);
        mPurchaseOne.setOnClickListener(this);
        mRestorePurchase.setOnClickListener(this);

        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Without a listener a tap is ignored, and the dialog is not dismissed here in any case.
        if(mListener != null){
            switch (v.getId()){
                case R.id.purchase_all_layout:
                    mListener.onPurchaseAllRequest();
                    break;

                case R.id.purchase_one_layout:
                    mListener.onPurchaseOneRequest();
                    break;

                case R.id.restore_purchase_layout:
                    mListener.onRestorePurchaseRequest();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Callbacks for the three dialog rows, one per row id handled in onClick.
     */
    public interface OnPurchaseActionListener{
         void onPurchaseAllRequest();
         void onPurchaseOneRequest();
         void onRestorePurchaseRequest();
    }
}
