/*
 * Base class for the fragments hosted by SettingsActivity. Its onNew, onSave and onEdit hooks do
 * nothing, onBackPressed does not consume the press, and the optics toggle flips the view's
 * activated state. It also holds the activity controller and builds argument bundles that carry a
 * file path and a download-only flag.
 */
package com.melnetor.inteliscope.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melnetor.inteliscope.SettingsActivity;

import java.io.File;

public abstract class SettingsFragment extends Fragment {

    static public final String ARG_FILE = "file";
    static public final String ARG_DOWNLOAD = "download";

    private SettingsActivity.Controller mActivityController;

    public void setActivityController(SettingsActivity.Controller c) { mActivityController = c; }
    public SettingsActivity.Controller getActivityController() { return mActivityController; }

    public void onNew(){}
    public void onSave(){}
    public void onEdit(){}
    /**
     * Subclasses that call super first see the already-flipped state on the view.
     */
    public void onToggleOptics(View v){
        v.setActivated(!v.isActivated());
    }
    /**
     * Returning false means the fragment did not handle the press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Stores the file's absolute path, so both overloads produce the same bundle keys.
     */
    static public Bundle createBundleFile(File file, boolean downloadOnly) {
        return createBundleFile(file.getAbsolutePath(), downloadOnly);
    }

    static public Bundle createBundleFile(String file, boolean downloadOnly) {
        Bundle b = new Bundle();
        b.putString(SettingsFragment.ARG_FILE, file);
        b.putBoolean(SettingsFragment.ARG_DOWNLOAD, downloadOnly);
        return b;
    }
}
