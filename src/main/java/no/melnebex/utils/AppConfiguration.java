package no.melnebex.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The customer's build settings: names, server address and the feature switches. The switches are
 * plain static fields so a build (or a test) can turn a feature on or off.
 */
public class AppConfiguration {

    public static final String DEFAULT_LANG = "en";
    public static final String CUSTOMER_NAME = "Lakeside";
    public static final String APP_NAME = "HSEQ Lakeside";
    /** The customer's id on the backend. */
    public static final String UID = "lakeside";
    public static final String BASE_DOMAIN = "https://www.hseq-lakeside.example/";
    /** The HrReport column that holds the reporter's name. */
    public static final String REPORTBY_ID = "report_by";
    /** Multipart endpoint used by HttpsURLConnectionHelper.uploadFile. */
    public static final String UPLOAD_URL = BASE_DOMAIN + "backend.php?r=report/api/upload";

    /** Folder of the app's working files (report images, signatures); ends with "/". */
    public static String FILE_PATH = externalPath();

    public static boolean SYNC = true;
    public static boolean SEND_TO_DB = true;
    public static boolean AUTOMAIL_ENABLED = true;
    public static boolean EMAIL_ENABLED = true;
    public static boolean ENCLOSED_XML_TO_MAIL = true;
    public static boolean CUSTOM_MAIL_PDF = false;
    public static boolean USA_DATEFORMAT = false;
    public static boolean IA_CATEGORY = false;

    private static AppConfiguration instance;

    private AppConfiguration() {
    }

    public static synchronized AppConfiguration getInstance() {
        if (instance == null) {
            instance = new AppConfiguration();
        }
        return instance;
    }

    /** Points FILE_PATH at the external storage of this run and makes sure the folder exists. */
    public void init(Context ctx) {
        FILE_PATH = externalPath();
        new File(FILE_PATH).mkdirs();
    }

    private static String externalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hseq/";
    }
}
