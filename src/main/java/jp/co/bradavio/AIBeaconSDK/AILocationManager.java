/*
 * Runs a single location collector that the server switches on and off. A restart asks the server
 * through getLocationInformationCollectionControl, and handleResponse takes the answer: it posts
 * the stored locations, stops any running updates and registers again when availability is 1.
 * While registered, each delivered Location is handed to AIDatabaseManager.perform for storage.
 * The locationManager field is the only shared state: it is non-null exactly while updates are
 * registered, and restartCollectingLocationInformationAsNecessary uses it to skip a restart.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device's locations for the server when the server asks for them: each location
 * is kept in location_info, and each restart posts what was kept and deletes it once sent.
 */
class AILocationManager {
    /**
     * Created eagerly, so sharedInstance always returns this one object.
     */
    private static final AILocationManager instance = new AILocationManager();
    /** The shortest time (milliseconds) and distance (metres) between two collected locations. */
    static final long MIN_TIME = 60 * 1000L;
    /**
     * Passed straight to requestLocationUpdates as the minimum interval (60 * 1000 = 60000 ms, one
     * minute) and the minimum distance (10 m) between updates.
     */
    static final float MIN_DISTANCE = 10f;

    /** The location manager collecting now, or null while not collecting. */
    private LocationManager locationManager = null;
    /**
     * A single listener instance is kept so that removeUpdates in stopCollecting removes exactly
     * the listener that requestLocationUpdates registered.
     */
    private final LocationListener listener = this::collect;

    private AILocationManager() {
    }

    public static AILocationManager sharedInstance() {
        return AILocationManager.instance;
    }

    /**
     * Asks the server again whether to collect, and starts or stops collecting accordingly.
     */
    public void restartCollectingLocationInformation() {
        AIAPIRequest.getLocationInformationCollectionControl(new PairCallback(this, this));
    }

    /**
     * Restarts collecting only where it is not running yet.
     */
    public void restartCollectingLocationInformationAsNecessary() {
        // Any collector that is running is left alone, so no new server request is made for it.
        if (this.locationManager == null) {
            restartCollectingLocationInformation();
        }
    }

    /**
     * The server's answer to getLocationInformationCollectionControl: what was collected is
     * sent, and collecting runs on while "availability" is 1. Without an answer nothing changes.
     */
    public static void handleResponse(final AILocationManager manager, final AILocationManager other,
            final HashMap json, final Error error) {
        // After an error, both the running collection and the stored rows stay as they were.
        if (error != null) {
            AILog.d("error = " + error.getMessage());
            return;
        }
        // Sending comes first so rows gathered so far leave before collection changes. The stop
        // always runs, so a missing availability (read as 0) or any value other than 1 leaves
        // collection off. It also keeps a second registration from being added next to the first.
        manager.sendCollectedLocationInformation();
        manager.stopCollecting();
        if (AIUtils.getIntFromMap(json, "availability", 0) == 1) {
            manager.startCollecting();
        }
    }

    private void startCollecting() {
        Context context = AIBeaconManager.getContext();
        // Returns without setting the field, so a later
        // restartCollectingLocationInformationAsNecessary tries again.
        if (context == null) {
            return;
        }
        boolean fine = AIUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // GPS is chosen only with fine permission and an enabled GPS provider; in every other case
        // the network provider is used.
        String provider = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // && binds tighter than ||. Collection is refused when neither fine nor coarse permission
        // is held, or when the chosen provider is off. Example: coarse permission only, with the
        // network provider disabled, logs and returns.
        if (!fine && !AIUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !locationManager.isProviderEnabled(provider)) {
            AILog.d("location is not permitted or off");
            return;
        }
        // Updates are delivered on the main looper. The permission needed for this call was
        // checked just above.
        locationManager.requestLocationUpdates(provider, AILocationManager.MIN_TIME, AILocationManager.MIN_DISTANCE,
                this.listener, Looper.getMainLooper());
        // The field is set only after registration, so every early return above leaves it null.
        this.locationManager = locationManager;
    }

    private void stopCollecting() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.listener);
            this.locationManager = null;
        }
    }

    private void collect(final Location location) {
        // Location.getTime is in milliseconds and is divided down to whole seconds, e.g. 90500 ms
        // becomes 90. The value is wrapped in an array because insertLocationInfo takes rows as an
        // array.
        final AILocationInfo[] info = {new AILocationInfo(location.getLatitude(), location.getLongitude(), location.getTime() / 1000L)};
        AIDatabaseManager.perform(() -> AIDatabaseManager.insertLocationInfo(info));
    }

    /**
     * Posts the kept locations as {"locations":[{"lat","lon","time"}]} and deletes them once the
     * server has taken them.
     */
    private void sendCollectedLocationInformation() {
        AIDatabaseManager.perform(() -> {
            // Reads one batch of at most maxNumberOfRecordsProcessedAtOnce rows, starting at
            // offset 0.
            AILocationInfo[] rows = AIDatabaseManager.getLocationInfo(0, AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce);
            // When nothing is stored, no request is made.
            if (rows.length == 0) {
                return;
            }
            JSONArray locations = new JSONArray();
            // A one-element array lets the lambdas record an error, since captured locals must be
            // effectively final. Success is judged by what the callback has set when the send call
            // returns.
            final Error[] failure = {null};
            try {
                for (AILocationInfo row : rows) {
                    locations.put(new JSONObject().put("lat", row.lat).put("lon", row.lon).put("time", row.time));
                }
                AIAPIRequest.sendLocationInformation(new JSONObject().put("locations", locations), error -> failure[0] = error, true);
            } catch (JSONException e) {
                // A JSON build failure counts as an unsent batch, so the rows stay stored for the
                // next restart.
                failure[0] = new Error(e.getMessage());
            }
            if (failure[0] == null) {
                // Deletes the same window that was read (offset 0, rows.length rows). Rows are
                // removed only after a send without error, so unsent rows are tried again on the
                // next restart.
                AIDatabaseManager.deleteLocationInfo(0, rows.length);
            } else {
                AILog.d("locations not sent: " + failure[0].getMessage());
            }
        });
    }
}
