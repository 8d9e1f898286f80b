/*
 * Exercises the video tab end to end. A recording is faked on disk and in the files table, the
 * player is opened from the list, and share or download fills the upload form and sends it to the
 * stub backend. The uploads the backend recorded are then checked field by field. Login goes
 * through the app's own user service and saves the token with LoginHelper, so uploads carry that
 * account. openPlayer sets mController and mActivity, which the click, type, shown and uploadState
 * helpers read, so it must run before them. Waits poll a condition with idleUntil, including the
 * timed one after recreate.
 */
package com.melnetor.inteliscope;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnetor.inteliscope.fragment.VideoPlayerFragment;
import com.melnetor.inteliscope.fragment.VideoUploadInfoFragment;
import com.melnetor.inteliscope.network.NetworkProvider;
import com.melnetor.inteliscope.network.remote.data.AuthTokenResponse;
import com.melnetor.inteliscope.network.remote.data.LoginRequest;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.LoginHelper;
import com.melnetor.inteliscope.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.server.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recorded videos listed, played, shared to the backend; download behind its purchase. */
public class VideoJobsTest extends AppTestBase {

    /**
     * Fixed payloads whose bytes are compared with what the backend received. META is one line of
     * JSON holding a zoom key.
     */
    private static final byte[] MEDIA = "media the platform's recorder wrote".getBytes(StandardCharsets.UTF_8);
    private static final byte[] META = "{\"zoom\":\"2\"}\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Set by openPlayer. The helpers dereference mActivity, so calling them earlier fails.
     */
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mActivity;

