/*
 * Collects the title, description, tags and category for a video upload and turns them into the
 * arguments VideoUploadFragment reads. When ARG_DOWNLOAD is true the tag, description and category
 * rows are hidden, and canUpload requires only a title; otherwise it also requires a category. The
 * category is picked from the categories string array in a selection dialog. createUploadBundle
 * stores its displayed name, not its index.
 */
package com.melnetor.inteliscope.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.DialogsHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoUploadInfoFragment extends SettingsFragment
{
    TextView mCategory;
    /**
     * Index of the chosen category in the categories array; it stays -1 until the user picks one
     * and is passed to the dialog as the current choice.
     */
    private int mCurrentType = -1;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View v = pInflater.inflate(R.layout.fragment_video_upload_info, pContainer, false);
        if (isDownload())
        {
            v.findViewById(R.id.row_tags).setVisibility(View.GONE);
            v.findViewById(R.id.row_descr).setVisibility(View.GONE);
            v.findViewById(R.id.row_category).setVisibility(View.GONE);
        }
        mCategory = (TextView) v.findViewById(R.id.select_category);
        mCategory.setOnClickListener(mOnSelectCategory);
        return v;
    }

    /**
     * Needs the view to exist. The download flag comes from the parameter, not from isDownload.
     * Hidden rows are still read, so whatever text they hold also goes into the bundle.
     */
    public Bundle createUploadBundle(boolean download)
    {
        Bundle bundleFile = SettingsFragment.createBundleFile(getFile(), download);
        EditText title = (EditText) getView().findViewById(R.id.title);
        EditText description = (EditText) getView().findViewById(R.id.description);
        EditText tags = (EditText) getView().findViewById(R.id.tags);
        bundleFile.putString(VideoUploadFragment.TITLE, title.getText().toString());
        bundleFile.putString(VideoUploadFragment.DESCRIPTION, description.getText().toString());
        bundleFile.putString(VideoUploadFragment.TAG, tags.getText().toString());
        bundleFile.putString(VideoUploadFragment.CATEGORY, mCategory.getText().toString());
        return bundleFile;
    }

    public String getFile()
    {
        return getArguments().getString(ARG_FILE);
    }

    public boolean isDownload()
    {
        return getArguments().getBoolean(ARG_DOWNLOAD);
    }

    private View.OnClickListener mOnSelectCategory = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (getActivity() != null)
            {
                // Keys are array positions in array order, so the value handed to onSelect indexes
                // straight back into the same array; e.g. picking the third entry sets
                // mCurrentType to 2.
                Map<Integer, String> values = new LinkedHashMap<>();
                for (int i = 0; i < getResources().getStringArray(R.array.categories).length; i++)
                {
                    values.put(i, getResources().getStringArray(R.array.categories)[i]);
                }
                DialogsHelper.showSelect(getActivity(), getString(R.string.dialog_select_category_title), values, mCurrentType, new DialogsHelper.OnSelect<Integer>()
                {
                    @Override
                    public void onSelect(Integer value)
                    {
                        mCurrentType = value;
                        mCategory.setText(getResources().getStringArray(R.array.categories)[mCurrentType]);
                    }
                });
            }
        }
    };


    /**
     * Checks run in order and stop at the first failure, so only one toast shows; with both title
     * and category empty only the title message appears. The category is required only when not in
     * download mode, matching the rows hidden in onCreateView.
     */
    public boolean canUpload()
    {
        TextView title = (TextView) getView().findViewById(R.id.title);
        if (TextUtils.isEmpty(title.getText()))
        {
            Toast.makeText(InteliscopeApplication.getInstance(), R.string.title_is_empty, Toast.LENGTH_SHORT).show();
        } else if (!isDownload() && TextUtils.isEmpty(mCategory.getText()))
        {
            Toast.makeText(InteliscopeApplication.getInstance(), R.string.category_is_empty, Toast.LENGTH_SHORT).show();
        } else
        {
            return true;
        }
        return false;
    }
}
