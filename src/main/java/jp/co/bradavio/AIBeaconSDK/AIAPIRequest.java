/*
 * Wraps each backend call the SDK makes as a static method that checks its preconditions, builds a
 * request, and hands it to AIAPIManager.request with a callback that turns the AIAPIResponse into
 * the caller's completion arguments. Most calls first read the device UUID stored under
 * "AndroidUUID" in the SDK's SharedPreferences; registerService is the method that derives and
 * writes that value, and every other method except getAIBeaconServiceUUID stops with "uuid is
 * empty" until it has run. Requests take one of two shapes: a single "req" form parameter built by
 * AIAPIManager.createRequestData from a comma-joined data string or JSON object, or custom headers
 * plus a raw JSON body for the Since20180515 request type. Early failures invoke completion right
 * away on the calling thread and then return, so completion fires exactly once on each path. The
 * sendLocationInformation and sendContactInfo overloads that take a boolean can also run
 * synchronously and return a ResultContainer.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so instances carry no state and every call
 * works only from its arguments, AIBeaconManager and the stored preferences.
 */
class AIAPIRequest {

    public AIAPIRequest() {}

    /**
     * Reads the build-config flag on every call instead of caching it. When the flag is false,
     * nothing is written and the message is dropped.
     */
    private static void DebugLog(String message)
    {
        final boolean DEBUG = AIUtils.getBuildConfigBoolean("DEBUG_AIAPIRequest");
        if (DEBUG) AILog.d(message, 1);
    }

    /**
     * Public entry to the same flag-gated logging; the methods below use it and DebugLog
     * interchangeably.
     */
    public static void logMessage(String message)
    {
        DebugLog(message);
    }

    /**
     * Needs no stored device UUID. Completion receives one value: the adjusted UUID on success, or
     * null for every failure (payload build error, transport error, "0" reply, invalid format), so
     * a caller cannot tell the causes apart.
     */
    public static void getAIBeaconServiceUUID(
            final AICallbacks.WithString completion
    ) {
        String info = "invoke";
        logMessage(info);

        // A null result means the encoded payload could not be produced; completion is then called
        // synchronously with null before any network work starts.
        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        put("mode", "uuid");
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null);
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        // Plain format makes the raw reply available in response.responseText instead of a parsed
        // JSON object.
        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                String resultUUID = null;
                if (result) {
                    String responseText = response.responseText;
                    logMessage("responseText = " + responseText);

                    // The literal reply "0" is the server's failure marker; any other text goes on
                    // to UUID validation.
                    if (responseText.equals("0")) {
                        // failure
                        String errDesc = "error: could not get UUID (return is failure)";
                        AILog.d(errDesc);

                    }
                    else {
                        // success

                        if (!AIUtils.validateUUID(responseText)) {
                            String errDesc = "error: invalid UUID";
                            AILog.d(errDesc);
                        }
                        else {

                            logMessage("success");

                            // Only a reply that passes validateUUID reaches this point, and it is
                            // normalised by adjustUUID before being returned. On every other
                            // branch resultUUID stays null.
                            resultUUID = AIUtils.adjustUUID(responseText);
                        }
                    }
                }
                else {
                    // The completion type carries only a string, so the transport error is logged
                    // here and not passed on.
                    Throwable error = response.error;
                    AILog.d("error: " + error);
                }

                logMessage("uuid = " + resultUUID);

