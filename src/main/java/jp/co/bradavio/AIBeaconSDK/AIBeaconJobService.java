/*
 * Job entry point that, once a context and the required permissions are present, starts the
 * service and hands it a step that restarts location collection and detection; restartServices
 * runs that step directly, without those checks.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class AIBeaconJobService extends JobService {

    public static void restartServices(){
        AIBeaconJobService.restartLocationAndDetection();
    }

    /**
     * 位置情報とAIBeaconの検知を再起動する
     */
    static private void restartLocationAndDetection(){

        // 位置情報を取得する
        AILocationManager.sharedInstance().restartCollectingLocationInformationAsNecessary();

        // AIBeacon検知を行う
        AIBeaconManager.sharedInstance().restartAiBeaconDetection();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AILog.d("params = " + params);
        Context context = AIBeaconManager.getContext();
        AILog.d("context = " + context );
        if( context == null ){
            return false;
        }

        if( ! AIBeaconPermissions.checkRequiredPermissions( context, 0 ) ){
            AILog.d("required permission not granted");
            return false;
        }

        AIBeaconManager.startAiBeaconService( true, () -> restartLocationAndDetection() );

        // Returning false ends the job as soon as this method returns, so work the service start
        // leaves running is not held open by the job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AILog.d("params = " + params);
        // False asks the system not to reschedule a stopped job.
        return false;
    }
}
