// Stand-in for an ML Kit detected barcode: decoding is handed on to ZXing, formats reported as ML Kit's flags.
package I2;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class a_2 {
    /** The decoded value: x() raw text, y() display text, getFormat() the ML Kit format flag. */
    public static final class Value {
        public final Result result;

        public Value(final Result result) {
            this.result = result;
        }

        public final String x() {
            return this.result.getText();
        }

        public final String y() {
            // Same text as x(); ML Kit's display value can instead be a formatted form of the raw
            // value.
            return this.result.getText();
        }

        public final int getFormat() {
            switch (this.result.getBarcodeFormat()) {
                case CODE_128: return 1;
                case CODE_39: return 2;
                case CODE_93: return 4;
                case CODABAR: return 8;
                case DATA_MATRIX: return 16;
                case EAN_13: return 32;
                case EAN_8: return 64;
                case ITF: return 128;
                case QR_CODE: return 256;
                case UPC_A: return 512;
                case UPC_E: return 1024;
                case PDF_417: return 2048;
                case AZTEC: return 4096;
                default: return -1;
            }
        }
    }

    public final Value a;
    /** The bounding box in frame pixels. */
    public final Rect b;

    public a_2(final Result result) {
        this.a = new Value(result);
        this.b = new Rect();
        // Spans ZXing's result points, which for a QR code are finder pattern centres, so the box
        // can be smaller than ML Kit's; with no points it stays empty.
        final ResultPoint[] points = result.getResultPoints();
        if (points != null && points.length > 0) {
            this.b.set((int) points[0].getX(), (int) points[0].getY(), (int) points[0].getX(), (int) points[0].getY());
            for (final ResultPoint point : points) {
                this.b.union((int) point.getX(), (int) point.getY());
            }
        }
    }

    /** Every barcode that ZXing finds in a frame of ARGB pixels; none gives an empty list. */
    public static List a(final int[] pixels, final int width, final int height) {
        final Map hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        final List barcodes = new ArrayList<>();
        try {
            for (final Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                barcodes.add(new a_2(result));
            }
        } catch (final NotFoundException notFound) {
            // A frame without a barcode.
        }
        return barcodes;
    }
}
