/*
 * Maps in-app purchase SKUs to short pack codes and turns a list of restored SKUs into stored
 * preference values. updatePreferences looks up each SKU in ProductsMap and joins the codes into
 * one string. It then resets the stored purchase info, adds the joined string, and records on its
 * own whether the all-packs SKU was in the list.
 */
package com.melnetor.inteliscope.util;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingUtils {

	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Product ID strings that the restored purchase list is matched against.
	 */
	public static interface Products {
		String SKU_RP201401_1 = "com.melnetor.inteliscope.rp201401_1";
		String SKU_RP201401_2 = "com.melnetor.inteliscope.rp201401_2";
		String SKU_RP201401_3 = "com.melnetor.inteliscope.rp201401_3";
		String SKU_RP201401_4 = "com.melnetor.inteliscope.rp201401_4";
		String SKU_RP201401_5 = "com.melnetor.inteliscope.rp201401_5";
		String SKU_RP201401_6 = "com.melnetor.inteliscope.rp201401_6";
		String SKU_RP201401_7 = "com.melnetor.inteliscope.rp201401_7";
		String SKU_RP201401_8 = "com.melnetor.inteliscope.rp201401_8";
		String SKU_RP201401_9 = "com.melnetor.inteliscope.rp201401_9";
		String SKU_RP201401_10 = "com.melnetor.inteliscope.rp201401_10";
		String SKU_RP201402_1 = "com.melnetor.inteliscope.rp201402_1";
		String SKU_RP201402_2 = "com.melnetor.inteliscope.rp201402_2";
		String SKU_RP201402_3 = "com.melnetor.inteliscope.rp201402_3";
		String SKU_RP201402_4 = "com.melnetor.inteliscope.rp201402_4";
		String SKU_RP201402_5 = "com.melnetor.inteliscope.rp201402_5";
		String SKU_RP201402_6 = "com.melnetor.inteliscope.rp201402_6";
		String SKU_RP201402_7 = "com.melnetor.inteliscope.rp201402_7";
		String SKU_RP201402_8 = "com.melnetor.inteliscope.rp201402_8";
		String SKU_RP201402_9 = "com.melnetor.inteliscope.rp201402_9";
		String SKU_ALL_PACKS = "com.melnetor.inteliscope.all_packs";
		String SKU_DOWNLOAD = "com.melnetor.inteliscope.download";
		String SKU_RP201402_10 = "com.melnetor.inteliscope.rp201402_10";

	}
	
	/**
	 * Public mutable flag that is false until some caller sets it.
	 */
	public static boolean isPurchasedBuild = false;
	
	/**
	 * Filled by an instance initializer in an anonymous HashMap subclass. Every pack SKU maps to
	 * its code and SKU_DOWNLOAD maps to itself, while SKU_ALL_PACKS has no entry and is tracked
	 * through KEY_ALL_PURCHASED instead.
	 */
	static public HashMap<String, String> ProductsMap = new HashMap<String, String>() {
		{
		     put(Products.SKU_RP201401_1, "RP201401_1");
		     put(Products.SKU_RP201401_2, "RP201401_2");
		     put(Products.SKU_RP201401_3, "RP201401_3");
		     put(Products.SKU_RP201401_4, "RP201401_4");
		     put(Products.SKU_RP201401_5, "RP201401_5");
		     put(Products.SKU_RP201401_6, "RP201401_6");
		     put(Products.SKU_RP201401_7, "RP201401_7");
		     put(Products.SKU_RP201401_8, "RP201401_8");
		     put(Products.SKU_RP201401_9, "RP201401_9");
		     put(Products.SKU_RP201401_10, "RP201401_10");
		     put(Products.SKU_RP201402_1, "RP201402_1");
		     put(Products.SKU_RP201402_2, "RP201402_2");
		     put(Products.SKU_RP201402_3, "RP201402_3");
		     put(Products.SKU_RP201402_4, "RP201402_4");
		     put(Products.SKU_RP201402_5, "RP201402_5");
		     put(Products.SKU_RP201402_6, "RP201402_6");
		     put(Products.SKU_RP201402_7, "RP201402_7");
		     put(Products.SKU_RP201402_8, "RP201402_8");
		     put(Products.SKU_RP201402_9, "RP201402_9");
		     put(Products.SKU_RP201402_10, "RP201402_10");
		     put(Products.SKU_DOWNLOAD, Products.SKU_DOWNLOAD);
		}
	};
	
	public static void updatePreferences(ArrayList<String> restoredPurchases){
		// Codes are joined with no separator, so the SKUs ending rp201401_1 and rp201402_3 give
		// "RP201401_1RP201402_3", and an empty list gives an empty string.
		String purchases = "";
		for (String f : restoredPurchases) {
			purchases += ProductsMap.get(f);
		}
		
		// The reset runs before the joined string is added.
		Preferences.resetPurcaseInfo();
		Preferences.addPurhcaseInfo(purchases);
		
		// This flag comes from the raw SKU list rather than the joined codes, because ProductsMap
		// has no entry for SKU_ALL_PACKS.
		Preferences.setValue(Preferences.KEY_ALL_PURCHASED, restoredPurchases.contains(Products.SKU_ALL_PACKS));

	}
}
