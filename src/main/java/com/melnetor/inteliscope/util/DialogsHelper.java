package com.melnetor.inteliscope.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.melnetor.inteliscope.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's plain alert dialogs: errors, a single choice list, the missing thermal camera notice
 * and the offer to buy video download.
 */
public class DialogsHelper {

    private DialogsHelper() {
    }

    /**
     * The button closes the dialog and then runs onButton, which may be null.
     */
    public static void showError(Context context, String title, String message, String button, final Runnable onButton) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onButton != null) {
                            onButton.run();
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the throwable's message, or its class name when it has none.
     */
    public static void showError(Context context, Throwable throwable, Runnable onButton) {
        String message = throwable.getLocalizedMessage();
        if (message == null) {
            message = throwable.toString();
        }
        showError(context, context.getString(R.string.dialog_error_title), message,
                context.getString(android.R.string.ok), onButton);
    }

    /**
     * Lists the values in the map's order with the one under the key selected checked. A tap
     * closes the dialog and reports that value's key.
     */
    public static void showSelect(Context context, String title, Map<Integer, String> values, int selected,
                                  final OnSelect<Integer> onSelect) {
        final List<Integer> keys = new ArrayList<Integer>(values.keySet());
        String[] items = values.values().toArray(new String[values.size()]);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, keys.indexOf(selected), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSelect.onSelect(keys.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showNoThermalDeviceDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_no_thermal_title)
                .setMessage(R.string.dialog_no_thermal_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * "Buy" starts the purchase of the download product. The result reaches the billing
     * processor's handler (the activity), which records the purchase.
     */
    public static void showPurchaseDownloadDialog(Activity activity, final BillingProcessor billingProcessor) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_download_title)
                .setMessage(R.string.dialog_download_message)
                .setPositiveButton(R.string.dialog_download_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        billingProcessor.purchase(BillingUtils.Products.SKU_DOWNLOAD);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface OnSelect<T> {
        void onSelect(T value);
    }
}
