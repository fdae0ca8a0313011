/*
 * Serializable options for a page opened in WebViewActivity. For now the only option is the title.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Options of a page that the launcher opens in WebViewActivity, carried as an intent extra.
 */
public final class ContentsWebViewOption implements Serializable {
    /**
     * The activity's title; null keeps the app's label.
     */
    public final String title;

    public ContentsWebViewOption(final String title) {
        this.title = title;
    }

    public static final class Builder {
        public final ContentsWebViewOption build(final Context context, final JSONObject args) {
            // isNull is true both for a missing title and for a JSON null, and either gives a null
            // title. Other values go through optString, so 5 becomes "5".
            return new ContentsWebViewOption(args.isNull("title") ? null : args.optString("title"));
        }
    }
}
