/*
 * Sends POST requests to an HTTP API and turns each reply into an AIAPIResponse, either on an
 * AsyncTask or on the calling thread. Callers fill a RequestArgs through its chained setters and
 * pass it to request(). That builds an ApiRequestTask whose request() opens the connection, writes
 * a gzip body or a URL-encoded query string, reads and parses the reply, and packs it with the
 * callback into a DeliveryContainer; completion() then runs the callback. User-Agent and
 * Accept-Language live on an eager singleton, computed once at class load. Static helpers build
 * JSON bodies and header maps carrying appId and apiKey.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIAPIManager {

    /**
     * Emits only when the build-config flag DEBUG_AIAPIManager is true; callers still build their
     * message strings either way.
     */
    private static void DebugLog( String msg ){
        if( AIUtils.getBuildConfigBoolean("DEBUG_AIAPIManager") ){
            AILog.d( msg, 1 );
        }
    }

    /**
     * Public route into the same flag-gated logging, used by the request task's log lines.
     */
    public static void log( String msg ){
        DebugLog(msg);
    }

    /**
     * Returns an empty string unless params is a HashMap; the recursive overload defines the key
     * format.
     */
    static public String toQueryString(Object params) {
        return objectToQueryString(params);
    }

    // JSON形式の文字列を組み立て
    static public String createRequestData(HashMap<String, Object> params) {

        // Returns null if any put throws JSONException, for example for a NaN or infinite Double
        // value; a null value in params removes that key instead of writing null.
        DebugLog( "invoke" );

        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        DebugLog( "AIBeaconManager.sharedInstance = " + manager );

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("appId", manager.appId);
            jsonObj.put("apiKey", manager.apiKey);
            jsonObj.put("sdkVer", "1.11.0");

        } catch (JSONException e) {
            DebugLog( "JSONException: message = " + e.getMessage() );
            e.printStackTrace();
            return null;
        }

        try {
            if (params != null) {
                // params are put after appId, apiKey and sdkVer, so a parameter with one of those
                // names replaces the built-in value.
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            DebugLog( "JSONException: message = " + e.getMessage() );
            e.printStackTrace();
            return null;
        }

        DebugLog( "jsonObj = " + jsonObj );
        String json = jsonObj.toString();

        DebugLog( "json = " + json );

        DebugLog( "dataString = " + json );
        return json;
    }

    static public Map<String,String> getCommonRequestHeader( Map<String,String> headers ){

        DebugLog( "invoke" );

        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        DebugLog( "AIBeaconManager.sharedInstance = " + manager );

        final String appId = manager.appId;
        final String apiKey = manager.apiKey;

        // A fresh map on each call, filled with the three fixed headers before the caller's
        // entries.
        HashMap<String,String> headerMap = new HashMap<String,String>(){{
            put( "X-AIB-APP-ID", appId );
            put( "X-AIB-API-KEY", apiKey );
            put( "X-AIB-SDK-VER", "1.11.0" );
        }};

        if( headers != null ){
            // Caller headers are applied last, so one named like X-AIB-APP-ID overrides the
            // built-in value; null headers yields just the three.
            for( Map.Entry<String,String> entry : headers.entrySet() ){
                headerMap.put( entry.getKey(), entry.getValue() );
            }
        }

        return headerMap;
    }







    /**
     * Created eagerly at class initialization, so the constructor reads
     * AIBeaconManager.sharedInstance() and the application context at the first use of this class;
     * values set later are not picked up.
     */
    static private AIAPIManager instance = new AIAPIManager();
    /**
     * Fixed for the life of the singleton; each request copies it into the User-Agent header.
     */
    final String userAgent;
    /**
     * Comma-separated language[-COUNTRY] tags, or empty when no application context was available.
     */
    final String acceptLanguage;
    /**
     * Since20180515 sends the gzip-compressed requestBody as application/gzip; Legacy sends the
     * URL-encoded parameters as a form body.
     */
    static public enum RequestType {
        Legacy,
        Since20180515
    }


    private AIAPIManager() {
        DebugLog( "instance created" );

        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        DebugLog( "AIBeaconManager.sharedInstance = " + manager );

        // Result shape: fixed prefix, then (Android <release>; <model> Build/<display>)
        // AppID/<appId>; a null appId shows as the text null.
        String userAgent = "AIBeaconSDK/1.11.0";
        userAgent += " (Android " + Build.VERSION.RELEASE;
        userAgent += "; " + Build.MODEL;
        userAgent += " Build/" + Build.DISPLAY + ")";
        userAgent += " AppID/" + manager.appId;
        this.userAgent = userAgent;
        DebugLog( "userAgent = " + userAgent );

        String acceptLanguage = "";
        Context context = AIBeaconApplication.applicationContext;
        if (context != null) {
            List<Locale> localeList = new ArrayList<Locale>();
            // From API level N the full locale list is read; older releases expose only the single
            // primary locale. Null entries are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = context.getResources().getConfiguration().getLocales();
                int size = locales.size();
                for( int i=0; i<size; ++i ){
                    Locale locale = locales.get(i);
                    if( locale != null ){
                        localeList.add(locale);
                    }
                }
            } else {
                Locale locale = context.getResources().getConfiguration().locale;
                if( locale != null ){
                    localeList.add(locale);
                }
            }
            // A comma goes only before the second and later tags, and the country part only when
            // non-empty: locales en_US then ja give en-US,ja.
            for( Locale locale : localeList ){
                acceptLanguage += "" + (acceptLanguage.isEmpty() ? "" : ",") +
                        locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-" + locale.getCountry());
            }
        }
        this.acceptLanguage = acceptLanguage;
        DebugLog( "acceptLanguage = " + acceptLanguage );
    }

    static public AIAPIManager sharedInstance() {
        return instance;
    }

    /**
     * Has no effect beyond the debug log line.
     */
    public void up() {
        DebugLog( "invoke" );
    }

    /**
     * Walks a HashMap recursively into name=value pairs joined by &; non-HashMap input returns
     * queryString unchanged. A nested map passes its encoded key down as key, producing bracket
     * names: {a={b=1}} yields a%5Bb%5D=1. Pair order follows HashMap iteration and is not fixed.
     */
    private static String objectToQueryString( Object params, String queryString, String key ){

        if( params instanceof HashMap )
        {
            HashMap<String,Object> map = AIUtils.objectToHashMap( params, new HashMap<String,Object>() );
            for( Map.Entry<String,Object> entry : map.entrySet() )
            {
                // Each recursive call starts with an empty queryString, so the first pair at every
                // level gets no separator and the caller adds the & before the nested result.
                String prefix = queryString.isEmpty() ? "" : "&";

                String entryKey = entry.getKey();
                String encodedKey = key.isEmpty() ? entryKey : key + "[" + entryKey + "]";

                Object value = entry.getValue();
                String unencodedKey = encodedKey;
                // UTF-8 is a charset every Java platform must support, so the fallback to the raw
                // key is not expected to run.
                try {
                    encodedKey = URLEncoder.encode(unencodedKey, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.getMessage();
                    encodedKey = unencodedKey;
                }

                // Only HashMap values recurse; any other value, lists included, is written through
                // its toString().
                if( value instanceof HashMap ){
                    queryString += prefix + objectToQueryString( value, "", encodedKey );
                } else {
                    String encodedValue = value.toString();
                    try {
                        encodedValue = URLEncoder.encode(encodedValue, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.getMessage();
                    }
                    queryString += prefix + encodedKey + "=" + (encodedValue != null ? encodedValue : "");
                }
            }
        }

        return queryString;
    }

    /**
     * Top-level entry: no accumulated string and no enclosing key.
     */
    private static String objectToQueryString( Object params ){
        return objectToQueryString( params, "", "" );
    }






    /**
     * With synchronous false the work runs on an AsyncTask, this returns null, and the result
     * reaches only the callback, on the main thread. With true, both the network work and the
     * callback run on the calling thread and the response is returned. That mode must not be used
     * on the main thread, where Android rejects network I/O.
     */
    static public AIAPIResponse request(RequestArgs args)
    {
        DebugLog( "invoke" );
        DebugLog( "[0]: begin request task" );

        // Always 0, so every request's log lines carry the same [0] tag.
        final int taskId = 0;
        DebugLog( "[" + taskId + "]: taskId = " + taskId );

        final AIAPIManager self = AIAPIManager.sharedInstance();

        DebugLog( "[" + taskId + "]: args = " + args );

        final boolean synchronous = args.synchronous;
        DebugLog( "[" + taskId + "]: synchronous = " + synchronous );

        // args is read inside request(), not here, so on the asynchronous path later changes to
        // the same RequestArgs can still reach the request.
        AIAPIManager.ApiRequestTask task = new AIAPIManager.ApiRequestTask( taskId ){

            public AIAPIManager.DeliveryContainer request()
            {
                // setup

                final String url = args.url;
                log( "[" + taskId +"]: url = " + url );

                final RequestType requestType = args.requestType;
                log( "[" + taskId +"]: requestType = " + requestType );

                final Map<String,String> customHeaders = args.customHeaders;
                log( "[" + taskId +"]: customHeaders = " + customHeaders );

                final byte[] requestBody = args.requestBody;
                log( "[" + taskId +"]: requestBody = " + ( requestBody != null ? requestBody : "" ) );

                final HashMap<String,Object> parameters = args.parameters;
                log( "[" + taskId +"]: params = " + parameters );

                final AIAPIResponse.Format responseFormat = args.responseFormat;
                log( "[" + taskId +"]: responseFormat = " + responseFormat );

                final AICallbacks.WithAPIResponse callback = args.callback;

                final String userAgent = self.userAgent;
                log( "[" + taskId +"]: userAgent = " + userAgent );

                final String acceptLanguage = self.acceptLanguage;
                log( "[" + taskId +"]: acceptLanguage = " + acceptLanguage );

                HttpURLConnection connection;

                // Built for every request type, though only the Legacy branch below writes it.
                String queryString = AIAPIManager.toQueryString( parameters );
                log( "[" + taskId +"]: queryString = " + queryString );

                String contentType = ( requestType == RequestType.Since20180515 ? "application/gzip" : "application/x-www-form-urlencoded" );
                log( "[" + taskId +"]: contentType = " + contentType );

                // request

                if( url.isEmpty() ){
                    AILog.d( "[" + taskId +"]: error: url is empty" );
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( "url is empty" ), callback);
                }

                try
                {
                    // Both branches yield an HttpURLConnection; any exception other than the two
                    // caught above, such as a failed cast, leaves connection null and is reported
                    // just below.
                    boolean httpsUrl = url.startsWith("https");
                    if( httpsUrl ){
                        log( "[" + taskId +"]: https connection" );
                        connection = (HttpsURLConnection)new URL( url ).openConnection();
                    } else {
                        connection = (HttpURLConnection)new URL( url ).openConnection();
                    }
                }
                catch( MalformedURLException e )
                {
                    String message = e.getMessage();
                    log( "[" + taskId +"]: MalformedURLException: message = " + message );
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }
                catch( IOException e )
                {
                    String message = e.getMessage();
                    log( "[" + taskId +"]: IOException: message = " + message );
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError(message), callback);
                }
                catch( Exception e )
                {
                    log( "[" + taskId +"]: Exception: " + e.getClass().getName() );
                    log( "[" + taskId +"]: Exception: message = " + e.getMessage() );
                    connection = null;
                }

                if( connection == null ){
                    AILog.d( "[" + taskId +"]: error: connection is null" );
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( "connection is null" ), callback);
                }

                log( "[" + taskId +"]: connection url = " + connection.getURL() );

                // Connect and read timeouts are both 10000 ms.
                connection.setUseCaches( false );
                connection.setConnectTimeout( 10000 );
                connection.setReadTimeout( 10000 );

                try
                {
                    connection.setRequestMethod( "POST" );
                }
                catch( ProtocolException e )
                {
                    String message = e.getMessage();
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( message ), callback);
                }

                // Custom headers are set after the three standard ones, and setRequestProperty
                // replaces existing values, so a custom Content-Type, User-Agent or
                // Accept-Language wins.
                connection.setRequestProperty( "Content-Type", contentType );
                connection.setRequestProperty( "User-Agent", userAgent );
                connection.setRequestProperty( "Accept-Language", acceptLanguage );
                if( customHeaders != null )
                {
                    for( Map.Entry<String,String> entry : customHeaders.entrySet() )
                    {
                        connection.setRequestProperty( entry.getKey(), entry.getValue() );
                    }
                }
                log( "[" + taskId +"]: requestHeaders = " + connection.getRequestProperties() );

                connection.setDoInput( true );
                // Output must be enabled before getOutputStream is called in either branch below.
                connection.setDoOutput( true );

                try
                {
                    // With Since20180515 and a null requestBody nothing is written, and the POST
                    // goes out with no body.
                    if( requestType == RequestType.Since20180515 )
                    {
                        if( requestBody != null )
                        {
                            log( "[" + taskId +"]: requestBody.length = " + requestBody.length );
                            byte[] gzipData = AIUtils.compressGzip( requestBody );
                            log( "[" + taskId +"]: gzipData.length = " + gzipData.length );
                            OutputStream os = connection.getOutputStream();
                            os.write(gzipData);
                        }
                    }
                    else
                    {
                        // Closing the PrintStream flushes the query string to the connection.
                        PrintStream dataout = new PrintStream(
                                        connection.getOutputStream() );
                        dataout.print( queryString );
                        dataout.close();
                    }
                }
                catch( IOException e )
                {
                    log( "[" + taskId +"]: doInput = " + connection.getDoInput() );
                    log( "[" + taskId +"]: doOutput = " + connection.getDoOutput() );
                    connection.disconnect();
                    String message = e.getMessage();
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( message ), callback);
                }

                // This argument is built even when debug logging is off, so getHeaderFields always
                // runs here and makes the connection read the response headers.
                log( "[" + taskId +"]: responseHeaders = " + connection.getHeaderFields() );

                // response

                String responseText;

                try
                {
                    // getInputStream throws IOException for HTTP status 400 and above, so error
                    // replies land in the catch below and yield only the exception message, not
                    // the server's body.
                    log( "[" + taskId +"]: responseCode = " + connection.getResponseCode() );

                    InputStreamReader reader = new InputStreamReader( connection.getInputStream(), "UTF-8" );
                    StringBuilder sb = new StringBuilder();
                    // Reads one char at a time until end of stream; the body is always decoded as
                    // UTF-8, whatever charset the server declares.
                    for( ;; )
                    {
                        int c = reader.read();
                        if( c < 0 ) { break; }
                        sb.append( (char)c );
                    }

                    responseText = sb.toString();

                    log( "[" + taskId +"]: responseText = " + responseText );
                }
                catch( IOException e )
                {
                    connection.disconnect();
                    String message = e.getMessage();
                    log( "[" + taskId +"]: IOException: message = " + message );
                    return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( message ), callback);
                }

                connection.disconnect();

                // post-processing

                AIJSONObject jsonObject = null;
                // responseFormat must not be null, since a switch on a null enum throws
                // NullPointerException; any non-Json format leaves jsonObject null.
                switch( responseFormat )
                {
                    case Json:
                        log( "[" + taskId +"]: response format: JSON" );

                        String json = responseText;
                        log( "[" + taskId +"]: json = " + json );

                        Object intermediateJsonObject = null;
                        try
                        {
                            // A JSON object is tried first, then an array; a body such as ok or 42
                            // matches neither, leaves jsonObject null and still yields a
                            // successful plain response below.
                            intermediateJsonObject = new JSONObject( json );
                        }
                        catch( JSONException e )
                        {
                            log( "[" + taskId +"]: not match JSONObject" );
                            try
                            {
                                intermediateJsonObject = new JSONArray( json );
                            }
                            catch( JSONException e1 )
                            {
                                log( "[" + taskId +"]: not match JSONArray" );
                            }
                        }
                        log( "[" + taskId +"]: intermediateJsonObject = " + intermediateJsonObject );

                        // Arrays become a list and objects a map inside AIJSONObject; a conversion
                        // failure returns an error response and drops responseText.
                        if( intermediateJsonObject instanceof JSONArray )
                        {
                            try
                            {
                                jsonObject = new AIJSONObject( AIUtils.jsonToList( (JSONArray)intermediateJsonObject ) );
                            }
                            catch( JSONException e )
                            {
                                String message = e.getMessage();
                                return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( message ), callback);
                            }
                        }
                        else if( intermediateJsonObject instanceof JSONObject )
                        {
                            try
                            {
                                jsonObject = new AIJSONObject( AIUtils.objectToHashMap( AIUtils.jsonToMap( (JSONObject)intermediateJsonObject ) ) );
                            }
                            catch( JSONException e )
                            {
                                String message = e.getMessage();
                                return new AIAPIManager.DeliveryContainer(new AIAPIResponse().setError( message ), callback);
                            }
                        }
                        else
                        {
                            log( "[" + taskId +"]: JSON top-level support only array and object" );
                        }
                        log( "[" + taskId +"]: jsonObject = " + jsonObject );
                        break;
                    default:
                        log( "[" + taskId +"]: response format: Plain Text" );
                        break;
                }

                // Success is true for every body that was read, whether or not it parsed as JSON.
                return new AIAPIManager.DeliveryContainer(
                        new AIAPIResponse( true, responseText ).setJsonObject( jsonObject ),
                        callback );
            }

            // Runs on the main thread through onPostExecute, or directly on the calling thread in
            // synchronous mode; the callback, if set, gets the same response that is returned.
            public AIAPIResponse completion( AIAPIManager.DeliveryContainer container ){
                log( "[" + taskId +"]: container = " + container );

                log( "[" + taskId +"]: end request task" );

                if( container == null ){
                    AILog.d( "[" + taskId + "]: error: container is null" );
                    return null;
                }

                if( container.callback != null )
                {
                    log( "[" + taskId +"]: invoke callback" );
                    container.callback.call( container.response );
                }
                else
                {
                    log( "[" + taskId +"]: callback is null" );
                }
                return container.response;
            }
        };

        // AsyncTask.execute must be called on the main thread and only once per task; a new task
        // is built for each request, which meets the second rule.
        if( !synchronous )
        {
            task.execute();
            return null;
        }

        // Runs request() then completion() directly, bypassing AsyncTask.
        return task.execute( true );
    }





    /**
     * Carries a response together with its callback from request() to completion(); a null
     * response is replaced by an empty AIAPIResponse, so response is never null.
     */
    static public class DeliveryContainer {

        AIAPIResponse response;
        AICallbacks.WithAPIResponse callback;

        public DeliveryContainer(){
            super();
            response = new AIAPIResponse();
            callback = null;
        }

        public DeliveryContainer( AIAPIResponse response, AICallbacks.WithAPIResponse callback ){
            super();

            if( response != null ){
                this.response = response;
            } else {
                this.response = new AIAPIResponse();
            }

            this.callback = callback;
        }

        @Override
        public String toString(){
            return "{response=" + response + ",callback=" + callback + "}";
        }
    }

    /**
     * Defaults: empty url, Legacy type, empty parameters, Json format, asynchronous. setUrl,
     * setParameters and setRequestType ignore null and keep the current value; the other setters
     * store null as given. toString leaves out headers and body.
     */
    static public class RequestArgs {
        String url = "";
        RequestType requestType = RequestType.Legacy;
        Map<String,String> customHeaders = null;
        byte[] requestBody = null;
        HashMap<String,Object> parameters = new HashMap<String, Object>();
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;
        AICallbacks.WithAPIResponse callback = null;
        boolean synchronous = false;

        public RequestArgs setCallback(AICallbacks.WithAPIResponse callback) {
            this.callback = callback;
            return this;
        }

        public RequestArgs setCustomHeaders(Map<String,String> customHeaders){
            this.customHeaders = customHeaders;
            return this;
        }

        public RequestArgs setParameters(HashMap<String,Object> parameters ){
            if( parameters != null ){
                this.parameters = parameters;
            }
            return this;
        }

        public RequestArgs setRequestBody(byte[] requestBody){
            this.requestBody = requestBody;
            return this;
        }

        public RequestArgs setRequestType(RequestType type) {
            if( type != null ){
                this.requestType = type;
            }
            return this;
        }

        public RequestArgs setResponseFormat(AIAPIResponse.Format responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public RequestArgs setSynchronous(boolean synchronous) {
            this.synchronous = synchronous;
            return this;
        }

        public RequestArgs setUrl(String url) {
            if( url != null ){
                this.url = url;
            }
            return this;
        }

        public String toString(){
            return "{url=" + url +
                    ",parameters=" + parameters +
                    ",responseFormat=" + responseFormat +
                    ",callback=" + callback +
                    ",synchronous=" + synchronous +
                    "}";
        }
    };

    /**
     * Base hooks return null and are meant to be overridden; the taskId argument is not stored.
     */
    public static class ApiRequestTask extends AsyncTask<Void, Integer, AIAPIManager.DeliveryContainer> {

        public ApiRequestTask( int taskId ){
            this();
        }

        private ApiRequestTask(){
        }

        public AIAPIManager.DeliveryContainer request(){
            return null;
        }

        public AIAPIResponse completion( AIAPIManager.DeliveryContainer container ){
            return null;
        }

        /**
         * The synchronous path skips doInBackground and onPostExecute; the asynchronous one calls
         * AsyncTask.execute() with no parameters and returns null at once.
         */
        public AIAPIResponse execute( boolean synchronous ){
            if( synchronous ){
                return completion( request() );
            } else {
                execute();
                return null;
            }
        }

        @Override
        public AIAPIManager.DeliveryContainer doInBackground(Void... tag){
            return request();
        }

        @Override
        public void onPostExecute( AIAPIManager.DeliveryContainer container ) {
            completion( container );
        }
    }
}
