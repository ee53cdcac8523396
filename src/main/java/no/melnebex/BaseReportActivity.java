package no.melnebex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import no.melnebex.utils.AppConfiguration;

/** Base of the report screens: the PDF fonts, the page stamp and small helpers. */
public class BaseReportActivity extends BaseHSEQActivity {

    private static final String TAG = "BaseReportActivity";

    /** The TrueType font of the PDF (arialuni.ttf), or Helvetica while that file is missing. */
    protected BaseFont pdfBaseFont;
    protected Font baseFont, baseBoldFont, font5, font8, font10, boldFont10, boldFont12, boldFont22;
    /** Number of the PDF page being written; Watermark counts it up at each page end. */
    protected int pageNumberForPDF;
    private boolean unicodeFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFonts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The font file may have been copied out of the assets after onCreate.
        if (!unicodeFont) {
            initFonts();
        }
    }

    /** Builds the PDF fonts from HSEQReportsUtils.getTtfName(), falling back to Helvetica. */
    protected void initFonts() {
        BaseFont bf = null;
        String ttf = HSEQReportsUtils.getTtfName();
        if (new File(ttf).isFile()) {
            try {
                bf = BaseFont.createFont(ttf, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                unicodeFont = true;
            } catch (Exception e) {
                Log.w(TAG, "cannot load " + ttf + ": " + e.getMessage());
            }
        }
        if (bf == null) {
            try {
                bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
            } catch (Exception e) {
                Log.w(TAG, "cannot load Helvetica: " + e.getMessage());
            }
        }
        pdfBaseFont = bf;
        baseFont = makeFont(bf, 10, Font.NORMAL);
        baseBoldFont = makeFont(bf, 10, Font.BOLD);
        font5 = makeFont(bf, 5, Font.NORMAL);
        font8 = makeFont(bf, 8, Font.NORMAL);
        font10 = makeFont(bf, 10, Font.NORMAL);
        boldFont10 = makeFont(bf, 10, Font.BOLD);
        boldFont12 = makeFont(bf, 12, Font.BOLD);
        boldFont22 = makeFont(bf, 22, Font.BOLD);
    }

    private static Font makeFont(BaseFont bf, float size, int style) {
        return bf != null ? new Font(bf, size, style) : new Font(Font.HELVETICA, size, style);
    }

    /** Closes the soft keyboard and keeps it closed until a field is tapped. */
    protected void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The drawable resource as PNG bytes (the stored PNG itself, else the decoded picture re-encoded). */
    protected ByteArrayOutputStream getImageStream(Resources res, int drawableId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            InputStream in = res.openRawResource(drawableId);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
            }
            in.close();
            byte[] data = stream.toByteArray();
            if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                return stream;
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read drawable " + drawableId + ": " + e.getMessage());
        }
        stream.reset();
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return stream;
    }

    /** Stamps the app's name, small and grey, at the foot of every PDF page and counts the pages. */
    public class Watermark extends PdfPageEventHelper {

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            if (pdfBaseFont != null) {
                PdfContentByte cb = writer.getDirectContentUnder();
                cb.saveState();
                cb.beginText();
                cb.setGrayFill(0.6f);
                cb.setFontAndSize(pdfBaseFont, 7);
                cb.showTextAligned(Element.ALIGN_LEFT, AppConfiguration.APP_NAME,
                        document.left(), document.bottom() - 24, 0);
                cb.endText();
                cb.restoreState();
            }
            pageNumberForPDF++;
        }
    }
}
