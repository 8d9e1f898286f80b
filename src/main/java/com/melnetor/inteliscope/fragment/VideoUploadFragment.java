/*
 * Uploads a recorded video and shows progress text for it. onAttach runs startUpload once.
 * startUpload reads the video's width and height from the file, looks up its stored type in the
 * local database, and sends an UploadFileRequest through the file service with the saved login
 * token. The asynchronous callback reports back through onComplete or onFail. Both go through
 * setState, which writes to the state TextView on the UI thread and does nothing once the fragment
 * is detached.
 */
package com.melnetor.inteliscope.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.inteliscope.ContentFragment;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.SettingsActivity;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.BumperType;
import com.melnetor.inteliscope.network.remote.data.UploadFileRequest;
import com.melnetor.inteliscope.network.remote.data.UploadType;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.LoginHelper;
import com.melnetor.inteliscope.util.Utils;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Starts the upload as soon as it is attached and shows its state. The arguments must hold ARG_FILE,
 * ARG_DOWNLOAD and the TITLE, DESCRIPTION, TAG and CATEGORY keys.
 */
public class VideoUploadFragment extends SettingsFragment
{
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String TAG = "tag";
    public static final String CATEGORY = "category";
    /**
     * Argument key for the started flag written in onAttach.
     */
    private static final String STARTED = "started";
    private TextView mStateView;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View v = pInflater.inflate(R.layout.fragment_video_upload, pContainer, false);
        mStateView = (TextView) v.findViewById(R.id.state);
        onStartLoading();
        return v;
    }

    @Override
    public void onAttach(Activity pActivity)
    {
        super.onAttach(pActivity);
        // The upload begins here, before onCreateView, on the first attach only: the arguments,
        // which a recreated host hands on, remember that it started.
        // super.onAttach comes first so that getActivity() inside startUpload returns the host.
        if (!getArguments().getBoolean(STARTED)) {
            getArguments().putBoolean(STARTED, true);
            startUpload(pActivity);
        }
    }

    private void startUpload(Context pContext)
    {
        String file = getArguments().getString(ARG_FILE);
        boolean download = getArguments().getBoolean(ARG_DOWNLOAD);
        String title = getArguments().getString(TITLE);
        String description = getArguments().getString(DESCRIPTION);
        String tag = getArguments().getString(TAG);
        String category = getArguments().getString(CATEGORY);

        LoginHelper loginHelper = new LoginHelper(getActivity());
        // Width and height come back as strings, e.g. "1280" and "720", and are parsed in base 10
        // below; a missing value makes parseInt throw NumberFormatException.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // The database is opened only around the single type lookup for this path and closed
        // straight after.
        DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
        adapter.open();
        String bamperStr = adapter.getFileType(file);
        adapter.close();

        // The stored type is upper-cased to match a BumperType constant name, e.g. "abc" becomes
        // "ABC"; with no matching constant valueOf throws IllegalArgumentException. ARG_DOWNLOAD
        // true selects the EMAIL upload type and false selects YOUTUBE. The request also carries a
        // second file that Utils.generateMetaFile builds from the same video.
        UploadFileRequest request = new UploadFileRequest(
                BumperType.valueOf(bamperStr.toUpperCase()),
                download ? UploadType.EMAIL : UploadType.YOUTUBE,
                title,
                Integer.parseInt(width, 10),
                Integer.parseInt(height, 10),
                new File(file),
                Utils.generateMetaFile(pContext, new File(file)));
        request.setDescription(description);
        request.setTags(tag);
        request.setCategory(category);
        // Sends the last saved token and whether the login came from Facebook; the call returns at
        // once and the result arrives in the callback.
        NetworkProvider.getInstance().getFilePublicService()
                .uploadFile(request,
                        loginHelper.getLastToken(),
                        loginHelper.isFacebookLogin(),
                        new Callback<Void>()
                        {
                            @Override
                            public void success(final Void aVoid, final Response response)
                            {
                                onComplete();
                            }

                            @Override
                            public void failure(final RetrofitError error)
                            {
                                onFail();
                                // The error dialog needs a live activity, so it is skipped when
                                // the fragment has been detached; onFail's state text is likewise
                                // dropped then.
                                if (getActivity() != null)
                                {
                                    ContentFragment.safeShowErrorMessage(getActivity(), ContentFragment.getError(error), error);
                                }
                            }
                        });
    }

    /**
     * Called from onCreateView after mStateView is set, since setState writes to that view.
     */
    public void onStartLoading()
    {
        setState("Loading ...");
    }

    /**
     * Posting through runOnUiThread lets the callbacks change the text from whatever thread they
     * run on; with no activity the update is skipped.
     */
    private void setState(final String state)
    {
        final FragmentActivity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mStateView.setText(state);
                }
            });
        }
    }

    /**
     * VIDEO_UPLOAD_INFO is cleared on the host's UI thread; the host must be a SettingsActivity,
     * or the cast throws ClassCastException.
     */
    public void onComplete()
    {
        setState("Sharing is completed");
        final SettingsActivity activity = (SettingsActivity) getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.clearState(SettingsActivity.FragmentType.VIDEO_UPLOAD_INFO);
                }
            });
        }
    }

    /**
     * Only the text changes here; the failure callback shows the error message itself.
     */
    public void onFail()
    {
        setState("Sharing Failed");
    }
}
