package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of a loadout row (item_loadout). The loadout list's single choice mode checks it, and
 * LoadoutFragment listens to show the row's sight-in button only while it is checked.
 */
public class CheckableAmmoLayout extends CheckableFrameLayout {

    public CheckableAmmoLayout(Context context) {
        super(context);
    }

    public CheckableAmmoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableAmmoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
