/*
 * Drives the Barcode "scanner" bridge object the way the page does, then checks the JavaScript it
 * answers and the views it adds to the activity's root layout. Each scanning test writes a
 * generated code image to a temp PNG and names it in a system property for the camera to read.
 * tearDown clears that property, so the next test starts with no image. Calls go through
 * BridgeTestSupport after the page has finished loading. The executor is then fetched from
 * ApiManager so the test can inspect its preview view, overlay and camera binding.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * Written in org.json's lenient syntax, which accepts unquoted keys and single-quoted strings.
     * Both gestures are switched on so the pinch test can zoom.
     */
    private static final String START = "{previewRect: {x: 10, y: 20, width: 100, height: 80}, clientWidth: 360, clientHeight: 640,"
            + " barcodeRect: {color: '#8000ff00', round: 4}, tapToFocus: true, pinchToZoom: true}";
    private BridgeTestSupport page;

    @Before
    public void setUp() {
        this.page = BridgeTestSupport.start();
        this.page.finishLoading();
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so without this a test that draws no code would still see the
        // previous test's image.
        System.clearProperty("barcode.camera.image");
    }

    /** Points the stand-in camera at a PNG of the code that ZXing's writer draws. */
    private static void showCode(final BarcodeFormat format, final String text, final int width, final int height) throws Exception {
        // The writer may return a matrix larger than requested, so the image takes the matrix's
        // own width and height and nothing is cropped.
        final BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        final BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules become black (0) and the rest white (0xffffff), dark bars on a light
                // ground.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        final File file = File.createTempFile("barcode", ".png");
        // The file must outlive this method because it is read later, during scanning; it is
        // removed when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("barcode.camera.image", file.getPath());
    }

    private String call(final String method, final String args, final String callback) throws Exception {
        // The args text is parsed by org.json before the call; null args go through as null, which
        // stopScan relies on.
        return this.page.call("Barcode", "scanner", method, args == null ? null : new JSONObject(args), callback);
    }

    private static void grantCamera() {
        // Grants CAMERA on Robolectric's shadow application, so the permission check passes
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanReportsQrCodeThenStopRemovesViews() throws Exception {
        grantCamera();
        showCode(BarcodeFormat.QR_CODE, "https://example.com/item/42", 240, 240);
        // With the permission granted and a code in view, the string this call returns already
        // holds an onScanResult event with an array of results.
        final String event = this.call("startScan", START, "cb1");
        assertTrue(event, event.contains("'scanner', 'onScanResult', [{"));
        assertTrue(event, event.contains("\"format\":11"));
        // org.json escapes each slash as \/, so the URL appears in that form inside the event.
        assertTrue(event, event.contains("\"text\":\"https:\\/\\/example.com\\/item\\/42\""));
        final Barcode barcode = (Barcode) ApiManager.getInstance().getExecutor(this.page.activity.bridge.functionSetName, "scanner");
        // Starting adds the preview and then the overlay above the layout's single existing child,
        // so the overlay draws over the preview.
        assertEquals(3, this.page.activity.rootLayout.getChildCount());
        assertSame(barcode.previewView, this.page.activity.rootLayout.getChildAt(1));
        assertSame(barcode.overlayView, this.page.activity.rootLayout.getChildAt(2));
        // One decoded code gives one highlight.
        assertEquals(1, barcode.overlayView.graphics.size());
        // Each frame replaces the last frame's highlights.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, barcode.overlayView.graphics.size());

        final String stopped = this.call("stopScan", null, "cb2");
        // stopScan answers its own callback cb2 with no arguments.
        assertTrue(stopped, stopped.contains("'scanner', 'cb2');"));
        // Both views are removed, leaving only the original child.
        assertEquals(1, this.page.activity.rootLayout.getChildCount());
        // The camera gives no more frames once unbound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Had another frame been decoded, its onScanResult would now be the last evaluated script;
        // equality shows that none was.
        assertEquals(stopped, this.page.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void scanReportsOneDimensionalCode() throws Exception {
        grantCamera();
        showCode(BarcodeFormat.CODE_128, "ABC-12345", 400, 120);
        final String event = this.call("startScan", START, "cb1");
        assertTrue(event, event.contains("\"format\":5") && event.contains("\"text\":\"ABC-12345\""));
    }

    @Test
    public void pinchMultipliesTheZoomRatio() throws Exception {
        grantCamera();
        // No code image is set here; the test needs only the camera binding and the preview's
        // touch handling.
        this.call("startScan", START, "cb1");
        final Barcode barcode = (Barcode) ApiManager.getInstance().getExecutor(this.page.activity.bridge.functionSetName, "scanner");
        final MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Both properties default to id 0, so the second pointer needs id 1 to count as a separate
        // finger.
        pointers[1].id = 1;
        // The gesture begins at a span of 300; the spans 500 and 700 that follow zoom by 5/3, then 7/5.
        final float[][] moves = {{300, 400}, {200, 500}, {100, 600}, {0, 700}};
        for (int i = 0; i < moves.length; i++) {
            final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = moves[i][0];
            coords[1].x = moves[i][1];
            // The first event puts the second finger down (pointer index 1 in the action's index
            // bits); the rest are moves, 10 ms apart.
            final int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // The event has pointer count 2 and x and y precision 1; meta state, buttons, device,
            // edge flags, source and flags are all 0.
            barcode.previewView.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Runs the work the gestures posted to the main looper before the zoom is read.
        BridgeTestSupport.idle();
        // Starting from a ratio of 1: 1 × 5/3 × 7/5 = 7/3, about 2.33. The value is cast to
        // A.G0_2, whose b() returns its ratio, and is checked within 0.01.
        assertEquals(7.0f / 3.0f, ((A.G0_2) barcode.cameraBinding.L.a0.b.k().d()).b(), 0.01f);
    }

    @Test
    public void startWithoutCameraPermissionAnswers2() throws Exception {
        // There is no grantCamera here, so startScan asks for CAMERA instead of starting.
        this.call("startScan", START, "cb1");
        final int requestCode = shadowOf(this.page.activity).getLastRequestedPermission().requestCode;
        // Denies that request, using the request code Robolectric recorded.
        this.page.activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        BridgeTestSupport.idle();
        final String error = this.page.webView.getLastEvaluatedJavascript();
        // The denial reaches the start callback cb1 as error code 2 with a null message.
        assertTrue(error, error.contains("'scanner', 'cb1', {\"code\":2,\"message\":null}"));
        // No views were added.
        assertEquals(1, this.page.activity.rootLayout.getChildCount());
    }

    @Test
    public void stopWithoutScanAndSecondStartAnswer3() throws Exception {
        grantCamera();
        // Stopping when nothing is scanning answers error 3 on the stop's own callback.
        final String stopError = this.call("stopScan", null, "cb1");
        assertTrue(stopError, stopError.contains("'scanner', 'cb1', {\"code\":3,\"message\":null}"));
        this.call("startScan", START, "cb2");
        // A second start while the first is running answers error 3 on cb3.
        final String startError = this.call("startScan", START, "cb3");
        assertTrue(startError, startError.contains("'scanner', 'cb3', {\"code\":3,\"message\":null}"));
        // The refusal is not sent to the running scan's callback cb2.
        assertFalse(startError.contains("cb2"));
    }
}
