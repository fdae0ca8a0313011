/*
 * Singleton that stores contact records and uploads them in batches on a timer. collectContactInfo
 * inserts each record through AIDatabaseManager.perform. startCollectionOfContactInfo starts a
 * daemon Timer that fires every serverTransmissionCycle seconds. Each tick, unless an upload is
 * still running, reads batches of maxNumberOfRecordsProcessedAtOnce records, groups them by unit
 * id into JSON, and sends each batch with AIAPIRequest. An empty batch deletes the stored records
 * and clears isSendingToServer. A send error stops the loop early and leaves the records in place.
 * That flag is shared between the timer thread and the block run by AIDatabaseManager.perform.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIContactInfoManager {
    private static AIContactInfoManager instance = new AIContactInfoManager();

    /**
     * Values are in seconds: the default of 3600 is one hour, and the minimum is 15.
     */
    static final int defaultServerTransmissionCycle = 3600;
    static final int minimumServerTransmissionCycle = 15;

    int serverTransmissionCycle = AIContactInfoManager.defaultServerTransmissionCycle;
    private Timer serverTransmissionTimer;
    /**
     * Volatile because it is read on the timer thread and cleared inside the perform block.
     */
    private volatile boolean isSendingToServer = false;

    private AIContactInfoManager() {
        AIContactInfoManager.DebugLog("instance created");
        AIContactInfoManager.DebugLog("defaultServerTransmissionCycle = " + AIContactInfoManager.defaultServerTransmissionCycle);
        AIContactInfoManager.DebugLog("minimumServerTransmissionCycle = " + AIContactInfoManager.minimumServerTransmissionCycle);

        AIContactInfoManager.DebugLog("serverTransmissionCycle = " + serverTransmissionCycle);
        this.serverTransmissionTimer = null;
    }

    public static AIContactInfoManager sharedInstance() {
        return AIContactInfoManager.instance;
    }

    private static void DebugLog(String text) {
        if (AIUtils.getBuildConfigBoolean("DEBUG_AIContactInfoManager")) {
            AILog.d(text, 1);
        }
    }

    /**
     * Clamps to the minimum, so 10 becomes 15. A changed value restarts the timer, which also
     * starts it if it was never started. An unchanged value leaves the timer as it is.
     */
    public void setServerTransmissionCycle(int value) {
        int previousServerTransmissionCycle = serverTransmissionCycle;
        if (value < AIContactInfoManager.minimumServerTransmissionCycle) {
            value = AIContactInfoManager.minimumServerTransmissionCycle;
        }
        serverTransmissionCycle = value;
        if (previousServerTransmissionCycle != serverTransmissionCycle) {
            // 周期が変わった場合はタイマーを再起動する
            stopServerTransmissionTimer();
            startServerTransmissionTimer();
        }
    }

    public void startCollectionOfContactInfo() {
        AIContactInfoManager.DebugLog("invoke");
        this.startServerTransmissionTimer();
    }

    private void startServerTransmissionTimer() {
        // Idempotent: a second call while a timer exists only logs.
        if (instance.serverTransmissionTimer == null) {
            AIContactInfoManager.DebugLog("server transmission timer start");
            // Example: 3600 s × 1000 = 3,600,000 ms. The first run comes after one full period,
            // not right away.
            long milliSeconds = AIUtils.doubleToLong(instance.serverTransmissionCycle * 1000);
            // A daemon thread, so the timer does not keep the process alive.
            Timer timer = new Timer(true);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Skips the tick while the previous upload is still running, so batches from
                    // two ticks never run at once.
                    if (AIContactInfoManager.isTransmitting(AIContactInfoManager.getInstance())) {
                        AIContactInfoManager.log("currently transmitting");
                    } else {
                        AIContactInfoManager.runServerTransmissionTimerTask(AIContactInfoManager.getInstance());
                    }
                }
            }, milliSeconds, milliSeconds);
            instance.serverTransmissionTimer = timer;
        } else {
            AIContactInfoManager.DebugLog("server transmission timer has already started");
        }
    }

    public static void collectContactInfo(AIContactInfo contactInfo) {
        AIContactInfoManager.DebugLog("invoke");

        AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
            @Override
            public void run() {
                long rowId = AIDatabaseManager.insertContactInfo(contactInfo);
                AIContactInfoManager.log("insereted last row id: " + rowId);
            }
        });
    }

    private static AIDataManager.SendableDataObject getSendableDataObject(long offset, long limit){
        AIContactInfoManager.DebugLog("invoke");

        JSONObject resultJson = new JSONObject();
        AIDataManager.SendableDataObject dataObject = new AIDataManager.SendableDataObject();
        // Reads one page of stored records, starting at offset and taking up to limit.
        AIContactInfo[] results = AIDatabaseManager.getContactInfo(offset, limit);

        AIContactInfoManager.DebugLog("results.length = " + results.length);
        for(AIContactInfo contactInfo: results){
            String unitId = contactInfo.unitId();
            try{
                // Groups by unit id. Example: two records for "A" and one for "B" give
                // {"A":[{...},{...}],"B":[{...}]}, where each entry holds range (the proximity),
                // rssi and time.
                if (!resultJson.has(unitId)) {
                    resultJson.put(unitId, new JSONArray());
                }

                resultJson.getJSONArray(unitId).put(new JSONObject()
                {{
                    put("range", contactInfo.proximity);
                    put("rssi", contactInfo.rssi);
                    put("time", contactInfo.time);
                }});
            } catch(JSONException e){
                AIContactInfoManager.DebugLog("JSONException: message = " + e.getMessage());
            }
        }
        dataObject.count = results.length;
        dataObject.jsonObject = resultJson;

        AIContactInfoManager.DebugLog("dataObject.count = " + dataObject.count);
        return dataObject;
    }

    private AIDataManager.SentResults sendCollectedContactInfo(long offset, long limit){
        AIContactInfoManager.DebugLog("invoke");

        AIDataManager.SendableDataObject dataObject = getSendableDataObject(offset, limit);

        AIContactInfoManager.DebugLog("sendableDataObject.count = " + dataObject.count);
        JSONObject jsonObject = dataObject.jsonObject;
        // End of data is judged by the JSON keys, not by the count, so a page where every record
        // failed counts as the end.
        if(jsonObject.length() == 0){
            AIContactInfoManager.DebugLog("no contact info to send");
            return new AIDataManager.SentResults().setCode(AIDatabaseManager.SentResultCode.EndOfData);
        }

        AIContactInfoManager.DebugLog("jsonObject.length = " + jsonObject.length());
        // Only the error field of the response is used: null means success.
        Error error = AIAPIRequest.sendContactInfo(jsonObject, null, true).error;

        if (error == null) {
            AIContactInfoManager.DebugLog("success");
        } else {
            AIContactInfoManager.DebugLog("failed: error = " + error.getMessage());
        }
        if (error != null) {
            return new AIDataManager.SentResults().setCode(AIDatabaseManager.SentResultCode.Error).setError(error);
        } else {
            return new AIDataManager.SentResults().setCode(AIDatabaseManager.SentResultCode.ContinueSending);
        }
    }

    public static AIDataManager.SentResults sendContactInfoBatch(AIContactInfoManager contactInfoManager, long offset) {
        long limit = AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce;
        return contactInfoManager.sendCollectedContactInfo(offset, limit);
    }

    private void serverTransmissionTimerTask() {
        AIContactInfoManager.DebugLog("invoke");

        // Set before the work is handed to AIDatabaseManager.perform, so a tick that fires
        // meanwhile sees the upload as running.
        AIContactInfoManager.instance.isSendingToServer = true;

        AIDatabaseManager.perform(new AIDatabaseManager.PerformBlock() {
            @Override
            public void run() {
                AIContactInfoManager.log("begin task");
                AIContactInfoManager.log("thread = " + Thread.currentThread());
                long offset = 0;

                while (true) {
                    AIDataManager.SentResults ret = sendContactInfoBatch(AIContactInfoManager.getInstance(), offset);
                    AIContactInfoManager.log("ret = " + ret);
                    AIContactInfoManager.log("error = " + ret.error);

                    // Records are not deleted during the loop, so pages are read by advancing the
                    // offset: 0, N, 2N and so on, where N is maxNumberOfRecordsProcessedAtOnce.
                    if (ret.code == AIDatabaseManager.SentResultCode.ContinueSending) {
                        offset += AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce;
                    } else if (ret.code == AIDatabaseManager.SentResultCode.Error) {
                        AIContactInfoManager.log("error task");
                        // On error, nothing is deleted, so every stored record is offered again on
                        // the next tick.
                        clearTransmittingFlag(AIContactInfoManager.getInstance());

                        return;
                    }

                    if (ret.code == AIDatabaseManager.SentResultCode.EndOfData) {
                        AIContactInfoManager.log("end of data");
                        offset = 0;
                        // Deletes from offset 0 up to 1,000,000 rows once every page has been
                        // sent.
                        long limit = 100000 * 10; // 1,000,000
                        AIDatabaseManager.deleteContactInfo(offset, limit);

                        clearTransmittingFlag(AIContactInfoManager.getInstance());
                        AIContactInfoManager.log("end task");
                        return;
                    }
                }
            }
        });
    }

    private void stopServerTransmissionTimer() {
        if (instance.serverTransmissionTimer != null) {
            AIContactInfoManager.DebugLog("server transmission timer stop");
            instance.serverTransmissionTimer.cancel();
            instance.serverTransmissionTimer = null;
        } else {
            AIContactInfoManager.DebugLog("server transmission timer not started");
        }
    }
    /**
     * Static wrappers used by the anonymous TimerTask and PerformBlock to reach the singleton.
     */
    public static void log(String text) {
        AIContactInfoManager.DebugLog(text);
    }

    public static AIContactInfoManager getInstance() {
        return instance;
    }

    public static boolean isTransmitting(AIContactInfoManager contactInfoManager) {
        return contactInfoManager.isSendingToServer;
    }

    public static void runServerTransmissionTimerTask(AIContactInfoManager contactInfoManager) {
        contactInfoManager.serverTransmissionTimerTask();
    }

    public static void clearTransmittingFlag(AIContactInfoManager contactInfoManager) {
        contactInfoManager.isSendingToServer = false;
    }
}
