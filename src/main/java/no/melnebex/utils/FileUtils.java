package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    /** Authority of the FileProvider declared in the manifest. */
    public static final String AUTHORITY = "no.melnebex.hseq.lakeside.fileprovider";

    /** Folder where the camera writes its picture (Pic.jpg). */
    public static String getFileDir() {
        return AppConfiguration.FILE_PATH + "camera";
    }

    /** Asks the camera app for a picture written into file; the result comes with requestCode. */
    public static void startActionCapture(Activity activity, File file, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** A content:// Uri for the file, served by the app's FileProvider. */
    public static Uri getUriForFile(Context ctx, File file) {
        return FileProvider.getUriForFile(ctx, AUTHORITY, file);
    }
}
