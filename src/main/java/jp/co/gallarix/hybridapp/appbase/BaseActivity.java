/*
 * Builds the launcher screen in code: a RelativeLayout root with a full-size WebView, and an
 * ApiBridge created before the first page loads. Lifecycle events are passed on: each resume runs
 * the onResume hooks of the registered API specs, and activity results and permission results go
 * to the bridge. On destroy the bridge is torn down before the WebView.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

/**
 * The launcher activity: a root layout holding a WebView that shows the bundled start page, joined
 * to the native APIs through an ApiBridge.
 */
public class BaseActivity extends Activity {
    /**
     * How the activity was opened; null for an ordinary start.
     */
    public enum LaunchMode {
        INTERNAL, LAUNCHER_API
    }

    /**
     * An asset URL, so the first page is read from the APK's assets folder.
     */
    public static final String START_PAGE = "file:///android_asset/index.html";

    /**
     * Set in onCreate from getIntent; before that it is null.
     */
    public Intent intent;
    public LaunchMode launchMode;
    public RelativeLayout rootLayout;
    public WebView webView;
    public ApiBridge bridge;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent = this.getIntent();
        this.rootLayout = new RelativeLayout(this);
        this.webView = new WebView(this);
        // MATCH_PARENT in both directions makes the WebView fill the root layout.
        this.rootLayout.addView(this.webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setContentView(this.rootLayout);
        // The bridge is built before loadUrl, so it already exists when the first page starts
        // loading.
        this.bridge = new ApiBridge(this, this.webView);
        this.webView.loadUrl(this.getStartUrl());
    }

    /**
     * A tapped local notification that carried a URL opens that URL; anything else the start page.
     */
    public String getStartUrl() {
        // The extra is read as a Parcelable and turned into a String with toString. The constant
        // is compared first, so a null action simply fails the test. The URL is used only when the
        // action matches and the extra is present; otherwise START_PAGE is used.
        final Object url = this.getIntent().getParcelableExtra("native_notification_click_url");
        return ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(this.getIntent().getAction()) && url != null) ? url.toString() : START_PAGE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Spec values are cast to ApiClassSpec, and specs with no onResume hook are skipped. Among
        // the specs that registerApis fills, only AIBeacon sets one.
        for (final Object spec : ApiManager.specs.values()) {
            final ApiClassSpec.OnActivityResume onResume = ((ApiClassSpec) spec).onResume;
            if (onResume != null) {
                onResume.resume(this);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on after the framework's own handling, so the bridge can route them to
        // the API that made the request.
        this.bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The bridge goes first, while the WebView it was built on still exists, and
        // super.onDestroy runs last.
        this.bridge.destroy();
        this.webView.destroy();
        super.onDestroy();
    }
}
