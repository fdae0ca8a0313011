/*
 * Activity that shows the page at the URL carried by its launching intent, and takes its launch
 * mode and window title from that intent.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the URL that the launcher API hands it (action "action.VIEW_LAUNCHER", the URL as data,
 * the options in the "webview_options" extra).
 */
public class WebViewActivity extends BaseActivity {
    public static final String ACTION_VIEW_LAUNCHER = "action.VIEW_LAUNCHER";
    public static final String EXTRA_WEBVIEW_OPTIONS = "webview_options";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // launchMode is assigned before super.onCreate, so it already holds LAUNCHER_API during
        // that call; other actions leave it unchanged.
        if (ACTION_VIEW_LAUNCHER.equals(this.getIntent().getAction())) {
            this.launchMode = LaunchMode.LAUNCHER_API;
        }
        super.onCreate(savedInstanceState);
        final ContentsWebViewOption option = (ContentsWebViewOption) this.getIntent().getSerializableExtra(EXTRA_WEBVIEW_OPTIONS);
        if (option != null && option.title != null) {
            this.setTitle(option.title);
        }
    }

    @Override
    public String getStartUrl() {
        final Uri uri = this.getIntent().getData();
        // Without intent data, the base class's start URL is used.
        return (uri != null) ? uri.toString() : super.getStartUrl();
    }
}
