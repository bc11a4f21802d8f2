/*
 * Unlike Android's PdfDocument, the written file holds only the text drawn on each page, set in
 * Helvetica at its size and position, with no lines, shapes, images or colours.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's PDF renderer (native, which Robolectric lacks), set for every run in
 * robolectric.properties: a page's canvas records what is drawn on it, and writeTo writes a plain
 * PDF holding each page's text at its place (lines and colours are not rendered).
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Canvas> canvases = new ArrayList<>();

    /**
     * Android throws here if the previous page is unfinished or the document is closed; this stub
     * makes no such check.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        infos.add(info);
        canvases.add(canvas);
        return page.newInstance(canvas, info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws Exception {
        Method finish = PdfDocument.Page.class.getDeclaredMethod("finish");
        finish.setAccessible(true);
        finish.invoke(page);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        int objects = 2 + 2 * canvases.size() + 1;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < canvases.size(); i++) kids.append(3 + 2 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + canvases.size() + " >>");
        for (int i = 0; i < canvases.size(); i++) {
            ShadowCanvas drawn = shadowOf(canvases.get(i));
            int height = infos.get(i).getPageHeight();
            StringBuilder text = new StringBuilder();
            for (int t = 0; t < drawn.getTextHistoryCount(); t++) {
                ShadowCanvas.TextHistoryEvent e = drawn.getDrawnTextEvent(t);
                text.append("BT /F1 ").append((int) e.paint.getTextSize()).append(" Tf ").append((int) e.x).append(' ')
                        .append(height - (int) e.y).append(" Td (")
                        .append(e.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj ET\n");
            }
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + infos.get(i).getPageWidth() + " " + height
                    + "] /Contents " + (4 + 2 * i) + " 0 R /Resources << /Font << /F1 " + (objects) + " 0 R >> >> >>");
            object(pdf, offsets, "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
        }
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Android's close releases the native document, and later calls then throw; here it does
     * nothing.
     */
    @Implementation
    protected void close() {
    }

    private static void object(StringBuilder pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.length());
        pdf.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
    }
}
