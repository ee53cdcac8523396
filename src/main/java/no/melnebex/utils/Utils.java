package no.melnebex.utils;

import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** Folder of the generated PDF/XML files, the same as HSEQReportsUtils.TARGET_BASE_PATH. */
    public static final String TARGET_BASE_PATH = HSEQReportsUtils.TARGET_BASE_PATH;

    /**
     * "no": 05.03.2014; any other language: "Mar 5, 2014", month names in the default locale (as
     * replaceUSDateFormatASDBFormat reads them back).
     */
    public static String formatDate(String lang, Date date) {
        SimpleDateFormat format = "no".equals(lang)
                ? new SimpleDateFormat("dd.MM.yyyy", Locale.US)
                : new SimpleDateFormat("MMM d, yyyy");
        return format.format(date);
    }
}
