package com.melnetor.inteliscope.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.inteliscope.ReticlePack;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @brief This is the utility class in which are defined frequently used functions.
 */
public class Utils
{
    public static final String APP_TAG = "Inteliscope";
    public static final String DEFAULT_DIALOG_TAG = "untagged_dialog";
    private static final String VIDEO_PREFIX = "inteliSCOPE_Video_";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String METADATA_EXTENSION = ".gzip";
    private static final String VIDEO_THUMBNAIL = "video_thumb";
    private static final String METADATAS = "metadatas";
    /**
     * Regex for names built by generateUniqueFile: the prefix, any characters, then a literal
     * ".mp4", since the backslash escapes the dot of the extension.
     */
    private static final String FILTER_VIDEO = VIDEO_PREFIX + ".*\\" + VIDEO_EXTENSION;

    /**
     * Timestamps have second resolution, so two recordings started in the same second share a base
     * name; generateUniqueFile separates them with a numeric suffix.
     */
    private static final SimpleDateFormat VIDEO_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public static final File VIDEO_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

    private Utils()
    {
    }

    /**
     * Creates a tag with the prefix {@code Inteliscope/}.
     *
     * @param pTag Subtag for {@code Inteliscope} project.
     *
     * @return The entire tag.
     */
    public static String createTag(String pTag)
    {
        return APP_TAG + '/' + pTag;
    }

    /**
     * Creates a tag for a given {@link Class}.
     *
     * @param pClass The tag will be based on this class name.
     *
     * @return The entire tag.
     */
    public static String createTag(Class<?> pClass)
    {
        return createTag(pClass.getSimpleName());
    }

    /**
     * Assert the given boolean expression.
     *
     * @param pExpression Boolean expression to be assert.
     */
    public static void Assert(boolean pExpression)
    {
        if (!pExpression) {
            throw new AssertionError();
        }
    }

    /**
     * Assert the given boolean expression.
     *
     * @param pExpression Boolean expression to be assert.
     * @param pMessage    Message of the {@link AssertionError}.
     */
    public static void Assert(boolean pExpression, String pMessage)
    {
        if (!pExpression) {
            throw new AssertionError(pMessage);
        }
    }


