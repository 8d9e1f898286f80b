/*
 * Typed keys pair a stored name with a default value, and static getters and setters read and
 * write them in one private shared-preferences file reached through the application instance. Each
 * call fetches the preferences again and keeps no cached copy. Boolean and int values go through
 * setValue with apply, while the purchased-pack string is built by appending and saved with
 * commit. Because the key constructors are private, only the constants declared here can serve as
 * keys.
 */
package com.melnetor.inteliscope.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnetor.inteliscope.InteliscopeApplication;

public class Preferences {
    /**
     * setValue stores any int, so these strobe limits hold only where callers apply them.
     */
    public static final int MIN_STROBE_MS = 50;
    public static final int MAX_STROBE_MS = 500;
    public static final int DEFAULT_STROBE_MS = 275;
    public static final int DEFAULT_CALIBRATIONOFFSET = 0;

    private static final String PREFERENCES_NAME = "inteliscopePrefs_v2";

    /**
     * Captured once when the class loads, so the application instance must exist before any member
     * of Preferences is first used.
     */
    private static final InteliscopeApplication APP = InteliscopeApplication.getInstance();

    public static final BooleanKey KEY_FLIP_SCREEN = new BooleanKey("flip-screen", false );
    public static final BooleanKey KEY_TIMESTAMP = new BooleanKey("timestamp", true);
    public static final BooleanKey KEY_GPS = new BooleanKey("gps", true);
    public static final BooleanKey KEY_WEAPON = new BooleanKey("weapon", true);
    public static final BooleanKey KEY_STOPWATCH = new BooleanKey("stopwatch", true);
    public static final BooleanKey KEY_RETICLE_ROTATION = new BooleanKey("reticle-rotation", true);
    public static final IntKey KEY_CAMERA_ZOOM = new IntKey("camera-zoom", 1);
    public static final IntKey KEY_WEAPON_SELECTED = new IntKey("selected-weapon", 2);
    public static final IntKey KEY_CROSSHAIR_SELECTED = new IntKey("selected-crosshair", 12);
    public static final IntKey KEY_LUT_MODE = new IntKey("lut-mode", -1);
    public static final IntKey KEY_UNIT = new IntKey("units", 0);
    /**
     * addPurhcaseInfo appends to this value, so "STARTER" is always the start of the stored string
     * unless it is overwritten by other means.
     */
    public static final StringKey KEY_PURCHASED_PACKS = new StringKey("packs-purchased", "STARTER");
    public static final BooleanKey KEY_ALL_PURCHASED = new BooleanKey("all-purchased", false);
    public static final IntKey KEY_STROBE_RATE = new IntKey("strobe-rate", DEFAULT_STROBE_MS);
    public static IntKey KEY_SIGHT_IN_MOUNT_POINT = new IntKey("mount-point", 50);
    public static final IntKey CALIBRATIONOFFSET = new IntKey("calibrationOffset", DEFAULT_CALIBRATIONOFFSET);
    public static final BooleanKey KEY_SHOW_SPLASH = new BooleanKey("show-splash", true);

    private Preferences() {}

    private static SharedPreferences getSharedPreferences() {
        return APP.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
    }

    private static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * An absent entry returns the key's default, so a missing value and a stored default cannot be
     * told apart.
     */
    public static boolean getValue(BooleanKey key) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean( key.name, key.defaultValue );
    }

    public static int getValue(IntKey key) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(key.name, key.defaultValue);
    }

    public static void setValue(BooleanKey key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean( key.name, value );
        editor.apply();
    }

    public static void setValue(IntKey key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key.name, value);
        editor.apply();
    }

    /**
     * The new value is appended with no separator. For example, "STARTER" plus "PACK2" is stored
     * as "STARTERPACK2". commit writes synchronously, unlike the apply used by setValue.
     */
    public static void addPurhcaseInfo(String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(KEY_PURCHASED_PACKS.name, getPurchaseInfo() + value);
        editor.commit();
    }

    public static String getPurchaseInfo() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(KEY_PURCHASED_PACKS.name, KEY_PURCHASED_PACKS.defaultValue);
    }

    /**
     * Restores the default "STARTER" instead of removing the entry.
     */
    public static void resetPurcaseInfo() {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(KEY_PURCHASED_PACKS.name, KEY_PURCHASED_PACKS.defaultValue);
        editor.commit();
    }

    /**
     * Writes the default explicitly, so afterwards the key is present in the file and holds its
     * default value.
     */
    public static void reset(BooleanKey key) {
        setValue(key, key.defaultValue);
    }

    public static void reset(IntKey key) {
        setValue(key, key.defaultValue);
    }

    public static class BooleanKey extends Key<Boolean> {
        private BooleanKey(String name, Boolean defaultValue) {
            super( name, defaultValue );
        }
    }

    public static class IntKey extends Key<Integer> {
        private IntKey(String name, Integer defaultValue) {
            super( name, defaultValue );
        }
    }

    public static class StringKey extends Key<String> {

        private StringKey( String name, String defValue ) {
            super( name, defValue );
        }
    }

    /**
     * The fields are package-private and final, so the outer class reads name and defaultValue
     * directly and a key never changes after construction.
     */
    private static abstract class Key<T> {
        final String name;
        final T defaultValue;

        Key( String name, T defaultValue ) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }
}
