/*
 * Handles both barcode JavaScript methods. The no-argument invoke is stopScan and the JSON invoke
 * is startScan. startScan checks camera permission and that no scan is running. It then parses the
 * options and converts the client rectangle to view pixels before posting BarcodeStartTask to the
 * UI thread. Failures go to reportError with code 2 for missing permission, 3 for the wrong scan
 * state, and 1 for bad input or a missing web view or layout.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeCommands
implements ApiExecutor.ObjectArgsMethod,
ApiExecutor.NoArgMethod {
    public final Barcode barcode;

    public BarcodeCommands(Barcode barcode) {
        this.barcode = barcode;
    }

    @Override
    public void invoke(String eventName) {
        // Stopping when no scan is bound reports error 3. Otherwise the teardown runs on the UI
        // thread through BarcodeStopTask.
        if (this.barcode.cameraBinding == null) {
            this.barcode.reportError(3, eventName);
        } else {
            this.barcode.runOnUiThread(new BarcodeStopTask(this.barcode, eventName));
        }
    }

    @Override
    public void invoke(String eventName, JSONObject args) {
        if (!this.barcode.checkPermissions(Barcode.CAMERA_PERMISSIONS)) {
            this.barcode.reportError(2, eventName);
            return;
        }
        if (this.barcode.cameraBinding != null) {
            this.barcode.reportError(3, eventName);
            return;
        }
        int rectX;
        int rectY;
        int rectWidth;
        int rectHeight;
        boolean tapToFocus;
        boolean pinchToZoom;
        int clientWidth;
        int clientHeight;
        double round;
        String colorName;
        try {
            // previewRect with x, y, width and height, plus clientWidth and clientHeight, are
            // required. A missing or mistyped required value ends in the catch below with error 1.
            JSONObject previewRect = JSONUtilities.getJSONObject("previewRect", args).get();
            rectX = JSONUtilities.getInt("x", previewRect).get();
            rectY = JSONUtilities.getInt("y", previewRect).get();
            rectWidth = JSONUtilities.getInt("width", previewRect).get();
            rectHeight = JSONUtilities.getInt("height", previewRect).get();
            // barcodeRect is optional. Without it the color stays null, which later means no
            // overlay, and round stays 0.0.
            JSONObject barcodeRect = JSONUtilities.getJSONObject("barcodeRect", args).orNull();
            round = 0.0;
            if (barcodeRect != null) {
                colorName = JSONUtilities.getString("color", barcodeRect).orNull();
                round = JSONUtilities.getDouble(barcodeRect, "round", 0.0).get();
            } else {
                colorName = null;
            }
            Boolean defaultValue = Boolean.FALSE;
            // tapToFocus and pinchToZoom default to false when absent.
            tapToFocus = JSONUtilities.getBoolean(args, "tapToFocus", defaultValue).get();
            pinchToZoom = JSONUtilities.getBoolean(args, "pinchToZoom", defaultValue).get();
            clientWidth = JSONUtilities.getInt("clientWidth", args).get();
            clientHeight = JSONUtilities.getInt("clientHeight", args).get();
        }
        catch (JSONException | NoSuchElementException exception) {
            this.barcode.reportError(1, eventName);
            return;
        }
        // A client size of zero or less would make the scale below infinite or negative.
        if (clientWidth <= 0 || clientHeight <= 0) {
            this.barcode.reportError(1, eventName);
            return;
        }
        int color;
        try {
            // Without a color name, -1 is passed but never used, because the start task creates an
            // overlay only when colorName is non-null. Color.parseColor throws
            // IllegalArgumentException for an unknown color string, which reports error 1.
            color = colorName != null ? Color.parseColor(colorName) : -1;
        }
        catch (IllegalArgumentException illegalArgumentException) {
            this.barcode.reportError(1, eventName);
            return;
        }
        View webView = this.barcode.getWebView();
        if (webView == null) {
            this.barcode.reportError(1, eventName);
            return;
        }
        int viewWidth = webView.getWidth();
        int viewHeight = webView.getHeight();
        // Convert the client (CSS) coordinates into view pixels
        double scale = Math.max((double) viewWidth / clientWidth, (double) viewHeight / clientHeight);
        int left = (int) Math.floor(rectX * scale);
        int top = (int) Math.floor(rectY * scale);
        int width = (int) Math.floor(rectWidth * scale);
        int height = (int) Math.floor(rectHeight * scale);
        ApiBridge bridge = (ApiBridge) this.barcode.bridgeRef.get();
        // A released bridge or a missing root layout reports error 1.
        RelativeLayout layout = bridge != null ? bridge.activity.rootLayout : null;
        if (layout == null) {
            this.barcode.reportError(1, eventName);
            return;
        }
        // The view size is passed along so the task can turn the rectangle into right and bottom
        // margins.
        this.barcode.runOnUiThread(new BarcodeStartTask(this.barcode, left, top, viewWidth, width, viewHeight, height, layout, colorName, color, round, scale, pinchToZoom, tapToFocus, eventName));
    }
}