    public static String getVersion(Context pContext)
    {
        try {
            PackageInfo lPInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            return lPInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns a path in the public Movies directory that did not exist when checked. The file
     * itself is not created here, so the name is only taken once the caller writes to it.
     */
    public static File generateUniqueFile()
    {
        String lName = VIDEO_DATE_FORMAT.format(new Date());
        if (!VIDEO_DIRECTORY.exists()) {
            VIDEO_DIRECTORY.mkdirs();
        }
        File lFile;
        int i = 0;
        do {
            // The first candidate has no suffix, and later ones get "_1", "_2" and so on, e.g.
            // "inteliSCOPE_Video_<stamp>_2.mp4" when the plain name and "_1" already exist.
            String lIndex = (i == 0 ? "" : '_' + Integer.toString(i));
            String lVideoName = File.separator + VIDEO_PREFIX + lName + lIndex + VIDEO_EXTENSION;
            lFile = new File(VIDEO_DIRECTORY, lVideoName);
            i++;
        } while (lFile.exists());

        return lFile;
    }

    /**
     * Metadata lives in the "metadatas" directory under the video's file name plus ".gzip", e.g.
     * "a.mp4" gives "a.mp4.gzip". getVideoWithMetadata and clearMetadatas rely on this same
     * naming.
     */
    public static File generateMetaFile(Context pContext, File pVideoFile)
    {
        return getInternalResource(pContext, METADATAS, getMetaFilename(pVideoFile));
    }

    private static String getMetaFilename(File pVideoFile)
    {
        return pVideoFile.getName() + METADATA_EXTENSION;
    }


    /**
     * Place a view by percentage of it's parent.
     *
     * @param pView    View to be placed.
     * @param pPercentX Percent value for the X axis
     * @param pPercentY Percent value for the Y axis
     */
    public static void placeViewByPercentage(View pView, float pPercentX, float pPercentY)
    {
        // Percentages are fractions in [0, 1], not 0 to 100.
        if (pPercentX < 0 || pPercentX > 1) {
            throw new IllegalArgumentException("percentX should be in the range [0, 1]");
        }
        if (pPercentY < 0 || pPercentY > 1) {
            throw new IllegalArgumentException("percentY should be in the range [0, 1]");
        }
        View lViewP = (View) pView.getParent();
        if (lViewP == null) {
            throw new IllegalStateException("view nust have a parent");
        }
        //  Center the view on the given percentages of its parent
        int lLeft = (int) (lViewP.getWidth() * pPercentX - pView.getWidth() / 2);
        // Example: parent width 1000, view width 200 and percent 0.5 give left = 500 - 100 = 400,
        // so the view's center sits at 500. Before the first layout pass both sizes are 0, so
        // every margin comes out 0.
        int lTop = (int) (lViewP.getHeight() * pPercentY - pView.getHeight() / 2);
        // The view's layout params must be MarginLayoutParams, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lMarginParam = (ViewGroup.MarginLayoutParams) pView.getLayoutParams();
        // Called from a global layout listener: asking for another layout with the same margins
        // would fire it again without end.
        if (lMarginParam.leftMargin == lLeft && lMarginParam.topMargin == lTop) {
            return;
        }
        lMarginParam.leftMargin = lLeft;
        lMarginParam.topMargin = lTop;
        pView.setLayoutParams(lMarginParam);
    }

    /**
     * A thumbnail is generated only when the cached PNG is absent, and an existing file is reused
     * as is. If no frame can be extracted, an empty file is still created and returned.
     */
    public static File getThumbVideo(Context pContext, File pFile) throws IOException
    {
        File lResult = Utils.getCacheResource(pContext, VIDEO_THUMBNAIL, getNameThumbnail(pFile));
        if (!lResult.exists()) {
            Bitmap lBitmapThumb = null;
            OutputStream lOuput = null;
            try {
                lBitmapThumb = ThumbnailUtils.createVideoThumbnail(pFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                lOuput = new FileOutputStream(lResult);
                if (lBitmapThumb != null) {
                    lBitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, lOuput);
                }
            }
            finally {
                // The bitmap is recycled and the stream closed even when opening the file or
                // compressing throws.
                if (lBitmapThumb != null) {
                    lBitmapThumb.recycle();
                }
                if (lOuput != null) {
                    lOuput.close();
                }
            }
        }
        return lResult;
    }

    private static String getNameThumbnail(File pFile)
    {
        return pFile.getName() + ".png";
    }

    /**
     * Deletes every cached thumbnail except those of the given videos, and with no arguments the
     * whole thumbnail cache. Matching uses the file name only, so videos in different directories
     * with the same name share one thumbnail.
     */
    public static void clearThumbnails(Context pContext, File... pFiles)
    {
        final Set<String> lThumbToKeepPath = new HashSet<String>();
        for (File lFile : pFiles) {
            lThumbToKeepPath.add(getNameThumbnail(lFile));
        }
        File[] lFilesToDelete = getCacheDir(pContext, VIDEO_THUMBNAIL).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File pDir, String pFilename)
            {
                return !lThumbToKeepPath.contains(pFilename);
            }
        });
        if (lFilesToDelete != null) {
            for (File lFile : lFilesToDelete) {
                lFile.delete();
            }
        }
    }

    /**
     * Same rule as clearThumbnails, applied to the metadata directory.
     */
    public static void clearMetadatas(Context pContext, File... pFiles)
    {
        final Set<String> lMetaToKeepPath = new HashSet<String>();
        for (File lFile : pFiles) {
            lMetaToKeepPath.add(getMetaFilename(lFile));
        }
        File[] lFilesToDelete = getInternalDir(pContext, METADATAS).listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File pDir, String pFilename)
            {
                return !lMetaToKeepPath.contains(pFilename);
            }
        });
        if (lFilesToDelete != null) {
            for (File lFile : lFilesToDelete) {
                lFile.delete();
            }
        }
    }

    public static File getCacheResource(Context pContext, String pType, String pName)
    {
        return new File(getCacheDir(pContext, pType), pName);
    }

    /**
     * The subdirectory is created on first use.
     */
    public static File getCacheDir(Context pContext, String pDir)
    {
        File lDir = new File(getCacheDir(pContext), pDir);
        if (!lDir.exists()) {
            lDir.mkdirs();
        }
        return lDir;
    }

    /**
     * Prefers the external cache and falls back to the internal one when getExternalCacheDir
     * returns null, as it does when shared storage is unavailable. Files written under one root
     * are not found once the other root is in use.
     */
    public static File getCacheDir(Context pContext)
    {
        File lDir = pContext.getExternalCacheDir();
        if (lDir == null) {
            lDir = pContext.getCacheDir();
        }
        return lDir;
    }

    public static File getInternalResource(Context pContext, String pType, String pName)
    {
        return new File(getInternalDir(pContext, pType), pName);
    }

    public static File getInternalDir(Context pContext, String pDir)
    {
        File lDir = new File(getInternalDir(pContext), pDir);
        if (!lDir.exists()) {
            lDir.mkdirs();
        }
        return lDir;
    }

    /**
     * Same fallback as getCacheDir(Context), from external files to internal files.
     */
    public static File getInternalDir(Context pContext)
    {
        File lDir = pContext.getExternalFilesDir(null);
        if (lDir == null) {
            lDir = pContext.getFilesDir();
        }
        return lDir;
    }

    public static boolean isPackOwned(String pReticlePack)
    {
        return Preferences.getPurchaseInfo().contains(pReticlePack);
    }

    /**
     * A pack costing exactly 0 counts as owned without any purchase record. The String overload
     * checks purchases only.
     */
    public static boolean isPackOwned(ReticlePack pPack)
    {
        return Preferences.getPurchaseInfo().contains(pPack.getReticlePack()) || (pPack.getPackCost() == 0.0f);
    }

    /**
     * Test if a dialog is shown or not.
     *
     * @param pActivity  parent activity to checkout the dialog.
     * @param pDialogTag Tag of the dialog to test (if it's null, a default one is used).
     *
     * @return true if a {@link DialogFragment} with this tag is found.
     */
    public static boolean isDialogShown(FragmentActivity pActivity, String pDialogTag)
    {
        FragmentManager lFragmentManager = pActivity.getSupportFragmentManager();
        try {
            // Pending transactions are flushed so a dialog committed just before is found by its
            // tag. A failure, e.g. calling this during another transaction, is only logged and the
            // lookup uses the current state.
            lFragmentManager.executePendingTransactions();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        String lTag = pDialogTag != null ? pDialogTag : DEFAULT_DIALOG_TAG;
        Fragment lFrag = lFragmentManager.findFragmentByTag(lTag);
        // A fragment with this tag that is not a DialogFragment counts as not shown.
        return (lFrag != null && lFrag instanceof DialogFragment);
    }

    /**
     * Retrieve all recorded video.
     */
    public static File[] getAllVideo()
    {
        File lFileVideo = VIDEO_DIRECTORY;
        File[] lFiles = lFileVideo.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pPathname)
            {
                return pPathname.getName().matches(FILTER_VIDEO);
            }
        });
        // listFiles returns null when the directory is missing or unreadable; callers always get
        // an array.
        if (lFiles == null) {
            lFiles = new File[0];
        }

        return lFiles;
    }

    public static File[] getVideoWithMetadata(Context pContext)
    {
        File lFileVideo = VIDEO_DIRECTORY;
        final List<String> lMetadatas = Arrays.asList(getInternalDir(pContext, METADATAS).list());
        File[] lFiles = lFileVideo.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pPathname)
            {
                // A video is listed only when its name matches FILTER_VIDEO and a "<name>.gzip"
                // exists in the metadata directory.
                return pPathname.getName().matches(FILTER_VIDEO) && lMetadatas.contains(getMetaFilename(pPathname));
            }
        });
        if (lFiles == null) {
            lFiles = new File[0];
        }

        return lFiles;
    }

    /**
     * Check if a textview does not contain any text.
     *
     * @param pTextView TextView to be tested
     *
     * @return true if the textview is not null and it's empty, false in any other case.
     */
    public static boolean isFieldEmpty(TextView pTextView)
    {
        return pTextView != null && pTextView.getText().toString().isEmpty();
    }

    /**
     * Return the key associated with a value in a {@see Map} object.
     *
     * @param pMap   Map on which to search.
     * @param pValue Value to search in the {@see Map} object.
     *
     * @return The last key found for the given value, or an empty string if there is none.
     */
    public static String getKeybyValue(Map<String, String> pMap, String pValue)
    {
        // When several keys share the value, the one returned depends on the map's iteration
        // order.
        String lResult = "";
        for (String s : pMap.keySet()) {
            if (pMap.get(s).equals(pValue)) {
                lResult = s;
            }
        }
        return lResult;
    }

    /**
     * Extract a bounded number of values from a sensorEvent.
     *
     * @param pEvent SensorEvent to extract values from.
     * @param pMin   Minimum number of values to extract.
     * @param pMax   Maximum number of values to extract.
     *
     * @return The array with supported values, padded with zeros up to pMin and truncated to pMax.
     */
    public static float[] extractMinMaxValueEvent(SensorEvent pEvent, int pMin, int pMax)
    {
        // When the length is already within [pMin, pMax], the event's own array is returned, so
        // writes to the result change pEvent.values. Example: with values {x, y, z}, pMin 4 gives
        // {x, y, z, 0} and pMax 2 gives {x, y}.
        float[] lResult = pEvent.values;
        if (pEvent.values.length < pMin) {
            lResult = new float[pMin];
            System.arraycopy(pEvent.values, 0, lResult, 0, pEvent.values.length);
        }
        if (pEvent.values.length > pMax) {
            lResult = new float[pMax];
            System.arraycopy(pEvent.values, 0, lResult, 0, pMax);
        }
        return lResult;
    }

    /**
     * Null is ignored. An IOException is logged and not rethrown, while runtime exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable pCloseable)
    {
        try {
            if (pCloseable != null) {
                pCloseable.close();
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
