package no.melnebex.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;

public class XMLUtils {

    /** One element, named toCamelCase(title), holding the escaped value; ends with a newline. */
    public static String getFieldXML(String title, String value) {
        String tag = toCamelCase(title);
        return "<" + tag + ">" + escape(value) + "</" + tag + ">\n";
    }

    /**
     * Turns a title into an XML element name: words joined, each starting with a capital, other
     * characters dropped. For example "Describe the incident" gives "DescribeTheIncident".
     */
    public static String toCamelCase(String title) {
        StringBuilder sb = new StringBuilder();
        boolean newWord = true;
        if (title != null) {
            for (int i = 0; i < title.length(); i++) {
                char c = title.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '_') {
                    sb.append(newWord ? Character.toUpperCase(c) : c);
                    newWord = false;
                } else {
                    newWord = true;
                }
            }
        }
        if (sb.length() == 0) {
            return "Field";
        }
        if (!Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_') {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /** The file's bytes as Base64 (no line breaks), or "" when it cannot be read. */
    public static String getImageBase64Str(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(file));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
