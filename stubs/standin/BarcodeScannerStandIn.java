/*
 * Decodes the luminance plane of a media-image frame with ZXing and returns at most one barcode
 * carrying only its text; unlike ML Kit's scanner, every other process overload throws
 * UnsupportedOperationException.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's barcode detector, which runs natively on a device and never completes
 * under Robolectric, set for every run in robolectric.properties: BarcodeScanning.getClient hands
 * it out, and process decodes a camera frame's luminance (plane 0) with ZXing. The app calls only
 * process with an InputImage.
 */
@Implements(BarcodeScanning.class)
public class BarcodeScannerStandIn implements BarcodeScanner {

    /**
     * The options are ignored, so unlike ML Kit any format ZXing can read is accepted.
     */
    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScannerStandIn();
    }

    /** The barcode found in the frame, or none. */
    @Override
    public Task<List<Barcode>> process(InputImage image) {
        Image frame = image.getMediaImage();
        Image.Plane luma = frame.getPlanes()[0];
        byte[] pixels = new byte[luma.getBuffer().capacity()];
        luma.getBuffer().duplicate().rewind().get(pixels);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(pixels, luma.getRowStride(), frame.getHeight(),
                0, 0, frame.getWidth(), frame.getHeight(), false);
        List<Barcode> found = new ArrayList<>();
        try {
            found.add(new Barcode(new Decoded(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText())));
        } catch (NotFoundException nothing) {
            // No barcode in this frame: the list stays empty.
        }
        return Tasks.forResult(found);
    }

    @Override
    public void close() {
    }

    @Override
    public Task<List<Barcode>> process(MlImage image) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<List<Barcode>> process(Bitmap bitmap, int rotation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<List<Barcode>> process(Image image, int rotation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<List<Barcode>> process(Image image, int rotation, Matrix matrix) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<List<Barcode>> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDetectorType() {
        return TYPE_BARCODE_SCANNING;
    }

    @Override
    public Feature[] getOptionalFeatures() {
        return new Feature[0];
    }

    /** A decoded barcode: the app reads its raw value only. */
    private static final class Decoded implements BarcodeSource {
        private final String text;

        Decoded(String text) {
            this.text = text;
        }

        @Override public String getRawValue() { return text; }
        @Override public String getDisplayValue() { return text; }
        /**
         * Unlike ML Kit, which reports the detected format, bounding box and corners, these are
         * always null or FORMAT_UNKNOWN here.
         */
        @Override public byte[] getRawBytes() { return null; }
        @Override public int getFormat() { return Barcode.FORMAT_UNKNOWN; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Point[] getCornerPoints() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
    }
}
