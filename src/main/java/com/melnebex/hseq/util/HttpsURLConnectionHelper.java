package com.melnebex.hseq.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import no.melnebex.utils.AppConfiguration;

/**
 * Small blocking HTTP client for the backend. Call it off the main thread. Every method returns
 * the reply text (UTF-8) and throws on an I/O failure or a reply outside 200-299.
 */
public class HttpsURLConnectionHelper {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * POSTs body to url: as JSON when it starts with '{' or '[', else as a form body, sent as
     * given (callers build "a=b&c=d" themselves).
     */
    public String getPostData(String url, String body) throws Exception {
        String text = body == null ? "" : body;
        String trimmed = text.trim();
        boolean json = trimmed.startsWith("{") || trimmed.startsWith("[");
        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", (json ? "application/json" : "application/x-www-form-urlencoded")
                + "; charset=UTF-8");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        con.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = con.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return readReply(con);
    }

    /** GETs url. */
    public String getData(String url) throws Exception {
        HttpURLConnection con = open(url);
        con.setRequestMethod("GET");
        return readReply(con);
    }

    /**
     * Multipart POST to AppConfiguration.UPLOAD_URL: every params entry ({name, value}) as a text
     * part, then data as the file part fieldName with fileName.
     */
    public String uploadFile(byte[] data, String fileName, List<String[]> params, String fieldName) throws Exception {
        String boundary = "----HSEQBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (params != null) {
            for (String[] param : params) {
                write(body, "--" + boundary + "\r\n");
                write(body, "Content-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n");
                write(body, (param.length > 1 && param[1] != null ? param[1] : "") + "\r\n");
            }
        }
        write(body, "--" + boundary + "\r\n");
        write(body, "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n");
        write(body, "Content-Type: " + (fileName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg") + "\r\n\r\n");
        if (data != null) {
            body.write(data);
        }
        write(body, "\r\n--" + boundary + "--\r\n");

        HttpURLConnection con = open(AppConfiguration.UPLOAD_URL);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        con.setFixedLengthStreamingMode(body.size());
        OutputStream out = con.getOutputStream();
        try {
            body.writeTo(out);
        } finally {
            out.close();
        }
        return readReply(con);
    }

    /** The hr_hash the backend checks: lowercase hex MD5 of AppConfiguration.UID. */
    public static String getKey() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(AppConfiguration.UID.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Plain HttpURLConnection: works for https and for a handler that routes https elsewhere.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        con.setUseCaches(false);
        con.setRequestProperty("Accept-Charset", "UTF-8");
        return con;
    }

    private static String readReply(HttpURLConnection con) throws IOException {
        try {
            int code = con.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            String text = in == null ? "" : readAll(in);
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + con.getURL() + ": " + text);
            }
            return text;
        } finally {
            con.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
