/*
 * Loads contents_config.json from the assets once per process and keeps the parsed ContentsConfig.
 * Calls are synchronized, and a failed load is retried on the next call.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the bundled contents config (assets/contents_config.json) once and keeps it.
 */
public final class ContentsManager {
    public static final String CONFIG_ASSET = "contents_config.json";

    /**
     * The holder class is loaded on first use of getInstance, so the single instance is created
     * lazily.
     */
    public static final class InstanceHolder {
        public static final ContentsManager instance = new ContentsManager();
    }

    public ContentsConfig contentsConfig;

    public static ContentsManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns null when the asset is missing or is not a JSON object.
     */
    public synchronized ContentsConfig getContentsConfig(final Context context) {
        // A failure leaves the field null, so a later call reads the asset again.
        if (this.contentsConfig == null) {
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Copies the stream in chunks of up to 4096 bytes until read stops returning a
                // positive count.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 before parsing. A missing asset throws
                // IOException and text that is not an object throws JSONException, and both go to
                // the catch below.
                this.contentsConfig = new ContentsConfig(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // Try-with-resources has already closed the stream when this return runs.
                return null;
            }
        }
        return this.contentsConfig;
    }
}