    /** A recording as the app leaves it: the video, its metadata gzip and its files row. */
    private File recordVideo() throws Exception {
        // A fresh unique name in the video directory receives MEDIA, and the metadata is
        // gzip-compressed into the file that generateMetaFile names for it.
        File video = Utils.generateUniqueFile();
        Files.write(video.toPath(), MEDIA);
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(Utils.generateMetaFile(app(), video)))) {
            out.write(META);
        }
        // The files row gives the video type Regular, which reappears as bumper_type in the
        // upload.
        new DataBaseAdapter(app()).putFileType(video.getAbsolutePath(), "Regular");
        // The retriever shadow answers width and height for this path; the upload later reports
        // the width, 1280.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return video;
    }

    /** The account logs in through the app's own service; the token is saved as LoginFragment does. */
    private void logIn() {
        backend.addAccount("ann@example.com", "Ann", "secret1", "hunter", "scope");
        // On failure a non-null marker is stored, so the wait below ends on either outcome; that
        // marker would then be saved as the token.
        final AtomicReference<String> token = new AtomicReference<>();
        NetworkProvider.getInstance().getUserService().login(new LoginRequest("ann@example.com", "secret1"),
                new Callback<AuthTokenResponse>() {
                    @Override
                    public void success(AuthTokenResponse reply, Response response) {
                        token.set(reply.getAuthToken());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        token.set("failed");
                    }
                });
        idleUntil("login", () -> token.get() != null);
        new LoginHelper(app()).saveToken(token.get(), false);
    }

    /** Settings > Video tab > tap the first (newest) video: it plays. */
    private void openPlayer(File video) {
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mActivity = mController.get();
        click(R.id.tab_video);
        final ListView list = (ListView) mActivity.findViewById(R.id.video_list);
        // The wait is on the adapter appearing, and exactly one video is then expected in the
        // list.
        idleUntil("video list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // A row view is built from the adapter to hand to performItemClick; position 0 is the
        // newest video.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        VideoPlayerFragment player = (VideoPlayerFragment) shown();
        ShadowVideoView view = shadowOf((VideoView) player.getView());
        assertEquals(video.getAbsolutePath(), view.getVideoPath());
        // The player points at the recorded file and is in the started state.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    private Fragment shown() {
        // Returns whatever fragment fills the container: the player, or the upload form after
        // share or download.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fields are looked up inside the current fragment's view, so the form must already be
     * showing.
     */
    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void uploadState(String until) {
        // The state view may not exist yet, hence the null check; the wait ends only on an exact
        // text match.
        idleUntil("upload state " + until, () -> {
            TextView state = (TextView) mActivity.findViewById(R.id.state);
            return state != null && until.equals(state.getText().toString());
        });
    }

    @Test
    public void recordedVideoIsListedPlayedAndShared() throws Exception {
        logIn();
        File video = recordVideo();
        openPlayer(video);

        // The first share press opens the form. Later presses submit it, with the title validated
        // first and then the category.
        click(R.id.btn_share);
        assertTrue(shown() instanceof VideoUploadInfoFragment);
        click(R.id.btn_share);
        assertEquals(app().getString(R.string.title_is_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.title, "Morning hunt");
        click(R.id.btn_share);
        assertEquals(app().getString(R.string.category_is_empty), ShadowToast.getTextOfLatestToast());

        shown().getView().findViewById(R.id.select_category).performClick();
        AlertDialog select = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Category item 0 is Hunting, which the tags assert shows placed in front of the typed
        // tags.
        select.getListView().performItemClick(null, 0, 0);
        type(R.id.description, "Two deer at dawn");
        type(R.id.tags, "deer, dawn");
        click(R.id.btn_share);
        uploadState("Sharing is completed");

        BackendStub.Upload upload = backend.uploads().get(0);
        assertEquals("ann@example.com", upload.email);
        assertEquals("Morning hunt", upload.fields.get("title"));
        assertEquals("Two deer at dawn", upload.fields.get("description"));
        assertEquals("Hunting, deer, dawn", upload.fields.get("tags"));
        assertEquals("Regular", upload.fields.get("bumper_type"));
        // Share sends as Youtube; download, in the other test, sends as Email.
        assertEquals("Youtube", upload.fields.get("upload_type"));
        assertEquals("1280", upload.fields.get("width"));
        assertArrayEquals(MEDIA, upload.files.get("file"));
        // The metadata part is the gzip file itself, compared byte for byte, not its unpacked
        // JSON.
        assertArrayEquals(Files.readAllBytes(Utils.generateMetaFile(app(), video).toPath()), upload.files.get("metadata"));

        // Turned while the finished share shows: it is not sent again.
        mActivity = mController.recreate().get();
        long settled = System.currentTimeMillis() + 2000;
        idleUntil("2 s on the turned screen", () -> System.currentTimeMillis() > settled);
        assertEquals(1, backend.uploads().size());
    }

    @Test
    public void refusedShareFailsAndDownloadNeedsItsPurchase() throws Exception {
        // Refusal: a token the backend never issued.
        new LoginHelper(app()).saveToken("never-issued", false);
        File video = recordVideo();
        openPlayer(video);
        click(R.id.btn_share);
        type(R.id.title, "Refused");
        shown().getView().findViewById(R.id.select_category).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        click(R.id.btn_share);
        uploadState("Sharing Failed");
        // The refusal reaches the user as a dialog, and the wait requires it to be showing with
        // the access-denied message.
        idleUntil("error dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && app().getString(R.string.error_access_denied).equals(
                        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
        // A refused token leaves the backend with no stored upload.
        assertTrue(backend.uploads().isEmpty());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Download, unpaid: the purchase dialog, and the store sells nothing.
        logIn();
        openPlayer(video);
        click(R.id.btn_download);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app().getString(R.string.dialog_download_title), shadowOf(offer).getTitle().toString());
        // Accepting the offer goes to the store; with nothing on sale, the player stays in the
        // container.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof VideoPlayerFragment);

        // Bought: the title alone is enough and the upload goes as Email.
        recordPurchase("com.melnetor.inteliscope.download");
        openPlayer(video);
        click(R.id.btn_download);
        // With the purchase in place, download opens the form directly, and a title alone passes
        // validation.
        assertTrue(shown() instanceof VideoUploadInfoFragment);
        type(R.id.title, "Keep it");
        click(R.id.btn_download);
        uploadState("Sharing is completed");
        assertEquals(1, backend.uploads().size());
        assertEquals("Email", backend.uploads().get(0).fields.get("upload_type"));
        assertEquals("Keep it", backend.uploads().get(0).fields.get("title"));
    }
}
