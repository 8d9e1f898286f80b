/*
 * Hosts the settings screens in one activity by swapping a fragment into a single container, one
 * fragment per FragmentType, under a tab row and a toolbar of action buttons. FragmentType gives
 * each screen its fragment, title, highlighted tab, toolbar features and whether its view state is
 * kept. loadFragment replaces the fragment, storing and reapplying saved state per type tag, and
 * then configActivity shows only the toolbar buttons the new type lists. Toolbar clicks either go
 * to the current fragment (save, optics toggle) or move to another screen, and back moves from
 * sub-screens to their parent tab. The activity is also the billing handler: the BillingProcessor
 * is created in onCreate and released in onDestroy, purchases are written to Preferences, and a
 * registered listener is notified after purchase history is restored.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.melnetor.inteliscope.fragment.ConfigFragment;
import com.melnetor.inteliscope.fragment.CreateUpdateLoadoutFragment;
import com.melnetor.inteliscope.fragment.LoadoutFragment;
import com.melnetor.inteliscope.fragment.OpticsFragment;
import com.melnetor.inteliscope.fragment.SettingsFragment;
import com.melnetor.inteliscope.fragment.VideoFragment;
import com.melnetor.inteliscope.fragment.VideoPlayerFragment;
import com.melnetor.inteliscope.fragment.VideoUploadFragment;
import com.melnetor.inteliscope.fragment.VideoUploadInfoFragment;
import com.melnetor.inteliscope.util.BillingUtils;
import com.melnetor.inteliscope.util.DialogsHelper;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    /**
     * Keys under which onSaveInstanceState stores the current screen type and its fragment's
     * arguments; restoreState and onCreate read them back on recreation.
     */
    private static final String STATE_FRAGMENT_TYPE = "state-fragment-type";
    private static final String STATE_FRAGMENT_ARGUMENTS = "state-fragment-arguments";
    private static final String TAG = SettingsActivity.class.getSimpleName();

    // VARS
    private FragmentType mFragmentType = FragmentType.OPTICS;
    /**
     * Fragment currently in the container. It is null only before the first loadFragment call, and
     * that null check forces a load even when the requested type equals mFragmentType.
     */
    private SettingsFragment mFragment;
    /**
     * Saved view states keyed by FragmentType tag (the enum name). savePreviousFragmentState fills
     * it, loadFragment reads it for types whose isSavePreviousState is true, and clearState drops
     * one entry. Its initial capacity is the number of types.
     */
    private Map<String, Fragment.SavedState> mFragmentSavedStates = new HashMap<String, Fragment.SavedState>(FragmentType.values().length);
    // RESOURCES
    private List<ImageButton> mTabs;

    // UI
    private ImageButton mBackImageButton;
    private ImageButton mNewImageButton;
    private ImageButton mSaveImageButton;
    private ImageButton mEditImageButton;
    private ImageButton mOpticsToggleButton;
    private View mDownloadImageButton;
    private View mShareImageButton;
    private View mFlipLayout;
    private ImageButton mFlipButton;
    private TextView mVersion;
    private TextView mTitle;

    /**
     * Container of the tab buttons; animateTabs slides it in on a fresh launch.
     */
    private View mTabsLayout;
    private ImageButton mOpticsTab;
    private ImageButton mLoadoutTab;
    private ImageButton mVideoTab;
    private ImageButton mSettingsTab;
    /**
     * Notified from onPurchaseHistoryRestored; set through setOnPurchaseHistoryLoadedListener and
     * may stay null.
     */
    private OnPurchaseHistoryLoadedListener mListener;
    /**
     * Created in onCreate with this activity as handler, released in onDestroy, and passed to the
     * purchase dialog when download is not owned.
     */
    private BillingProcessor bp;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Restores only the screen type; the fragment arguments are read separately in onCreate. With
     * a null bundle the OPTICS default stays.
     */
    private void restoreState(Bundle pSavedInstance) {
        if (pSavedInstance != null) {
            mFragmentType = (FragmentType) pSavedInstance.get(STATE_FRAGMENT_TYPE);
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // True only on a fresh launch, not on recreation after a configuration change, so the tab
        // slide-in does not replay on rotation.
        final boolean firstTimeLoading = savedInstanceState == null;

        restoreState(savedInstanceState);

        String base64Key = "YOUR_LICENSE_KEY";
        // Passing this as the handler routes billing callbacks to onBillingError,
        // onBillingInitialized, onProductPurchased and onPurchaseHistoryRestored below.
        bp = new BillingProcessor(this, base64Key, this);

        // Load tab layout.
        mBackImageButton = (ImageButton) findViewById(R.id.btn_back);
        mTitle = (TextView) findViewById(R.id.title);
        mNewImageButton = (ImageButton) findViewById(R.id.btn_new);
        mEditImageButton = (ImageButton) findViewById(R.id.btn_edit);
        mSaveImageButton = (ImageButton) findViewById(R.id.btn_save);
        mOpticsToggleButton = (ImageButton) findViewById(R.id.btn_optics_switcher);
        mDownloadImageButton = findViewById(R.id.btn_download);
        mShareImageButton = findViewById(R.id.btn_share);
        mFlipLayout = findViewById(R.id.flip);
        mFlipButton = (ImageButton) findViewById(R.id.btn_flip);

        mVersion = (TextView) findViewById(R.id.version);
        mTabsLayout = findViewById(R.id.tabs);
        mOpticsTab = (ImageButton) findViewById(R.id.tab_optics);
        mLoadoutTab = (ImageButton) findViewById(R.id.tab_loadout);
        mVideoTab = (ImageButton) findViewById(R.id.tab_video);
        mSettingsTab = (ImageButton) findViewById(R.id.tab_config);

        // Order of the tabs that updateTabs walks to set the activated state.
        mTabs = Arrays.asList(mOpticsTab, mLoadoutTab, mVideoTab, mSettingsTab);

        mBackImageButton.setOnClickListener(new BackButtonListener());
        mNewImageButton.setOnClickListener(new NewButtonListener());
        mEditImageButton.setOnClickListener(new EditButtonListener());
        mSaveImageButton.setOnClickListener(new SaveButtonListener());
        mOpticsToggleButton.setOnClickListener(new ToggleOpticsButtonListener());
        // Share and download use one listener class; the flag picks the mode, and download mode is
        // gated by a purchase check.
        mShareImageButton.setOnClickListener(new ShareButtonListener(false));
        mDownloadImageButton.setOnClickListener(new ShareButtonListener(true));
        // The flip button starts in the state stored in preferences, so it matches the current
        // orientation setting.
        mFlipButton.setActivated(Preferences.getValue(Preferences.KEY_FLIP_SCREEN));
        mFlipButton.setOnClickListener(new FlipButtonListener());
        mVersion.setText(Utils.getVersion(InteliscopeApplication.getInstance()));

        // Configure listeners.
        mOpticsTab.setOnClickListener(new TabListener(FragmentType.OPTICS));
        mLoadoutTab.setOnClickListener(new TabListener(FragmentType.LOADOUT));
        mVideoTab.setOnClickListener(new TabListener(FragmentType.VIDEO));
        mSettingsTab.setOnClickListener(new TabListener(FragmentType.CONFIG));

        // Restored arguments let a recreated screen get the same inputs it had before, for example
        // the bundle built for VIDEO_UPLOAD_INFO.
        Bundle arguments = null;
        if (savedInstanceState != null) {
            arguments = savedInstanceState.getBundle(STATE_FRAGMENT_ARGUMENTS);
        }

        // mFragment is null in a new activity instance, so this always loads a fragment even
        // though mFragmentType already equals the restored type.
        loadFragment(mFragmentType, arguments);

        // Highlights by the type's tab id, so a sub-screen such as EDIT_LOADOUT marks its parent
        // loadout tab.
        updateTabs(mFragmentType.getTabId());

        if (firstTimeLoading) {
            animateTabs();
        }
    }

    @Override
    public void onDestroy() {
        // The billing processor is released before the views lose their listeners.
        if (bp != null) {
            bp.release();
        }
        // Remove listeners.
        mOpticsTab.setOnClickListener(null);
        mLoadoutTab.setOnClickListener(null);
        mVideoTab.setOnClickListener(null);
        mSettingsTab.setOnClickListener(null);

        mBackImageButton.setOnClickListener(null);
        mNewImageButton.setOnClickListener(null);
        mEditImageButton.setOnClickListener(null);
        mSaveImageButton.setOnClickListener(null);
        mOpticsToggleButton.setOnClickListener(null);
        mShareImageButton.setOnClickListener(null);
        mDownloadImageButton.setOnClickListener(null);
        mFlipButton.setOnClickListener(null);

        // Request garbage collection.
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setOnPurchaseHistoryLoadedListener(OnPurchaseHistoryLoadedListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first chance at the result; only results it does not
        // handle reach the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_FRAGMENT_TYPE, mFragmentType);
        // The current fragment's arguments are saved with the type; if they are null, the restored
        // screen loads without arguments.
        outState.putBundle(STATE_FRAGMENT_ARGUMENTS, mFragment.getArguments());
    }

    private class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View pView) {
            onBack();
        }
    }

    /**
     * Sub-screens return to their parent tab and top-level tabs close the activity. For example
     * VIDEO_PLAYER goes to VIDEO, EDIT_LOADOUT goes to LOADOUT, and OPTICS calls finish.
     */
    public void onBack() {
        if (mFragmentType.equals(FragmentType.VIDEO_UPLOAD)) {
            loadFragment(FragmentType.VIDEO);
        } else if (mFragmentType.equals(FragmentType.VIDEO_UPLOAD_INFO)) {
            loadFragment(FragmentType.VIDEO);
        } else if (mFragmentType.equals(FragmentType.VIDEO_PLAYER)) {
            loadFragment(FragmentType.VIDEO);
        } else if (mFragmentType.equals(FragmentType.EDIT_LOADOUT)) {
            loadFragment(FragmentType.LOADOUT);
        } else {
            finish();
        }
    }

    private class NewButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View pV) {
            // No id is passed, so EDIT_LOADOUT is built by getFragment() without a parameter,
            // creating a new loadout screen.
            loadFragment(FragmentType.EDIT_LOADOUT);
        }
    }

    private class EditButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View pV) {
            // Edit acts only on the loadout list; the selected id goes through the int overload to
            // CreateUpdateLoadoutFragment.newInstance(id).
            if (mFragmentType.equals(FragmentType.LOADOUT)) {
                loadFragment(FragmentType.EDIT_LOADOUT, ((LoadoutFragment) mFragment).getLoadoutSelectedId());
            }
        }
    }

    private class SaveButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View pV) {
            if (mFragment != null) {
                mFragment.onSave();
            }
        }
    }

    private class ToggleOpticsButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View pView) {
            if (mFragment != null) {
                mFragment.onToggleOptics(pView);
            }
        }
    }

    private class ShareButtonListener implements View.OnClickListener {

        private boolean mDownload;

        ShareButtonListener(boolean pDownload) {
            this.mDownload = pDownload;
        }

        @Override
        public void onClick(final View pView) {
            // Download needs the download pack to be owned; if it is not, the purchase dialog
            // opens and no navigation happens.
            if(mDownload && !Utils.isPackOwned("com.melnetor.inteliscope.download")){
                DialogsHelper.showPurchaseDownloadDialog(SettingsActivity.this, bp);
                return;
            }
            // From the player, both buttons open VIDEO_UPLOAD_INFO with the file and the download
            // flag. From that screen they open VIDEO_UPLOAD only when canUpload is true. On any
            // other screen the click does nothing.
            if (mFragmentType.equals(FragmentType.VIDEO_PLAYER)) {
                loadFragment(FragmentType.VIDEO_UPLOAD_INFO, SettingsFragment.createBundleFile(((VideoPlayerFragment) mFragment).getFile(), mDownload));
            } else if (mFragmentType.equals(FragmentType.VIDEO_UPLOAD_INFO)) {
                VideoUploadInfoFragment frag = ((VideoUploadInfoFragment) mFragment);
                if (frag.canUpload()) {
                    loadFragment(FragmentType.VIDEO_UPLOAD, frag.createUploadBundle(mDownload));
                }
            }
        }
    }

    private class FlipButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View pView) {
            // When isAutoRotateOption returns false, a toast is shown and the preference is left
            // alone. Otherwise the stored value is inverted, the button state is set to match, and
            // updateScreenOrientation is called after the new value is stored.
            if (!isAutoRotateOption()) {
                Toast.makeText(pView.getContext(), "You must enable auto-rotation option", Toast.LENGTH_SHORT).show();
            } else {
                final boolean value = !Preferences.getValue(Preferences.KEY_FLIP_SCREEN);
                mFlipButton.setActivated(value);
                Preferences.setValue(Preferences.KEY_FLIP_SCREEN, value);
                updateScreenOrientation();
            }
        }

    }

    /**
     * The field below is this tab's target type and shadows the activity's current-type field of
     * the same name.
     */
    private class TabListener implements View.OnClickListener {

        private final FragmentType mFragmentType;

        public TabListener(final FragmentType pFragmentType) {
            this.mFragmentType = pFragmentType;
        }

        @Override
        public void onClick(View pView) {
            // loadFragment does nothing if that type is already shown, but the clicked tab is
            // still marked active.
            loadFragment(mFragmentType);
            updateTabs(pView.getId());
        }
    }

    /**
     * Activates only the tab whose view id matches; an id that matches no tab leaves all tabs
     * inactive.
     */
    private void updateTabs(int pId) {
        for (ImageButton tab : mTabs) {
            tab.setActivated(tab.getId() == pId);
        }
    }

    /**
     * Each screen the activity can show. The constructor takes the toolbar title resource and the
     * tab to highlight, and constants override the fragment factories, toolbar features and state
     * saving.
     */
    public enum FragmentType {
        OPTICS(R.string.settings_optics, R.id.tab_optics) {
            @Override
            SettingsFragment getFragment() {
                return new OpticsFragment();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.TOGGLE_OPTICS);
            }

            // Returns null. EDIT_LOADOUT is the only constant that builds a fragment from an int
            // parameter.
            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }

            // False here means switching to OPTICS neither captures the outgoing fragment's state
            // nor reapplies any stored state.
            @Override
            boolean isSavePreviousState() {
                return false;
            }
        },
        LOADOUT(R.string.settings_loadout, R.id.tab_loadout) {
            @Override
            SettingsFragment getFragment() {
                return new LoadoutFragment();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.NEW, PanelFeature.EDIT);
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }
        },
        /**
         * VIDEO keeps the defaults: no toolbar features and state saving enabled.
         */
        VIDEO(R.string.settings_video, R.id.tab_video) {
            @Override
            SettingsFragment getFragment() {
                return new VideoFragment();
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }
        },
        CONFIG(R.string.settings_config, R.id.tab_config) {
            @Override
            SettingsFragment getFragment() {
                return new ConfigFragment();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.FLIP_SCREEN, PanelFeature.VERSION);
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }
        },
        /**
         * Shares the loadout tab id, so the loadout tab stays highlighted while editing; only the
         * save button is shown.
         */
        EDIT_LOADOUT(R.string.confugure_options, R.id.tab_loadout) {
            @Override
            SettingsFragment getFragment() {
                return CreateUpdateLoadoutFragment.newInstance();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.SAVE);
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return CreateUpdateLoadoutFragment.newInstance(pParam);
            }

            @Override
            boolean isSavePreviousState() {
                return false;
            }
        },
        /**
         * The player and the upload screens all use the video tab, so it stays highlighted
         * throughout the video flow.
         */
        VIDEO_PLAYER(R.string.settings_video, R.id.tab_video) {
            @Override
            SettingsFragment getFragment() {
                return new VideoPlayerFragment();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.SHARE, PanelFeature.DOWNLOAD);
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }

            @Override
            boolean isSavePreviousState() {
                return false;
            }
        },
        VIDEO_UPLOAD_INFO(R.string.settings_video, R.id.tab_video) {
            @Override
            SettingsFragment getFragment() {
                return new VideoUploadInfoFragment();
            }

            @Override
            List<PanelFeature> getPanelFeatures() {
                return Arrays.asList(PanelFeature.SHARE, PanelFeature.DOWNLOAD);
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }
        },
        /**
         * Upload shows no toolbar buttons, so share and download are hidden while it runs.
         */
        VIDEO_UPLOAD(R.string.settings_video, R.id.tab_video) {
            @Override
            SettingsFragment getFragment() {
                return new VideoUploadFragment();
            }

            @Override
            SettingsFragment getFragment(int pParam) {
                return null;
            }
        };

        /**
         * mTitleId is shown in the toolbar by configActivity; mTabId is used by onCreate to choose
         * the highlighted tab.
         */
        private final int mTitleId;
        private final int mTabId;

        FragmentType(int pTitleId, int pTabId) {
            this.mTitleId = pTitleId;
            this.mTabId = pTabId;
        }

        /**
         * The enum name serves as both the fragment-manager tag and the key in
         * mFragmentSavedStates, giving each type one saved-state entry.
         */
        String getTag() {
            return this.name();
        }

        List<PanelFeature> getPanelFeatures() {
            return Collections.emptyList();
        }

        abstract SettingsFragment getFragment();
        abstract SettingsFragment getFragment(int pParam);

        int getTitleId() {
            return mTitleId;
        }

        int getTabId(){
            return mTabId;
        }
        /**
         * Default true. OPTICS, EDIT_LOADOUT and VIDEO_PLAYER override it to false; the other five
         * types keep true.
         */
        boolean isSavePreviousState() {
            return true;
        }
    }

    private void loadFragment(FragmentType pFragmentType) {
        loadFragment(pFragmentType, (Bundle) null);
    }

    /**
     * Does nothing when a fragment of the same type is already shown. The flag that decides saving
     * is the incoming type's, so moving from VIDEO to VIDEO_PLAYER does not capture VIDEO's state,
     * while moving from OPTICS to LOADOUT does capture OPTICS' state.
     */
    private void loadFragment(FragmentType pFragmentType, Bundle pBundle) {
        if ((mFragment == null) || (mFragmentType != pFragmentType)) {
            mFragmentType = pFragmentType;
            String tag = pFragmentType.getTag();
            final FragmentManager fragmentManager = getSupportFragmentManager();
            // Runs queued transactions first so the outgoing fragment is actually in the manager
            // before its state is looked up and captured.
            fragmentManager.executePendingTransactions();

            if (pFragmentType.isSavePreviousState()) {
                savePreviousFragmentState(fragmentManager);
            }

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFragment = pFragmentType.getFragment();

            // Arguments are set before the transaction attaches the fragment, so the fragment can
            // read them when it is created.
            if (pBundle != null) {
                mFragment.setArguments(pBundle);
            }

            // Reapplies any state stored earlier under this tag, so returning to a tab restores
            // its earlier view state; with no entry, the fragment starts fresh.
            if (pFragmentType.isSavePreviousState()) {
                Fragment.SavedState pSavedState = mFragmentSavedStates.get(tag);
                if (pSavedState != null) {
                    mFragment.setInitialSavedState(pSavedState);
                }
            }
            // replace removes the outgoing fragment from the container; the tag lets
            // savePreviousFragmentState find this fragment on the next switch.
            fragmentTransaction.replace(R.id.fragment_container, mFragment, tag);
            fragmentTransaction.commit();

            // The toolbar and title are updated only when a switch actually happens.
            configActivity(pFragmentType);
        }
    }

    /**
     * Same steps as the Bundle overload, but the fragment comes from getFragment(int) and no
     * arguments are set.
     */
    private void loadFragment(FragmentType pFragmentType, int pParam) {
        if ((mFragment == null) || (mFragmentType != pFragmentType)) {
            mFragmentType = pFragmentType;
            String tag = pFragmentType.getTag();
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.executePendingTransactions();

            if (pFragmentType.isSavePreviousState()) {
                savePreviousFragmentState(fragmentManager);
            }

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFragment = pFragmentType.getFragment(pParam);

            if (pFragmentType.isSavePreviousState()) {
                mFragment.setInitialSavedState(mFragmentSavedStates.get(tag));
            }
            fragmentTransaction.replace(R.id.fragment_container, mFragment, tag);
            fragmentTransaction.commit();

            configActivity(pFragmentType);
        }
    }

    /**
     * Every PanelFeature is visited, so features missing from the type's list are hidden. For
     * example, LOADOUT shows NEW and EDIT and hides the other six.
     */
    private void configActivity(FragmentType pFragmentType) {
        final List<PanelFeature> panelFeatures = pFragmentType.getPanelFeatures();
        for (PanelFeature panelFeature : PanelFeature.values()) {
            panelFeature.config(this, panelFeatures.contains(panelFeature));
        }
        mTitle.setText(pFragmentType.getTitleId());
    }

    /**
     * Captures state only while the current fragment is still registered under its tag. The new
     * state overwrites any older entry for that tag.
     */
    private void savePreviousFragmentState(FragmentManager pFragmentManager) {
        if (mFragment != null) {
            final String tag = mFragment.getTag();
            if (pFragmentManager.findFragmentByTag(tag) != null) {
                pFragmentManager.executePendingTransactions();
                mFragmentSavedStates.put(mFragment.getTag(), pFragmentManager.saveFragmentInstanceState(mFragment));
            }
        }
    }

    /**
     * Removing the entry makes the next load of that type start without restored view state.
     */
    public void clearState(FragmentType pFragmentType) {
        mFragmentSavedStates.remove(pFragmentType.getTag());
    }

    /**
     * The current fragment handles back first; only when it returns false does the activity's
     * screen-to-parent navigation run.
     */
    @Override
    public void onBackPressed() {
        if (mFragment == null) {
            super.onBackPressed();
        } else if (!mFragment.onBackPressed()) {
            onBack();
        }
    }

    /**
     * Gives fragments access to screen switching through the two loadFragment overloads, without
     * exposing the rest of the activity.
     */
    public class Controller {
        public void loadFragment(FragmentType pFragmentType) {
            SettingsActivity.this.loadFragment(pFragmentType);
        }

        public void loadFragment(FragmentType pFragmentType, Bundle pBundle) {
            SettingsActivity.this.loadFragment(pFragmentType, pBundle);
        }
    }

    /**
     * Each SettingsFragment gets a new Controller when it attaches, including fragments the
     * framework recreates.
     */
    @Override
    public void onAttachFragment(Fragment pFragment) {
        super.onAttachFragment(pFragment);
        if (pFragment instanceof SettingsFragment) {
            ((SettingsFragment) pFragment).setActivityController(new Controller());
        }
    }

    /**
     * Each constant controls the visibility of one toolbar view; configActivity calls all of them
     * on each switch.
     */
    private enum PanelFeature {
        NEW {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mNewImageButton.setVisibility(getVisibility(pVisible));
            }
        },
        SAVE {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mSaveImageButton.setVisibility(getVisibility(pVisible));
            }
        },
        EDIT {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mEditImageButton.setVisibility(getVisibility(pVisible));
            }
        },
        FLIP_SCREEN {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mFlipLayout.setVisibility(getVisibility(pVisible));
            }
        },
        VERSION {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mVersion.setVisibility(getVisibility(pVisible));
            }
        },
        DOWNLOAD {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mDownloadImageButton.setVisibility(getVisibility(pVisible));
            }
        },
        SHARE {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mShareImageButton.setVisibility(getVisibility(pVisible));
            }
        },
        TOGGLE_OPTICS {
            @Override
            public void config(final SettingsActivity pSettingsActivity, boolean pVisible) {
                pSettingsActivity.mOpticsToggleButton.setVisibility(getVisibility(pVisible));
            }
        };

        /**
         * GONE rather than INVISIBLE, so hidden buttons take no space in the toolbar.
         */
        private static int getVisibility(boolean pVisible) {
            return pVisible ? View.VISIBLE : View.GONE;
        }

        public abstract void config(SettingsActivity pSettingsActivity, boolean pVisible);
    }

    /**
     * Posted so it runs after layout, when the width is known. The bar starts shifted left by its
     * full width (a 360 px bar starts at -360) and slides to 0 over 700 ms after a 100 ms delay.
     */
    private void animateTabs() {
        mTabsLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabsLayout.setTranslationX(-mTabsLayout.getWidth());
                mTabsLayout.animate()
                        .translationX(0)
                        .setDuration(700)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setStartDelay(100)
                        .start();
            }
        });
    }

    /**
     * Lets a fragment be told when purchase history has been loaded into preferences.
     */
    public interface OnPurchaseHistoryLoadedListener {
        void OnPurchaseHistoryLoaded();
    }

    /**
     * Billing errors are only logged; nothing is shown to the user.
     */
    @Override
    public void onBillingError(int i, Throwable throwable) {
        if (throwable != null)
            throwable.printStackTrace();
        Log.d(TAG, "OnBillingError");
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "OnBillingInitialized");
    }

    /**
     * The all-packs product sets a single flag in preferences; any other product id is mapped
     * through BillingUtils.ProductsMap and stored as purchase info.
     */
    @Override
    public void onProductPurchased(String productId) {
        if (productId.equals("com.melnetor.inteliscope.all_packs"))
            Preferences.setValue(Preferences.KEY_ALL_PURCHASED, true);
        else {
            Preferences.addPurhcaseInfo(BillingUtils.ProductsMap.get(productId));
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "OnPurchaseHistoryRestored");

        // Skipped when BillingUtils.isPurchasedBuild is true. Otherwise the owned products are
        // written to preferences before the listener is told, so it reads the updated state.
        if (!BillingUtils.isPurchasedBuild) {
            ArrayList<String> purchaseList = (ArrayList<String>) bp.listOwnedProducts();
            BillingUtils.updatePreferences(purchaseList);
            if (mListener != null)
                mListener.OnPurchaseHistoryLoaded();
        }
    }
}
