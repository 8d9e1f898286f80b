/*
 * Plays the video at the path in the ARG_FILE argument in a VideoView with standard media
 * controls. onCreateView builds the view and onActivityCreated starts playback, so the arguments
 * must be set before the fragment is shown.
 */
package com.melnetor.inteliscope.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerFragment extends SettingsFragment
{
    /**
     * Created in onCreateView; onActivityCreated relies on it already existing.
     */
    private VideoView mVideoView;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        mVideoView = new VideoView(pContainer.getContext());
        mVideoView.setVideoPath(getFile());
        MediaController controller = new MediaController(pContainer.getContext());
        mVideoView.setMediaController(controller);
        mVideoView.requestFocus(0);
        return mVideoView;
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState)
    {
        super.onActivityCreated(pSavedInstanceState);
        mVideoView.start();
    }

    public String getFile()
    {
        return getArguments().getString(ARG_FILE);
    }
}
