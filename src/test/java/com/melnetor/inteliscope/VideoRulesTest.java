/*
 * Checks, without starting any activity, the upload tag string, the naming and listing of recorded
 * videos and their metadata files, and the thermal controller's zoom, pan and source crop. The
 * thermal test reaches the fragment's private transformation helper through reflection and sets
 * its frame and view sizes. It then reads the crop rectangle back after zoom and pan steps on the
 * controller taken from the same fragment.
 */
package com.melnetor.inteliscope;

import android.graphics.Rect;

import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.fragment.ThermalCameraFragment;
import com.melnetor.inteliscope.network.remote.data.BumperType;
import com.melnetor.inteliscope.network.remote.data.UploadFileRequest;
import com.melnetor.inteliscope.network.remote.data.UploadType;
import com.melnetor.inteliscope.util.Size;
import com.melnetor.inteliscope.util.Utils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under the video and thermal jobs. */
public class VideoRulesTest extends AppTestBase {

    @Test
    public void fullTagsPutTheCategoryFirstAndJoinOnlyRealTags() {
        UploadFileRequest request = new UploadFileRequest(BumperType.REGULAR, UploadType.YOUTUBE, "t", 1, 1, null, null);
        request.setCategory("Hunting");
        // With only a category set, the result is just the category; a real tag is joined after a
        // comma and a space.
        assertEquals("Hunting", request.getFullTags());
        request.setTags("deer");
        assertEquals("Hunting, deer", request.getFullTags());
        request.setTags("  ");
        // Blank tags are appended as they are, without the separator, which gives Hunting followed
        // by two spaces.
        assertEquals("Hunting  ", request.getFullTags());
    }

    @Test
    public void videoNamesAreUniqueAndListedOnlyWithTheirMetadata() throws Exception {
        File first;
        File second;
        File third;
        do { // the three names must come from the same second of the clock
            first = Utils.generateUniqueFile();
            // Each file is created on disk so that the next name takes the following counter
            // suffix: _1 because first exists, _2 because second exists.
            assertTrue(first.createNewFile());
            second = Utils.generateUniqueFile();
            assertTrue(second.createNewFile());
            third = Utils.generateUniqueFile();
        } while (!third.getName().startsWith(first.getName().replace(".mp4", "")));
        // A name is the prefix, an 8-digit date and a 6-digit time; clashes add _1, _2 before the
        // extension.
        assertTrue(first.getName().matches("inteliSCOPE_Video_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(first.getName().replace(".mp4", "_1.mp4"), second.getName());
        assertEquals(first.getName().replace(".mp4", "_2.mp4"), third.getName());
        assertEquals(Utils.VIDEO_DIRECTORY, third.getParentFile());

        File meta = Utils.generateMetaFile(app(), second);
        // Metadata lives in a metadatas directory, named after the video's full file name plus
        // .gzip.
        assertEquals(second.getName() + ".gzip", meta.getName());
        assertEquals("metadatas", meta.getParentFile().getName());
        assertTrue(meta.createNewFile());
        File otherVideo = new File(Utils.VIDEO_DIRECTORY, "holiday.mp4");
        assertTrue(otherVideo.createNewFile());
        assertTrue(Utils.generateMetaFile(app(), otherVideo).createNewFile());
        File goneMeta = Utils.generateMetaFile(app(), new File(Utils.VIDEO_DIRECTORY, "inteliSCOPE_Video_gone.mp4"));
        assertTrue(goneMeta.createNewFile());

        // Only second is listed: first has no metadata, the gone video has no file, and
        // holiday.mp4 is left out even though it has both.
        File[] listed = Utils.getVideoWithMetadata(app());
        assertArrayEquals(new File[] {second}, listed);
        // Clearing keeps the metadata of the listed video and deletes the other two metadata
        // files, holiday.mp4's included.
        Utils.clearMetadatas(app(), listed);
        assertTrue(meta.exists());
        assertFalse(goneMeta.exists());
        assertFalse(Utils.generateMetaFile(app(), otherVideo).exists());
        // getAllVideo still returns both numbered videos, with or without metadata.
        assertTrue(Arrays.asList(Utils.getAllVideo()).containsAll(Arrays.asList(first, second)));
    }

    @Test
    public void thermalZoomAndPanAreClampedAndCropTheFrame() {
        ThermalCameraFragment fragment = new ThermalCameraFragment();
        CameraInterface thermal = fragment.getCameraController();
        // The helper is private to the fragment, so the test sets its sizes and reads its crop by
        // reflection, and expects the controller calls to move that crop.
        Object helper = ReflectionHelpers.getField(fragment, "mTransformationHelper");
        // A 320x240 frame shown in a 1920x1080 view: the 16:9 crop of the frame is 320x180.
        ReflectionHelpers.callInstanceMethod(helper, "setWidthHeight",
                ClassParameter.from(int.class, 320), ClassParameter.from(int.class, 240));
        ReflectionHelpers.callInstanceMethod(helper, "setViewSize",
                ClassParameter.from(Size.class, new Size(1920, 1080)));
        // A width of 320 at 16:9 gives a height of 180, centred vertically in 240: top 30, bottom
        // 210.
        assertEquals(new Rect(0, 30, 320, 210), sourceRect(helper));

        // At 2x the crop is 160 by 90 around the frame centre (160, 120), giving x 80 to 240 and y
        // 75 to 165.
        assertEquals(2, thermal.zoomIn());
        assertEquals(new Rect(80, 75, 240, 165), sourceRect(helper));
        for (int i = 0; i < 4; i++) {
            thermal.zoomIn();
        }
        // Four more zoom-ins stop at 4x.
        assertEquals(4, thermal.getZoom());
        // Pan clamps to plus or minus 100, whether it is set directly or moved by a delta.
        assertEquals(100, thermal.setTranslateX(250));
        assertEquals(-100, thermal.translateY(-101));
        // At 4x the crop is 80 wide, with its centre moved 100 right to x 260. The vertical pan of
        // -100 places it from -2 to 42, above the frame's top edge, so the clamp applies to the
        // pan value, not to the crop bounds.
        assertEquals(new Rect(220, -2, 300, 42), sourceRect(helper));
        for (int i = 0; i < 5; i++) {
            thermal.zoomOut();
        }
        assertEquals(1, thermal.getZoom());
        // Back at 1x the stored pan of 100 remains, so moving left by 100 returns 0.
        assertEquals(0, thermal.translateX(-100));
    }

    private static Rect sourceRect(Object helper) {
        // Returns the helper's current crop, in the coordinates of the 320x240 frame.
        return ReflectionHelpers.callInstanceMethod(helper, "getSourceRect");
    }
}
