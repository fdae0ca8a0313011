/*
 * Boots the app under Robolectric through BridgeTestSupport, lets the page finish loading, and
 * prints the URL the WebView last loaded along with the function set that finishLoading returns;
 * it asserts nothing.
 */
package jp.co.gallarix.hybridapp.appbase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric (the application, then the launcher activity), lets
 * the page finish loading and prints what it shows. Run with: mvn -Dtest=StartExample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String functionSet = app.finishLoading();
        System.out.println("Loaded page: " + app.webView.getLastLoadedUrl());
        System.out.println("Function set: " + functionSet);
    }
}
