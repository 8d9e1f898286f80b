/*
 * onCreateView inflates the list, wires row taps to the player and then starts
 * LoadVideosAsyncTask, after mList and mEmpty are set, since the task's result writes to both. The
 * task does all file work off the main thread and hands a list of VideoItem pairs to
 * onPostExecute, which binds them through VideoArrayAdapter. The adapter reuses row views through
 * VideoViewHolder and lets Picasso load each thumbnail file.
 */
package com.melnetor.inteliscope.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.SettingsActivity;
import com.melnetor.inteliscope.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists the recorded videos that have a metadata track, newest first, with their thumbnails. A tap
 * opens the video in VIDEO_PLAYER.
 */
public class VideoFragment extends SettingsFragment {
    /**
     * Minute resolution, in the device's default time zone and locale; only getView uses it, on
     * the main thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private ListView mList;
    private TextView mEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        mList = (ListView) view.findViewById(R.id.video_list);
        mEmpty = (TextView) view.findViewById(R.id.video_empty);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold only VideoItem, which this cast relies on.
                VideoItem item = (VideoItem) parent.getItemAtPosition(position);
                getActivityController().loadFragment(SettingsActivity.FragmentType.VIDEO_PLAYER,
                        SettingsFragment.createBundleFile(item.mVideo, false));
            }
        });

        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks; each new view starts a fresh scan.
        new LoadVideosAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    /**
     * Finds the videos, drops the thumbnails and metadata of videos that are gone, and makes the
     * missing thumbnails.
     */
    private class LoadVideosAsyncTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            // The application context outlives the fragment, so the scan does not depend on the
            // fragment staying attached.
            Context context = InteliscopeApplication.getInstance();
            File[] videos = Utils.getVideoWithMetadata(context);
            Utils.clearThumbnails(context, videos);
            Utils.clearMetadatas(context, videos);

            // Names carry the recording time, so the reverse name order puts the newest first.
            Arrays.sort(videos, Collections.reverseOrder(new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // String order compares character codes, so it matches time order only while
                    // the time part of every name has the same width.
                    return lhs.getName().compareTo(rhs.getName());
                }
            }));

            List<VideoItem> items = new ArrayList<VideoItem>();
            for (File video : videos) {
                // A failed thumbnail leaves thumb null; the video is still listed and its row
                // shows no image.
                File thumb = null;
                try {
                    thumb = Utils.getThumbVideo(context, video);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                items.add(new VideoItem(video, thumb));
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<VideoItem> items) {
            super.onPostExecute(items);
            // The fragment may have been detached while the scan ran; the results are then
            // dropped.
            if (getActivity() == null) {
                return;
            }
            // A fresh adapter on each load replaces the old rows wholesale.
            mList.setAdapter(new VideoArrayAdapter(getActivity(), items));
            // The empty label shows only when the scan found no video.
            mEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class VideoArrayAdapter extends ArrayAdapter<VideoItem> {

        public VideoArrayAdapter(Context context, List<VideoItem> items) {
            super(context, R.layout.item_video, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoViewHolder holder;
            // A new row stores its holder as the tag and a recycled row reads it back, so the
            // findViewById lookups run once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video, parent, false);
                holder = new VideoViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }

            VideoItem item = getItem(position);
            holder.mName.setText(item.mVideo.getName());
            // File.lastModified gives 0 for a file removed since the scan, which formats as the
            // epoch in local time.
            holder.mDate.setText(DATE_FORMAT.format(new Date(item.mVideo.lastModified())));
            // An empty thumbnail file (no frame could be taken) leaves the placeholder background.
            if (item.mThumb != null && item.mThumb.length() > 0) {
                Picasso.with(getContext()).load(item.mThumb).into(holder.mThumb);
            } else {
                // A recycled view may still have a load pending for an earlier row; cancelling
                // keeps that image from landing here, and clearing removes the one already shown.
                Picasso.with(getContext()).cancelRequest(holder.mThumb);
                holder.mThumb.setImageDrawable(null);
            }
            return convertView;
        }
    }

    private static class VideoViewHolder {
        private ImageView mThumb;
        private TextView mName;
        private TextView mDate;

        VideoViewHolder(View v) {
            mThumb = (ImageView) v.findViewById(R.id.video_thumb);
            mName = (TextView) v.findViewById(R.id.video_name);
            mDate = (TextView) v.findViewById(R.id.video_date);
        }
    }

    /**
     * A video and its thumbnail file; mThumb is null when making the thumbnail threw.
     */
    private static class VideoItem {
        private final File mVideo;
        private final File mThumb;

        VideoItem(File video, File thumb) {
            mVideo = video;
            mThumb = thumb;
        }
    }
}
