/*
 * Counts started activities to tell when the whole app enters or leaves the foreground, and keeps
 * the most recently started activity. A count moving from 0 to 1 marks a return to the foreground.
 * After the first time, this calls transferRegisterService when auto registration is on, restarts
 * monitoring when the scan operation type is 1, and restarts location collection. A count falling
 * to 0 marks the background, stops cycle detection for the same scan type and again calls the
 * location restart. One shared instance holds this state.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AIBeaconActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final AIBeaconActivityLifecycleCallbacks instance = new AIBeaconActivityLifecycleCallbacks();
    /**
     * Activities started but not yet stopped; Android starts the next activity before stopping the
     * previous one, so switching screens inside the app never passes through 0.
     */
    private int running = 0;
    /**
     * False until the first foreground entry, so app launch itself triggers no restarts.
     */
    private boolean isActivityStarted = false;
    AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
    Activity currentActivity = null;

    private AIBeaconActivityLifecycleCallbacks(){
        super();
        AILog.d("this = " + this);
    }

    @NonNull
    public static AIBeaconActivityLifecycleCallbacks sharedInstance()
    {
        AILog.d("instance = " + AIBeaconActivityLifecycleCallbacks.instance);
        return AIBeaconActivityLifecycleCallbacks.instance;
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity, Bundle bundle){
        AILog.d("activity = " + activity + ", bundle = " + bundle);
    }
    @Override
    public void onActivityDestroyed(@NonNull final Activity activity){
        AILog.d("activity = " + activity);
        // Cleared only when the destroyed activity is the one held, so a newer started activity is
        // kept.
        if( this.currentActivity == activity ){
            this.currentActivity = null;
        }
    }
    @Override
    public void onActivityPaused(@NonNull final Activity activity){
        AILog.d("activity = " + activity);
    }
    @Override
    public void onActivityResumed(@NonNull final Activity activity){
        AILog.d("activity = " + activity);
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle bundle){
        AILog.d("activity = " + activity + ", bundle = " + bundle);
    }

    @Override
    public void onActivityStarted(Activity activity){
        // Example: launching A gives 1 and RETURNED_TO_FOREGROUND with no restarts; starting B
        // over A gives 2 and FOREGROUND; A then stops, leaving 1; Home stops B, reaching 0 and
        // BACKGROUND; reopening B gives 1 again and now runs the restarts.
        ++ running;
        if( running == 1 ){
            AILog.d("returned to foreground");
            this.appStatus = AIBeaconApplication.AppStatus.RETURNED_TO_FOREGROUND;
            if( ! this.isActivityStarted ){
                AILog.d("is first time");
                this.isActivityStarted = true;
            } else {
                AIBeaconManager manager = AIBeaconManager.sharedInstance();
                AILog.d("AIBeaconManager.sharedInstance = " + manager);
                if( manager.isAutoServiceRegistrationEnabled ) {
                    AILog.d("auto service registration is enabled");
                    manager.transferRegisterService();
                }
                if( manager.aiBeaconScanOperationType == 1 ){
                    AILog.d("restart AIBeacon scan");
                    manager.restartAiBeaconMonitoring();
                }
                AILocationManager.sharedInstance().restartCollectingLocationInformation();
            }
        } else if( running > 1 ){
            this.appStatus = AIBeaconApplication.AppStatus.FOREGROUND;
        }
        AILog.d("running = " + running);
        // Holds the most recently started activity until that activity is destroyed.
        this.currentActivity = activity;
        AILog.d("currentActivity = " + this.currentActivity);
    }

    @Override
    public void onActivityStopped(@NonNull final Activity activity) {
        -- running;
        if( running == 0 ){
            AILog.d("moved to background");
            this.appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
            AIBeaconManager manager = AIBeaconManager.sharedInstance();
            AILog.d("AIBeaconManager.sharedInstance = " + manager);
            if( manager.aiBeaconScanOperationType == 1 ){
                AILog.d("stop AIBeacon scan");
                manager.stopCycleAiBeaconDetection();
            }
            AILocationManager.sharedInstance().restartCollectingLocationInformation();
        }
        AILog.d("running = " + running);
    }
}
