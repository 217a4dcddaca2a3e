package com.solvenor.pastephoto.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cut-outs that the paste screen puts on photos: the one folder the eraser saves them in
 * (PNG files with a transparent background), and their list.
 */
public class PastePhotoHelper {
    private static final String CUT_OUT_FOLDER = "cutouts";

    /** Makes the cut-out folder at start, so the paste screen and the cut-out list find it. */
    public static void init(Context context) {
        getCutOutFolder(context).mkdirs();
    }

    public static File getCutOutFolder(Context context) {
        return new File(context.getFilesDir(), CUT_OUT_FOLDER);
    }

    /** The saved cut-outs, newest first. */
    public static List<File> getCutOuts(Context context) {
        File[] files = getCutOutFolder(context).listFiles((dir, name) -> name.endsWith(".png"));
        List<File> cutOuts = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        cutOuts.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return cutOuts;
    }
}