                if (completion != null) completion.call(resultUUID);
            }
        };

        // A form request whose single "req" field holds the payload; no custom headers or request
        // type are set, unlike the header-based calls below.
        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Get/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        // The returned response is ignored; the result reaches the caller only through the
        // callback.
        AIAPIManager.request(args);

    }

    /**
     * Sends the stored device UUID as an X-AIB-DEVICE-UUID header merged into the common headers,
     * with no body. Completion gets either a map that contains "availability" with a null error,
     * or a null map with an error.
     */
    public static void getLocationInformationCollectionControl(
            final AICallbacks.WithHashMapError completion
    ) {
        String info = "invoke";
        logMessage(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("context is null"));
            return;
        }

        // Empty when registerService has not stored a UUID yet or preferences are unavailable;
        // both cases end here with "uuid is empty".
        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("uuid is empty"));
            return;
        }

        // getCommonRequestHeader merges the device header into the shared header set.
        // getPushNotificationDetail, by contrast, sends the device header alone.
        final Map<String, String> customHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {
                    {
                        put("X-AIB-DEVICE-UUID", uuid);
                    }
                }
        );

        // Json format makes response.jsonObject available; it is converted to a HashMap on
        // success.
        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;
        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                HashMap<String, Object> responseObject = null;
                Error error = null;

                if (result) {

                    responseObject = response.jsonObject.toHashMap();
                    logMessage("responseObject = " + responseObject);

                    // A reply lacking "availability" counts as an API error even when transport
                    // succeeded. The server's "error" value is appended when present, e.g.
                    // {"error":"denied"} produces "api error: denied". The map is then cleared so
                    // completion never receives a map together with an error.
                    if ( responseObject == null || !responseObject.containsKey("availability") ) {

                        String errDesc = "api error: ";
                        if (responseObject != null && responseObject.containsKey("error")) errDesc += responseObject.get("error");
                        error = new Error(errDesc);

                        logMessage("error = " + errDesc);

                        responseObject = null;
                    }
                    else {

                        // success

                        logMessage("success");
                    }

                } else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    // The response's own error object is forwarded unchanged, while the log line
                    // above uses only its message or "unknown error".
                    error = response.error;
                }

                if (completion != null) completion.call(responseObject, error);
            }
        };

        // Uses the Since20180515 request type with headers and an explicitly null body; no form
        // parameters are set.
        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Gps/get-control/").
                setRequestType(AIAPIManager.RequestType.Since20180515).setCustomHeaders(customHeaders).setRequestBody(null).
                setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Packs the message and build numbers into the data string together with a fixed third field.
     * For example, msgId 42 and buildNo 7 give "42,7,1".
     */
    public static void getPushNotificationDetail(
            final int msgId,
            final int buildNo,
            final AICallbacks.WithHashMapError completion
    ) {
        String info = "invoke";
        logMessage(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("context is null"));
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("uuid is empty"));
            return;
        }

        final String data = msgId + "," + buildNo + ",1";
        DebugLog("data = " + data);

        // A plain header map, not merged with the common headers, sent alongside the "req" form
        // parameter.
        final Map<String, String> customHeaders = new HashMap<String, String>() {
            {
                put("X-AIB-DEVICE-UUID", uuid);
            }
        };

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        put("data", data);
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                HashMap<String, Object> responseObject = null;
                Error error = null;

                // Any successful JSON body is passed through without checking its fields, so
                // completion can receive any map with a null error.
                if (result) {

                    responseObject = response.jsonObject.toHashMap();
                    logMessage("responseObject = " + responseObject);
                } else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(responseObject, error);
            }
        };

        // Goes to a separate push service host, not the node API host used by the other calls, and
        // sends both custom headers and form parameters.
        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://push.api.example/Sns/get-detail/").
                setCustomHeaders(customHeaders).setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Returns "" rather than null when preferences cannot be obtained or the key has never been
     * written, which lets callers test with AIUtils.isEmpty alone.
     */
    private static String getStoredAndroidUuid(Context context)
    {
        SharedPreferences sharedPreference = AIUtils.getSharedPreference(context);
        return sharedPreference != null ? sharedPreference.getString("AndroidUUID", "") : "";
    }

    /**
     * Runs in two stages. It checks both contexts synchronously, then asynchronously looks up the
     * advertising ID, derives and stores the device UUID, and posts the registration. Completion
     * gets null on success, or an Error for a missing context, an empty derived UUID, a payload
     * failure, a transport failure or an empty reply.
     */
    public static void registerService(
            final String registrationToken,
            final AICallbacks.WithError completion
    ) {
        String info = "invoke";
        DebugLog(info);

        info = "registrationToken = " + registrationToken;
        DebugLog(info);

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("context is null"));
            return;
        }

        info = "context = " + context;
        DebugLog(info);

        // The application context is used only for the advertising-ID lookup; the ordinary context
        // serves the Android ID and preferences below.
        Context appContext = AIBeaconManager.getApplicationContext();
        if (appContext == null) {
            String errDesc = "error: appContext is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("appContext is null"));
            return;
        }

        info = "appContext = " + appContext;
        DebugLog(info);

        // getAdId reports back through this callback, so registerService itself returns before any
        // of the following steps run.
        AIUtils.getAdId(appContext, new AICallbacks.WithString(){
            public void call(String aaid) {
                logMessage("aaid = " + aaid);

                // Null becomes "" so the first data field below is empty instead of the text
                // "null".
                String aiBeaconDeviceUUID = aaid != null ? aaid : "";

                logMessage("aiBeaconDeviceUUID = " + aiBeaconDeviceUUID);

                String androidId = AIUtils.getAndroidId(context, "");

                logMessage("androidId = " + androidId);

                // The AAID is preferred when non-empty. When it is null or "", the Android ID is
                // used instead, e.g. aaid null gives originUUID = androidId.
                String originUUID;
                if (!AIUtils.isEmpty(aaid)) {

                    logMessage("originUUID is AAID (Android Advertising ID)");

                    originUUID = aaid;
                }
                else {
                    logMessage("originUUID is Android ID");

                    originUUID = androidId;
                }

                logMessage("originUUID = " + originUUID);

                // genUUID turns the chosen identifier into the device UUID. An empty result, which
                // can happen when both sources are empty, stops registration with "Unexpected
                // Error (2)".
                final String androidUUID = AIUtils.genUUID(originUUID);

                logMessage("androidUuid = " + androidUUID);

                if (AIUtils.isEmpty(androidUUID)) {

                    String errDesc = "androidUuid is empty";
                    logMessage(errDesc);

                    String error = "error: Unexpected Error (2)";
                    AILog.d(error);

                    if (completion != null) completion.call(new Error("Unexpected Error (2)"));
                    return;
                }

                // commit writes synchronously before the request is built, so the UUID is stored
                // even if the registration request later fails. If preferences are null, nothing
                // is stored, but the request is still sent.
                SharedPreferences sharedPreference = AIUtils.getSharedPreference(context);
                if (sharedPreference != null) {
                    // Besides AndroidUUID, the raw AAID and Android ID are kept under two further
                    // keys.
                    sharedPreference.edit().
                            putString("AndroidUUID", androidUUID).
                            putString("mA6SZVdQtyg95hy8", aaid).
                            putString("b6T3EF29BcGUu3mE", androidId).
                            commit();
                }

                // Four comma-separated fields: AAID (or ""), derived UUID, registration token,
                // Android ID. With no AAID, the value starts with a comma, e.g.
                // ",<uuid>,<token>,<androidId>".
                final String data = aiBeaconDeviceUUID + "," + androidUUID + "," + registrationToken + "," + androidId;
                logMessage("data = " + data);

                final String req = AIAPIManager.createRequestData(
                        new HashMap<String, Object>() {
                            {
                                put("data", data);
                            }
                        }
                );
                if (req == null) {
                    String errDesc = "error: req is null";
                    AILog.d(errDesc);
                    if (completion != null) completion.call(new Error("req is null"));
                    return;
                }

                final HashMap<String, Object> params = new HashMap<String, Object>() {
                    {
                        put("req", req);
                    }
                };

                final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
                final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
                    public void call(AIAPIResponse response) {
                        boolean result = response.result;
                        logMessage("result = " + result);

                        Error error = null;

                        if (result) {

                            String responseText = response.responseText;
                            logMessage("responseText = " + responseText);

                            // Any non-empty reply counts as success and only an empty body is an
                            // API error, which is looser than the exact "1" check used by the
                            // custom-parameter and location calls.
                            if (!responseText.isEmpty()) {

                                logMessage("success");
                            }
                            else {

                                String errDesc = "api error";

                                AILog.d("error: " + errDesc);

                                error = new Error(errDesc);
                            }

                        } else {
                            Throwable errorThrown = response.error;
                            String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                            AILog.d(errDesc);

                            error = response.error;
                        }

                        if (completion != null) completion.call(error);
                    }
                };

                final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Areg/").
                        setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

                AIAPIManager.request(args);

            }
        });

    }

    /**
     * Sends only the stored UUID. Success depends solely on transport, and the reply body is never
     * read.
     */
    public static void restartGlobalNotification(
            final AICallbacks.WithError completion
    ) {
        String info = "invoke";
        DebugLog(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("context is null"));
            return;
        }

        String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("uuid is empty"));
            return;
        }

        // The trailing comma makes a two-field value with an empty second field, e.g. "abc"
        // becomes "abc,".
        final String data = uuid + ",";
        info = "data = " + data;
        DebugLog(info);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        put("data", data);
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                // response.result alone decides the outcome; responseText is not inspected.
                if (result) {
                    logMessage("success");
                } else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Apush/reset-global-notification/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Same payload shape and outcome rules as restartGlobalNotification but a different endpoint:
     * the stored UUID plus a trailing comma, judged by transport success alone.
     */
    public static void sendActiveUser(
            final AICallbacks.WithError completion
    ) {
        String info = "invoke";
        DebugLog(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("context is null"));
            return;
        }

        String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("uuid is empty"));
            return;
        }

        final String data = uuid + ",";
        info = "data = " + data;
        DebugLog(info);

        final String req = AIAPIManager.createRequestData(
            new HashMap<String, Object>() {
                {
                    put("data", data);
                }
            }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;

        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                if (result) {
                    logMessage("success");
                } else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Ping/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Checks run in order context, stored UUID, then contactInfo, so a missing UUID is reported
     * even when contactInfo is also null. Completion receives the parsed JSON reply or an error.
     */
    public static void sendContactInfo(
            final AIContactInfo contactInfo,
            final AICallbacks.WithHashMapError completion
    ) {
        String info = "invoke";
        logMessage(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("context is null"));
            return;
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("uuid is empty"));
            return;
        }

        info = "contactInfo = " + contactInfo;
        logMessage(info);

        // Checked after logging, so the log shows "contactInfo = null" before the error line.
        if (contactInfo == null) {
            String errDesc = "error: contactInfo is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("contactInfo is null"));
            return;
        }

        // Five fields with the UUID second. For example, unitId 3, proximity 1, rssi -60 and
        // stayedTime 10 give "3,<uuid>,1,-60,10".
        final String data =
                contactInfo.unitId + "," +
                        uuid + "," +
                        contactInfo.proximity + "," +
                        contactInfo.rssi + "," +
                        contactInfo.stayedTime;

        info = "data = " + data;
        logMessage(info);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        put("data", data);
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(null, new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;

        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                HashMap<String, Object> root = null;
                Error error = null;

                if (result) {

                    // The parsed body is returned as is, with no key checks, unlike
                    // getLocationInformationCollectionControl.
                    root = response.jsonObject.toHashMap();
                    logMessage("root = " + root);
                }
                else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(root, error);
            }
        };

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Ab/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Builds {"uuid": <stored uuid>, "params": {...}} from the shared manager's customParameters
     * and posts it as the "req" payload. Success requires the reply to be exactly "1".
     */
    public static void sendCustomParameters(
            final AICallbacks.WithError completion
    ) {
        String info = "invoke";
        logMessage(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("context is null"));
            return;
        }

        // Fetched before the UUID check, but it is only used once that check passes.
        final AIBeaconManager sharedInstance = AIBeaconManager.sharedInstance();
        info = "AIBeaconManager.sharedInstance = " + sharedInstance;
        logMessage(info);

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("uuid is empty"));
            return;
        }

        // The map is read at call time; parameters added after this point are not part of this
        // request.
        Map<String, Object> customParameters = sharedInstance.customParameters;

        logMessage("" + customParameters.size() + " CustomParameters");

        final JSONObject data = new JSONObject();

        // Any JSONException aborts the whole send with "data parameter error". In org.json, this
        // happens for a null name or a non-finite number value, among other cases.
        try {
            data.put("uuid", uuid);

            JSONObject params = new JSONObject();

            Set<Map.Entry<String, Object>> entrySet = customParameters.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String name = entry.getKey();
                Object value = entry.getValue();

                logMessage("put param: " + name + " = " + value);

                // In org.json, putting a null value removes the name, so null-valued custom
                // parameters do not appear in the sent object.
                params.put(name, value);
            }

            data.put("params", params);

        } catch (JSONException e) {
            String message = e.getMessage();
            logMessage("JSONException: message = " + message);

            String errDesc = "error: data parameter error";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("data parameter error"));
            return;
        }

        info = "data = " + data.toString();
        logMessage(info);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        // The JSONObject itself is placed in the map, unlike the other calls,
                        // which pass a ready-made string.
                        put("data", data);
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                if (result) {

                    String responseText = response.responseText;
                    logMessage("responseText = " + responseText);

                    // Only the exact text "1" is success; anything else, including an empty body,
                    // becomes "api error".
                    if (responseText.equals("1")) {

                        // success

                        logMessage("success");
                    }
                    else {
                        String errDesc = "api error";

                        AILog.d("error: " + errDesc);

                        error = new Error(errDesc);
                    }

                }
                else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Areg/custom-params/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Asynchronous form: it delegates with isSynchronous false, and the returned ResultContainer
     * is discarded.
     */
    public static void sendLocationInformation(
            final JSONObject requestBodyJson,
            final AICallbacks.WithError completion
    ) {

        sendLocationInformation(requestBodyJson, completion, false);

    }

    /**
     * Sends the stored UUID and the message ID as decimal text, e.g. "abc,123". Success depends
     * only on transport.
     */
    public static void stopGlobalNotification(
          final long messageId,
          final AICallbacks.WithError completion
    ) {
        String info = "invoke";
        DebugLog(info);

        Context context = AIBeaconManager.getContext();
        if (context == null) {
            String errDesc = "error: context is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("context is null"));
            return;
        }

        String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            String errDesc = "error: uuid is empty";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("uuid is empty"));
            return;
        }

        final String data = uuid + "," + messageId;
        info = "data = " + uuid;
        logMessage(info);

        final String req = AIAPIManager.createRequestData(
                new HashMap<String, Object>() {
                    {
                        put("data", data);
                    }
                }
        );
        if (req == null) {
            String errDesc = "error: req is null";
            AILog.d(errDesc);
            if (completion != null) completion.call(new Error("req is null"));
            return;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("req", req);
            }
        };

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse() {
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                if (result) {
                    logMessage("success");
                }
                else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Apush/stop-global-notification/").
                setParameters(params).setResponseFormat(responseFormat).setCallback(callback);

        AIAPIManager.request(args);

    }

    /**
     * Posts the caller's JSON as the raw body with the device UUID header. The outcome is reported
     * both through completion and through the returned ResultContainer. In synchronous mode the
     * flag is forwarded to AIAPIManager, and whatever response request returns feeds the
     * container.
     */
    public static AICallbacks.ResultContainer sendLocationInformation(
            final JSONObject requestBodyJson,
            final AICallbacks.WithError completion,
            final boolean isSynchronous
    ) {
        String info = "invoke";
        DebugLog(info);

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            info = "context is null";
            DebugLog(info);
            Error error = new Error(info);
            if (completion != null) completion.call(error);
            // Early failures call completion and also return a container holding the same Error,
            // so callers see it whichever channel they use.
            return (new AICallbacks.ResultContainer()).setError(error);
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            info = "uuid is empty";
            DebugLog(info);
            Error error = new Error(info);
            if (completion != null) completion.call(error);
            return (new AICallbacks.ResultContainer()).setError(error);
        }

        final Map<String, String> customHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {
                    {
                        put("X-AIB-DEVICE-UUID", uuid);
                    }
                }
        );

        String requestBodyString = requestBodyJson.toString();

        // getBytes() without a charset argument encodes with the platform default charset.
        final byte[] requestBody = requestBodyString.getBytes();

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                if (result) {

                    String responseText = response.responseText;
                    logMessage("responseText = " + responseText);

                    // A reply other than exactly "1" is turned into "api error" here. This error
                    // reaches only completion, not the returned container.
                    if (responseText.equals("1")) {

                        // success

                        logMessage("success");
                    }
                    else {
                        String errDesc = "api error";

                        AILog.d("error: " + errDesc);

                        error = new Error(errDesc);
                    }

                }
                else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        info = "start request";
        DebugLog(info);

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Gps/post-location/").
                setRequestType(AIAPIManager.RequestType.Since20180515).setCustomHeaders(customHeaders).setRequestBody(requestBody).
                setResponseFormat(responseFormat).setCallback(callback).setSynchronous(isSynchronous);

        // Only the Error carried by the returned response reaches the container; the "api error"
        // built in the callback does not.
        AIAPIResponse apiResponse = AIAPIManager.request(args);

        // When request returns null, the container holds a null error. A synchronous caller can
        // therefore see no error in the container while completion received "api error".
        AICallbacks.ResultContainer resultContainer = (new AICallbacks.ResultContainer()).setError(apiResponse == null ? null : apiResponse.error);
        return resultContainer;
    }

    /**
     * Asynchronous form: it delegates with isSynchronous false and ignores the returned container.
     */
    public static void sendContactInfo(
            final JSONObject requestBodyJson,
            final AICallbacks.WithError completion
    ) {

        sendContactInfo(requestBodyJson, completion, false);

    }

    /**
     * Same flow and result rules as the synchronous sendLocationInformation: the caller's JSON
     * goes to a different endpoint as the raw body, with the device UUID in the header.
     */
    public static AICallbacks.ResultContainer sendContactInfo(
            final JSONObject requestBodyJson,
            final AICallbacks.WithError completion,
            final boolean isSynchronous
    ) {
        String info = "invoke";
        DebugLog(info);

        final Context context = AIBeaconManager.getContext();
        if (context == null) {
            info = "context is null";
            DebugLog(info);

            Error error = new Error(info);
            if (completion != null) completion.call(error);

            return (new AICallbacks.ResultContainer()).setError(error);
        }

        final String uuid = getStoredAndroidUuid(context);
        if (AIUtils.isEmpty(uuid)) {
            info = "uuid is empty";
            DebugLog(info);

            Error error = new Error(info);
            if (completion != null) completion.call(error);

            return (new AICallbacks.ResultContainer()).setError(error);
        }

        // This value is only logged; no data string is sent, because the UUID travels in the
        // X-AIB-DEVICE-UUID header.
        info = "data = " + uuid + ",";
        DebugLog(info);

        final Map<String, String> customHeaders = AIAPIManager.getCommonRequestHeader(
                new HashMap<String, String>() {
                    {
                        put("X-AIB-DEVICE-UUID", uuid);
                    }
                }
        );

        info = "requestBody getting";
        DebugLog(info);

        String requestBodyString = requestBodyJson.toString();

        final byte[] requestBody = requestBodyString.getBytes();

        // The length is in encoded bytes, not characters; a character outside ASCII takes more
        // than one byte under UTF-8.
        info = "requestBody.length = " + requestBody.length;
        DebugLog(info);

        final AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Plain;
        final AICallbacks.WithAPIResponse callback = new AICallbacks.WithAPIResponse(){
            public void call(AIAPIResponse response) {
                boolean result = response.result;
                logMessage("result = " + result);

                Error error = null;

                if (result) {

                    String responseText = response.responseText;
                    logMessage("responseText = " + responseText);

                    if (responseText.equals("1")) {

                        // success

                        logMessage("success");
                    }
                    else {
                        String errDesc = "api error";

                        AILog.d("error: " + errDesc);

                        error = new Error(errDesc);
                    }

                }
                else {
                    Throwable errorThrown = response.error;
                    String errDesc = "error: " + (errorThrown != null ? errorThrown.getMessage() : "unknown error");
                    AILog.d(errDesc);

                    error = response.error;
                }

                if (completion != null) completion.call(error);
            }
        };

        info = "start request";
        DebugLog(info);

        final AIAPIManager.RequestArgs args = new AIAPIManager.RequestArgs().setUrl("https://node.api.example:47607/Ble/post-ib/").
                setRequestType(AIAPIManager.RequestType.Since20180515).setCustomHeaders(customHeaders).setRequestBody(requestBody).
                setResponseFormat(responseFormat).setCallback(callback).setSynchronous(isSynchronous);

        AIAPIResponse apiResponse = AIAPIManager.request(args);

        // As with location sending, the container reflects only the error on the returned
        // response, or null when none was returned, not a non-"1" reply.
        AICallbacks.ResultContainer resultContainer = (new AICallbacks.ResultContainer()).setError(apiResponse == null ? null : apiResponse.error);
        return resultContainer;
    }

}
