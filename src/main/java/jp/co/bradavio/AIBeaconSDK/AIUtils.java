/*
 * Collects static helpers that the rest of the SDK calls. Many of them leniently turn untyped
 * values, from maps, JSON or strings, into typed results, falling back to a caller's default
 * instead of throwing. Permission and notification checks use AndroidX when its classes load and
 * otherwise reach the legacy support library by reflection. Blocking helpers run a task on the
 * main thread or on a fresh worker thread and wait on a semaphore until it finishes. Stored values
 * live in the private SharedPreferences file "AIBeaconSDK", and the FCM-token and
 * push-notification helpers read AIBeaconApplication.applicationContext, so that field must be set
 * first. Debug output here is gated by the DEBUG_AIUtils BuildConfig flag.
 */
package jp.co.bradavio.AIBeaconSDK;

import P0.c_2;
import P0.e;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import k1.b_2;

import o1.h;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サポートユーティリティ
 *
 */
class AIUtils
{
    public AIUtils() {}

    /**
     * デバッグメッセージログ
     *
     * @param message ログメッセージ
     * @return なし
     */
    private static void DebugLog(String message)
    {
        // The flag is looked up by reflection on every call. A missing DEBUG_AIUtils field reads
        // as false, which turns all of this class's debug output off.
        if (getBuildConfigBoolean("DEBUG_AIUtils")) {
            AILog.d(message, 1);
        }
    }

    /**
     * デバッグメッセージログ (匿名クラス等から DebugLog() を呼ぶためのもの)
     *
     * @param message ログメッセージ
     * @return なし
     */
    public static void logDebugMessage(String message)
    {
        AIUtils.DebugLog(message);
    }

    /**
     * Only a real Boolean instance is accepted. The string "true" or the number 1 falls through to
     * defaultValue, and defaultValue may itself be null.
     */
    public static Boolean objectToBoxedBoolean(Object originalValue, Boolean defaultValue)
    {
        Boolean value = null;
        if (originalValue instanceof Boolean) {
            value = (Boolean) originalValue;
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Delegates with a null default so it can tell "no Boolean" apart from a real false. For
     * example, Boolean.FALSE gives false, while the string "false" gives defaultValue.
     */
    public static boolean objectToBoolean(Object originalValue, boolean defaultValue)
    {
        boolean value = defaultValue;
        Boolean boxedValue = objectToBoxedBoolean(originalValue, null);
        if (boxedValue != null) {
            value = boxedValue;
        }
        return value;
    }

    public static String objectToString(Object originalValue)
    {
        return objectToString(originalValue, null);
    }

    /**
     * No toString() conversion is done. An Integer 5 yields defaultValue, not "5".
     */
    public static String objectToString(Object originalValue, String defaultValue)
    {
        String value = null;
        if (originalValue instanceof String) {
            value = (String) originalValue;
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public static String objectToNonNullString(Object originalValue)
    {
        return objectToNonNullString(originalValue, "");
    }

    /**
     * Two fallbacks apply: a non-String takes defaultValue, and if that is null too the result is
     * "". Callers of either overload never receive null.
     */
    public static String objectToNonNullString(Object originalValue, String defaultValue)
    {
        String value = objectToString(originalValue, defaultValue);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * A HashMap argument is returned as the same object, not a copy, so edits through the result
     * change the caller's map. Any other value, including other Map types such as TreeMap, yields
     * a new empty HashMap.
     */
    public static HashMap<String, Object> obj2HashMap(Object obj) {
        HashMap<String, Object> map = new HashMap<>();
        if (obj instanceof HashMap) {
            map = (HashMap<String, Object>) obj;
        }
        return map;
    }

    public static <T> T objectToHashMap(Object originalValue)
    {
        return objectToHashMap(originalValue, null);
    }

    /**
     * Only HashMap instances are accepted; other Map types give defaultValue. The caller chooses T
     * and nothing here checks it, so a wrong T surfaces as a ClassCastException where the caller
     * assigns the result.
     */
    public static <T> T objectToHashMap(Object originalValue, HashMap<String,?> defaultValue)
    {
        HashMap<String,?> value = null;
        if (originalValue instanceof HashMap) {
            value = (HashMap<String,?>) originalValue;
        }
        if (value == null) {
            value = defaultValue;
        }

        return AIUtils.<T>uncheckedCast(value);
    }

    public static <E> List <E> objectToList(Object originalValue)
    {
        return objectToList(originalValue, null);
    }

    /**
     * Accepts any List implementation but does not check its element type E. A null or non-List
     * argument takes the else branch and returns defaultValue.
     */
    public static <E> List <E> objectToList(Object originalValue, List <E> defaultValue)
    {
        List<E> value = null;
        if (originalValue instanceof List) {
            value = (List<E>) originalValue;
        }
        else {
            value = defaultValue;
        }

        return value;
    }

    public static <E> ArrayList<E> objectToArrayList(Object originalValue)
    {
        return objectToArrayList(originalValue, null);
    }

    /**
     * Narrower than objectToList: a LinkedList or an unmodifiable list that is not an ArrayList
     * returns defaultValue.
     */
    public static <E> ArrayList<E> objectToArrayList(Object originalValue, ArrayList<E> defaultValue)
    {
        ArrayList<E> value = null;
        if (originalValue instanceof ArrayList) {
            value = (ArrayList) originalValue;
        }
        else {
            value = defaultValue;
        }

        return value;
    }

    public static Integer stringToBoxedInt(String s)
    {
        return stringToBoxedInt(s, null);
    }

    /**
     * Integer.parseInt takes an optional sign and digits only. " 7", "7.0" and the out-of-range
     * "3000000000" all throw NumberFormatException, which is logged, and defaultValue is returned.
     * A null string skips parsing and returns the default without logging.
     */
    public static Integer stringToBoxedInt(String s, Integer defaultValue)
    {
        Integer val = null;
        if (s != null) {
            try {
                val = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
                DebugLog("NumberFormatException: message = " + ex.getMessage());
            }
        }

        return val != null ? val : defaultValue;
    }

    /**
     * Same rules as the Integer parser, with the long range. "9223372036854775808", one past
     * Long.MAX_VALUE, fails and gives defaultValue.
     */
    public static Long stringToBoxedLong(String s, Long defaultValue)
    {
        Long val = null;
        if (s != null) {
            try {
                val = Long.parseLong(s);
            }
            catch (NumberFormatException ex) {
                DebugLog("NumberFormatException: message = " + ex.getMessage());
            }
        }

        return val != null ? val : defaultValue;
    }

    /**
     * Passes a null default down so any failure reaches the primitive defaultValue. "12" gives 12;
     * "x", "" and null give defaultValue.
     */
    public static int stringToInt(String s, int defaultValue)
    {
        int val = defaultValue;

        Integer valObj = stringToBoxedInt(s, null);
        if (valObj != null) {
            val = valObj;
        }

        return val;
    }

    /**
     * Long counterpart of stringToInt, with the same fallback path for null, empty or malformed
     * strings.
     */
    public static long stringToLong(String s, long defaultValue)
    {
        long val = defaultValue;

        Long valObj = stringToBoxedLong(s, null);
        if (valObj != null) {
            val = valObj;
        }

        return val;
    }

    /**
     * The default here is 0, so a missing or unparsable value reads as zero.
     */
    public static Integer objectToNonNullBoxedInt(Object originalValue)
    {
        return objectToNonNullBoxedInt(originalValue, Integer.valueOf(0));
    }

    /**
     * Even when the caller passes a null defaultValue, the second check turns null into 0, so the
     * result is never null.
     */
    public static Integer objectToNonNullBoxedInt(Object originalValue, Integer defaultValue)
    {
        Integer value = objectToBoxedInt(originalValue, defaultValue);
        if (value == null) {
            value = 0;
        }
        return value;
    }

    public static Integer objectToBoxedInt(Object originalValue)
    {
        return objectToBoxedInt(originalValue, null);
    }

    /**
     * Only Integer and String inputs convert. A Long 5L or a Double 5.0 gives defaultValue,
     * because no numeric narrowing is done. A String such as "42" is parsed, and a bad string
     * already returns defaultValue from the parser.
     */
    public static Integer objectToBoxedInt(Object originalValue, Integer defaultValue)
    {
        Integer value = null;
        if (originalValue instanceof Integer) {
            value = (Integer) originalValue;
        }
        else if (originalValue instanceof String) {
            value = stringToBoxedInt((String) originalValue, defaultValue);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Primitive form: the boxed lookup runs with a null default, so a null result means "not
     * convertible" and defaultValue is used.
     */
    public static int objectToInt(Object originalValue, int defaultValue)
    {
        int value = defaultValue;
        Integer boxedValue = objectToBoxedInt(originalValue, null);
        if (boxedValue != null) {
            value = boxedValue;
        }
        return value;
    }

    /**
     * Accepts only a Long or a String. An Integer such as 5 is not widened and gives defaultValue.
     */
    public static Long objectToBoxedLong(Object originalValue, Long defaultValue)
    {
        Long value = null;
        if (originalValue instanceof Long) {
            value = (Long) originalValue;
        }
        else if (originalValue instanceof String) {
            value = stringToBoxedLong((String) originalValue, defaultValue);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Primitive form of objectToBoxedLong with the same accepted types.
     */
    public static long objectToLong(Object originalValue, long defaultValue)
    {
        long value = defaultValue;
        Long boxedValue = objectToBoxedLong(originalValue, null);
        if (boxedValue != null) {
            value = boxedValue;
        }
        return value;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
     * "Infinity". So " 2.5 " gives 2.5 here, while the int parser rejects " 7".
     */
    public static Double stringToBoxedDouble(String s, Double defaultValue)
    {
        Double val = null;
        if (s != null) {
            try {
                val = Double.parseDouble(s);
            }
            catch (NumberFormatException ex) {
                DebugLog("NumberFormatException: message = " + ex.getMessage());
            }
        }

        return val != null ? val : defaultValue;
    }

    /**
     * "3.25" gives 3.25, and null or "abc" gives defaultValue.
     */
    public static double stringToDouble(String s, double defaultValue)
    {
        double val = defaultValue;

        Double valObj = stringToBoxedDouble(s, null);
        if (valObj != null) {
            val = valObj;
        }

        return val;
    }

    /**
     * Only a Double or a String converts. An Integer 3 or a Float 3f gives defaultValue rather
     * than 3.0.
     */
    public static Double objectToBoxedDouble(Object originalValue, Double defaultValue)
    {
        Double value = null;
        if (originalValue instanceof Double) {
            value = (Double) originalValue;
        }
        else if (originalValue instanceof String) {
            value = stringToBoxedDouble((String) originalValue, defaultValue);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Primitive form of objectToBoxedDouble; anything it cannot convert becomes defaultValue.
     */
    public static double objectToDouble(Object originalValue, double defaultValue)
    {
        double value = defaultValue;
        Double boxedValue = objectToBoxedDouble(originalValue, null);
        if (boxedValue != null) {
            value = boxedValue;
        }
        return value;
    }

    public static Bitmap objectToBitmap(Object originalValue)
    {
        return objectToBitmap(originalValue, null);
    }

    /**
     * Plain type check with fallback: any non-Bitmap, including null, yields defaultValue.
     */
    public static Bitmap objectToBitmap(Object originalValue, Bitmap defaultValue)
    {
        Bitmap value = null;
        if (originalValue instanceof Bitmap) {
            value = (Bitmap) originalValue;
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Example: 0xAB splits into upper nibble 10 and lower nibble 11, giving "ab" and then "AB".
     * 300 (0x12C) gives (300>>4)&0xF = 2 and 300&0xF = 12, so "2C". -1 gives "FF", because the
     * mask keeps only the low nibble after the shift.
     */
    static public String int2twoDigitHex(int value)
    {
        // 8ビット幅のバイナリーを16進数化する(0x00 or 0x0f みたいな)
        // (0xFF より大きい値は下位8ビットのみが使われる)
        int upperPart = (value >> 4) & 0x0f;
        int lowerPart = value & 0x0f;

        char[] hex = {
                Character.forDigit(upperPart, 16),
                Character.forDigit(lowerPart, 16)
        };
        return new String(hex).toUpperCase();
    }

    /**
     * Reports the permissions the app's manifest requests, not whether they are granted. Returns
     * an empty array when context is null. The lookup is for the app's own package, which is why
     * the catch is left empty.
     */
    static public String[] getPermissions(Context context)
    {
        String[] requiredPermissions = new String[] {};
        if (context != null) {
            PackageManager pkgManager = context.getPackageManager();
            try {
                PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (pkgInfo != null) {
                    // AndroidManifest.xml に記述されているパーミッションが配列で取れる
                    requiredPermissions = pkgInfo.requestedPermissions;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // unreachable
            }
        }
        return requiredPermissions;
    }

    /**
     * Exact string match against the manifest list, so it answers "declared?" and not "granted?".
     * Use checkPermission for the runtime grant state.
     */
    static public boolean hasPermission(Context context, String requiredPermission)
    {
        for (String oneRequiredPermission : getPermissions(context)) {
            if (oneRequiredPermission.equals(requiredPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * BuildConfig の指定の boolean Field の値を取得する
     *
     * @param fieldName 取得するFieldName
     * @return Fieldの値、取得失敗時はFalse
     */
    static public boolean getBuildConfigBoolean(String fieldName)
    {
        // The field is static, so getBoolean receives null as its instance. setAccessible lets
        // non-public fields be read too.
        boolean fieldValue = false;
        try {
            Class<BuildConfig> cls = BuildConfig.class;
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldValue = field.getBoolean(null);

        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            // 取得できない場合は false
        }
        return fieldValue;
    }

    /**
     * 呼び出し元クラス (例: "TestActivity" )、呼び出し元メソッド (例: "onCreate" )、呼び出し元行番号 (例: 99) を
     * 「TestActivity#onCreate:99」形式で取得する
     *
     * @return 呼び出し元クラス、呼び出し元メソッド、呼び出し元行番号
     */
    public static String getCallerMetaInfo()
    {
        // Reads the frame at index 4 of the current thread's stack array, counting runtime frames
        // and this method's own frame. The class name is cut to its last dot segment, so a nested
        // class stays as "Outer$Inner".
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        final int traceIndex = 4;
        String classPath = "[Unknown]";
        String methodName = "[Unknown]";
        int lineNumber = 0;

        if (traceElements.length > traceIndex) {
            final StackTraceElement callerElement = traceElements[traceIndex];
            final String[] classPathArray = callerElement.getClassName().split("\\.");
            if (classPathArray.length > 0) {
                classPath = classPathArray[classPathArray.length - 1];
            }
            methodName = callerElement.getMethodName();
            lineNumber = callerElement.getLineNumber();
        }

        // Unknown or native frames report a line number of 0 or below, and these print as 0. For
        // example, "TestActivity#onCreate:0".
        final String metaInfo = classPath + "#" + methodName + ":" + (lineNumber > 0 ? lineNumber : 0);
        return metaInfo;
    }

    /**
     * This overload adds its own stack frame, so index 4 inside getMetaInfo(int) lands one frame
     * nearer than it would in a direct getMetaInfo(0) call from the same place.
     */
    public static String getMetaInfo() {
        return getMetaInfo(0);
    }

    /**
     * 呼び出し元クラス (例: "TestActivity" )、呼び出し元メソッド (例: "onCreate" )、呼び出し元行番号 (例: 99) を
     * 「TestActivity#onCreate:99」形式で取得する
     *
     * @param numberOfUpFrames (0以上)
     * @return 呼び出し元クラス、呼び出し元メソッド、呼び出し元行番号
     */
    public static String getMetaInfo(int numberOfUpFrames) {
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Each extra frame moves the lookup one level further out. With numberOfUpFrames = 1, a
        // helper that calls this reports its own caller. If the index passes the stack depth,
        // "[Unknown]#[Unknown]:0" is returned.
        final int traceIndex = 4 + numberOfUpFrames;
        String classPath = "[Unknown]";
        String methodName = "[Unknown]";
        int lineNumber = 0;

        if (traceElements.length > traceIndex) {
            final StackTraceElement callerElement = traceElements[traceIndex];
            final String[] classPathArray = callerElement.getClassName().split("\\.");
            if (classPathArray.length > 0) {
                classPath = classPathArray[classPathArray.length - 1];
            }
            methodName = callerElement.getMethodName();
            lineNumber = callerElement.getLineNumber();
        }

        final String metaInfo = classPath + "#" + methodName + ":" + (lineNumber > 0 ? lineNumber : 0);
        return metaInfo;
    }

    /**
     * 指定のパーミッション群のうち、未許可のパーミッションのリストを取得する
     */
    public static String[] getNotGrantedPermissions(Context activityContext, String[] permissions)
    {
        // Keeps the input order. It returns an empty array when every permission is granted, so a
        // caller can pass the result straight to requestPermission, which skips empty arrays.
        DebugLog("permissions.length = " + permissions.length);
        ArrayList<String> notGrantedList = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(activityContext, permission)) {
                notGrantedList.add(permission);
            }
        }
        String[] notGrantedPermissions = notGrantedList.toArray(new String[0]);
        DebugLog("notGrantedPermissions.length = " + notGrantedPermissions.length);
        return notGrantedPermissions;
    }

    /**
     * パーミッション状態を確認する
     */
    public static boolean checkPermission(Context activityContext, String permission)
    {
        DebugLog("invoke");
        DebugLog("context = " + activityContext);
        DebugLog("permission = " + permission);
        boolean isGranted = false;

        // AndroidX is preferred when its ActivityCompat class loads. Otherwise the legacy
        // support-library method of the same name is found and invoked by reflection, and any
        // failure there leaves isGranted false.
        if (existsClass("androidx.core.app.ActivityCompat")) {
            DebugLog("use AndroidX");
            isGranted = ActivityCompat.checkSelfPermission(activityContext, permission) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            DebugLog("use Support Library v4 (Legacy)");
            try {
                final String supportClassName = "android.support.v4.app.ActivityCompat";
                Class c = Class.forName(supportClassName);
                final String methodName = "checkSelfPermission";
                final Class[] methodParamType = {Context.class, String.class};
                Method m = c.getMethod(methodName, methodParamType);
                Object result = m.invoke(null, activityContext, permission);
                // The reflected static call returns a boxed Integer, which is compared with
                // PERMISSION_GRANTED just as on the AndroidX path.
                isGranted = ((Integer) result) == PackageManager.PERMISSION_GRANTED;
            }
            catch (Exception e) {
                DebugLog("Exception: " + e.getClass().getName());
                DebugLog("Exception: message = " + e.getMessage());
            }
        }

        DebugLog("isGranted = " + isGranted);
        return isGranted;
    }

    /**
     * パーミッション状態を確認する
     */
    public static boolean checkPermissions(Context activityContext, String[] permissions)
    {
        // A null or empty array counts as "not granted" rather than vacuously true. The loop stops
        // at the first denied permission.
        DebugLog("invoke");
        if (permissions == null) return false;
        if (permissions.length == 0) return false;
        for (String permission : permissions) {
            if (!checkPermission(activityContext, permission)) return false;
        }
        return true;
    }

    /**
     * 全パーミッション許可チェック
     *
     * @param permissions 確認対象のパーミッション一覧
     * @param grantResults 確認対象のパーミッション状態一覧
     * @return 全パーミッションが許可の場合は true、それ以外は false
     */
    public static boolean isAllGrantedPermissions(String[] permissions, int[] grantResults)
    {
        // The loop runs over grantResults, and permissions[i] is used only for the log, so the two
        // arrays must be parallel. An empty grantResults array returns true.
        boolean isGranted = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                DebugLog("'" + permissions[i] + "' permission was not granted");
                isGranted = false;
                break;
            }
        }
        if (isGranted) {
            DebugLog("all permissions granted");
        }
        return isGranted;
    }

    /**
     * dialogTitle and rationaleMessage are only logged; no dialog is shown here. The answer
     * reaches the Activity's permission-result callback with the same requestCode.
     */
    public static void requestPermission(Context activityContext, String[] permissions, int requestCode, String dialogTitle, String rationaleMessage)
    {
        DebugLog("invoke");
        DebugLog("activityContext = " + activityContext);
        if (activityContext == null) {
            AILog.d("error: activityContext is null");
            return;
        }
        DebugLog("permissions = " + Arrays.toString(permissions));
        DebugLog("requestCode = " + requestCode);
        DebugLog("title = " + dialogTitle);
        DebugLog("message = " + rationaleMessage);

        // 許可を求めるパーミッションがある場合のみ、検査を実施
        DebugLog("permissions.length = " + permissions.length);
        if (permissions.length > 0) {
            // cast() returns null for a context that is not an Activity, such as the application
            // context, and then nothing is requested.
            Activity trgActivity = cast(activityContext, Activity.class);
            DebugLog("activity = " + trgActivity);
            if (trgActivity == null) {
                AILog.d("error: activity is null");
                return;
            }
            DebugLog("deniedPermissions = " + Arrays.toString(permissions));
            if (existsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                ActivityCompat.requestPermissions(trgActivity, permissions, requestCode);
            }
            else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    final String supportClassName = "android.support.v4.app.ActivityCompat";
                    Class c = Class.forName(supportClassName);
                    final String methodName = "requestPermissions";
                    final Class[] methodParamType = {Activity.class, String[].class, int.class};
                    Method m = c.getMethod(methodName, methodParamType);
                    Object[] args = new Object[methodParamType.length];
                    args[0] =  trgActivity;
                    args[1] =  permissions;
                    args[2] =  requestCode;
                    m.invoke(null, args);
                }
                catch (Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                }
            }
        }
        else {
            DebugLog("permissions is empty");
        }
    }

    /**
     * The ordinal depends on declaration order, so reordering or inserting constants changes the
     * numbers already stored or sent.
     */
    public static int enum2int(Enum value)
    {
        return value.ordinal();
    }

    /**
     * value must lie within 0..count-1, or array indexing throws. For an enum {A, B}, 1 gives B
     * and 2 throws ArrayIndexOutOfBoundsException.
     */
    public static <E extends Enum<E>> E int2enum(Class<E> enumType, int value)
    {
        return enumType.getEnumConstants()[value];
    }

    public static String join(String[] elements)
    {
        return join(elements, "");
    }

    /**
     * A null array gives "" and a null delimiter behaves as "". {"a"} with "," gives "a".
     */
    public static String join(String[] elements, String delim)
    {
        if (elements == null) return "";
        if (delim == null) {
            delim = "";
        }
        StringBuilder joinedStr = new StringBuilder();
        for (String e : elements) {
            // Every element is followed by delim, and the last one's is cut off after the loop.
            // {"a","b"} with "," gives "a,b". A null element is appended as "null".
            joinedStr.append(e).append(delim);
        }
        // The length check keeps an empty array from cutting delim.length() characters off an
        // empty builder, which would ask for a negative length.
        if (elements.length > 0) joinedStr.setLength(joinedStr.length() - delim.length());
        return joinedStr.toString();
    }

    /**
     * Converts depth-first, so nested arrays become Lists and nested objects become Maps, in index
     * order. For example, [1, null, [2]] becomes a list of 1, null and a one-element list.
     */
    public static List<Object> jsonToList(JSONArray jsonArray) throws JSONException {
        List<Object> ret = new ArrayList<>();
        for (int i=0; i<jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            // The JSONObject.NULL sentinel is turned into Java null before the type checks, so
            // consumers see a plain null.
            if (value == JSONObject.NULL) {
                value = null;
            }
            if (value instanceof JSONArray) {
                value = jsonToList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }
            ret.add(value);
        }
        return ret;
    }//jsonToList

    /**
     * The result is a HashMap, so key order from the JSON text is not kept. Passing the
     * JSONObject.NULL sentinel itself yields an empty map.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> ret = new HashMap<>();
        if (jsonObject != JSONObject.NULL) {
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                if (value == JSONObject.NULL) {
                    value = null;
                }
                if (value instanceof JSONArray) {
                    value = jsonToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = jsonToMap((JSONObject) value);
                }
                ret.put(key, value);
            }
        }
        return ret;
    }//jsonToMap

    /**
     * Only String and Integer values are written. A Long, Boolean or Double is logged and silently
     * dropped, and a null value leaves the key absent from the bundle.
     */
    public static void putToBundle(Bundle bundle, String key, Object value)
    {
        if (value == null) {
            DebugLog("value = " + value);
            return;
        }
        String valueTypeName = value.getClass().getSimpleName();
        DebugLog(
            "key = " + key + ", value = " + value + " (" + valueTypeName + ")");
        if (value instanceof String) {
            bundle.putString(key, value.toString());
        }
        else if (value instanceof Integer) {
            bundle.putInt(key, (int) value);
        }
    }

    public static String adjustUUID(String uuid)
    {
        DebugLog("uuid = " + uuid);
        String retUUID = uuid;
        // Only a bare 32-hex-digit string is reformatted; hyphenated or other input is returned
        // unchanged. For example, "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef", and letter case is kept.
        if (Pattern.matches("^[0-9a-fA-F]{32}$", uuid)) {
            // 整形
            Pattern p = Pattern.compile("^([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})$");
            Matcher m = p.matcher(uuid);
            retUUID = m.replaceFirst("$1-$2-$3-$4-$5");
            DebugLog("adjusted UUID = " + retUUID);
        }
        else {
            DebugLog("not need to adjust");
        }
        return retUUID;
    }

    /**
     * Output of execShellCommand: the process exit code and its standard output and error text,
     * with lines joined by "\n".
     */
    public static class CommandResult
    {
        int exitStatus;
        String stdout;
        String stderr;

        /**
         * exitStatus starts at 1, so a command that fails to start or is interrupted before
         * waitFor reports a nonzero status with empty text.
         */
        public CommandResult() {
            exitStatus = 1;
            stdout = "";
            stderr = "";
        }

        public CommandResult(int exitStatus, String stdout, String stderr) {
            this.exitStatus = exitStatus;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    /**
     * メインスレッドで処理を呼び出す
     *
     * <ol>
     * <li>Looper.getMainLooper().getThread() の場合は、待ち合わせが発生しない</li>
     * <li>Looper.getMainLooper().getThread() 以外の場合は、処理の完了まで待ち合わせが発生する</li>
     * </ol>
     */
    public static void performOnMainThread(final AICallbacks.Callable task)
    {
        // メインスレッドであるか (メインスレッドならバイパスとする)
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            // On the main thread the task runs inline, so there is no post and no wait, and a wait
            // here would never end.
            task.call();
        }
        else {
            // The semaphore starts with zero permits, so acquire() blocks until the posted task
            // has run and released one. The main thread must not itself be waiting on the calling
            // thread, or neither can continue.
            final Semaphore semaphore = new Semaphore(0);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    task.call();
                    semaphore.release();
                }
            });

            try {
                // If the waiting thread is interrupted, this returns without waiting further, and
                // the task may still run on the main thread afterwards.
                semaphore.acquire();
            }
            catch (InterruptedException ignored) {}
        }
    }

    /**
     * メインスレッドとは別のスレッドで処理を呼び出し、完了まで待つ
     */
    public static void performSyncOnOtherThread(final AICallbacks.Callable task) {
        performSyncOnOtherThread(null, task);
    }

    /**
     * 指定のスレッド名で、メインスレッドとは別のスレッドで処理を呼び出し、完了まで待つ
     */
    public static void performSyncOnOtherThread(String workerThreadName, final AICallbacks.Callable task)
    {
        // As in performOnMainThread, zero initial permits make the caller wait for the task's
        // release().
        final Semaphore semaphore = new Semaphore(0);
        if (workerThreadName == null) {
            workerThreadName = UUID.randomUUID().toString();
        }
        // A new HandlerThread is started on every call, named by the caller or by a random UUID;
        // it ends once the task has run.
        HandlerThread thread = new HandlerThread(workerThreadName);
        thread.start();
        Handler worker = new Handler(thread.getLooper());
        worker.post(new Runnable() {
            @Override
            public void run() {
                task.call();
                semaphore.release();
            }
        });
        // quitSafely lets messages already queued run before the looper stops. That is why it
        // comes after post(); called first, the task would never run and acquire() would block.
        thread.quitSafely();
        try {
            // The caller's thread blocks here until the worker has run the task, whatever thread
            // the caller is on, including the main thread.
            semaphore.acquire();
        }
        catch (InterruptedException e) {
            DebugLog("InterruptedException: message = " + e.getMessage());
        }
    }

    /**
     * ランダムな文字列を生成する
     *
     * @param length 生成する文字数 (0以下の場合は10)
     * @return 生成された文字列 (String)
     */
    public static String createRandomString(int length)
    {
        return createRandomString(length, null);
    }

    /**
     * A length of 0 or below means 10 characters. A null or empty source uses the 62 ASCII letters
     * and digits. For example, length 4 with source "ab" gives strings such as "abba".
     */
    public static String createRandomString(int length, String randomSourceStr)
    {
        // 生成する文字数
        int len = length > 0 ? length : 10;
        // ランダムな文字生成するためのソースを定義
        String source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // ソースの指定がある場合
        if (randomSourceStr != null && !randomSourceStr.isEmpty()) {
            source = randomSourceStr;
        }
        int sourceLength = source.length();

        // ランダム数値の生成
        Random random = new Random();
        StringBuilder token = new StringBuilder(sourceLength);
        // 文字列生成
        for (int i=0; i < len; i++) {
            // nextInt returns 0..sourceLength-1, so substring(n, n+1) is always one character. A
            // character repeated in a custom source is picked proportionally more often.
            int n = random.nextInt(sourceLength);
            token.append(source.substring(n, n+1));
        }

        return token.toString();
    }

    /**
     * MD5ハッシュからUUID形式のGUIDを生成する
     *
     * @param origin ハッシュ元の文字列
     * @return UUID形式のGUID
     */
    static public String genUUID(String origin)
    {
        DebugLog("invoke");
        final String algoName = "MD5";

        // The emptiness check trims, so a whitespace-only origin also returns "".
        if (isEmpty(origin)) {
            DebugLog("origin is empty");
            return "";
        }

        byte[] md5Bytes = null;
        // MD5をつくる。
        try {
            MessageDigest algorithm = MessageDigest.getInstance(algoName);
            // getBytes() uses the platform default charset. The digest is deterministic: the same
            // origin always gives the same result.
            md5Bytes = algorithm.digest(origin.getBytes());
        } catch (NoSuchAlgorithmException e) {
            DebugLog("NoSuchAlgorithmException: message = " + e.getMessage());
            e.printStackTrace();
            return "";
        }
        // UUIDの形式に整形
        StringBuilder sb = new StringBuilder(md5Bytes.length * 2);
        for (byte b : md5Bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        // The reversal is by character, not by byte. A digest starting with byte 0x0a, written
        // "0a", ends the reversed string as "a0".
        String md5Value = sb.reverse().toString();

        // The 16 digest bytes make 32 hex characters, split 8-4-4-4-12 into the hyphenated form.
        return md5Value.substring(0,8) + "-" + md5Value.substring(8,12) + "-" + md5Value.substring(12,16) + "-" + md5Value.substring(16,20) + "-" + md5Value.substring(20);
    }

    public static boolean validateUUID(String value)
    {
        DebugLog("uuid = " + value);
        boolean result = false;
        // Accepts a bare 32-hex-digit form or the hyphenated 8-4-4-4-12 form, in either letter
        // case. Braces or other separators fail.
        if (Pattern.matches("^[0-9a-fA-F]{32}$", value)) {
            DebugLog("valid UUID");
            result = true;
        }
        else if (Pattern.matches("^[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}$", value)) {
            DebugLog("valid UUID");
            result = true;
        }
        else {
            DebugLog("invalid UUID");
        }
        return result;
    }

    /**
     * longValue() truncates toward zero: 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and values
     * beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    static public long doubleToLong(double value)
    {
        Double doubleObj = Double.valueOf(value);
        return doubleObj.longValue();
    }

    static public int compareVersion(String ver1, String ver2)
    {
        DebugLog("ver1 = \"" + ver1 + "\", ver2 = \"" + ver2 + "\"");

        int major1 = 0;
        int minor1 = 0;
        int rev1 = 0;
        int major2 = 0;
        int minor2 = 0;
        int rev2 = 0;

        // バージョン番号を配列に分割する
        final String separator = ".";
        // Splitting on an escaped dot with limit 0 drops trailing empty strings. "1.2." therefore
        // gives {"1", "2"}, and the revision stays 0.
        String[] ver1Array = ver1.split("\\" + separator, 0);
        String[] ver2Array = ver2.split("\\" + separator, 0);
        DebugLog("ver1array = " + Arrays.toString(ver1Array));
        DebugLog("ver2array = " + Arrays.toString(ver2Array));

        // 配列からMajor, Minor, Revisionに格納する
        // (Minor, Revision が未記入の場合は 0 と解釈)
        if (ver1Array.length > 0) major1 = AIUtils.stringToInt(ver1Array[0], 0);
        if (ver2Array.length > 0) major2 = AIUtils.stringToInt(ver2Array[0], 0);
        if (ver1Array.length > 1) minor1 = AIUtils.stringToInt(ver1Array[1], 0);
        if (ver2Array.length > 1) minor2 = AIUtils.stringToInt(ver2Array[1], 0);
        if (ver1Array.length > 2) rev1 = AIUtils.stringToInt(ver1Array[2], 0);
        if (ver2Array.length > 2) rev2 = AIUtils.stringToInt(ver2Array[2], 0);
        DebugLog("ver1: major = " + major1 + ", minor = " + minor1 + ", rev = " + rev1);
        DebugLog("ver2: major = " + major2 + ", minor = " + minor2 + ", rev = " + rev2);

        // 引数のバージョン情報の大小判定
        int ret = 0;
        // Comparison is numeric, not textual. "2.10.0" against "2.9.5" has equal majors and minor
        // 10 > 9, so it returns 1.
        if (major1 == major2) { // メジャーバージョンの比較
            if (minor1 == minor2) { // マイナーバージョンの比較
                if (rev1 == rev2) { // リビジョンの比較
                    // Do Nothing.
                }
                else if (rev1 > rev2) {
                    ret = 1; // 1: ver1の値が上
                }
                else if (rev1 < rev2) {
                    ret = -1; // -1: ver2の値が上
                }
            }
            else if (minor1 > minor2) {
                ret = 1; // 1: ver1の値が上
            }
            else if (minor1 < minor2) {
                ret = -1; // -1: ver2の値が上
            }
        }
        else if (major1 > major2) {
            ret = 1; // 1: ver1の値が上
        }
        else if (major1 < major2) {
            ret = -1; // -1: ver2の値が上
        }
        DebugLog("ret = " + ret + " (" + (
                ret == 0 ? "ver1 == ver2" :
                ret ==  1 ? "ver1 > ver2" :
                ret == -1 ? "ver1 < ver2" : "")
                + ")"
        );
        return ret;
    }

    /**
     * On an IOException the method still returns whatever bytes reached the buffer, possibly only
     * a partial or empty stream, rather than throwing.
     */
    public static byte[] compressGzip(byte[] original) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(buffer);
            gzip.write(original);
            // finish() writes the remaining deflated data and the gzip trailer into the buffer
            // before toByteArray() reads it.
            gzip.finish();
        }
        catch (IOException e) {
            AILog.e("IOException: message = " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (gzip != null) {
                try {
                    gzip.close();
                }
                catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Input that is not gzip data fails in the GZIPInputStream constructor, is logged, and yields
     * an empty array.
     */
    public static byte[] uncompressGzip(byte[] original) {
        final ByteArrayInputStream input = new ByteArrayInputStream(original);
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);
        final byte[] temporaryBuffer = new byte[16384];
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(input);
            int bytesRead = 0;
            // read() returns -1 at the end of the stream, which ends the loop. The 16384-byte
            // chunk size only limits how much is copied per pass.
            while ((bytesRead = gzip.read(temporaryBuffer)) > 0) {
                buffer.write(temporaryBuffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            AILog.e("IOException: message = " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (gzip != null) {
                try {
                    gzip.close();
                }
                catch (IOException e) {
                    AILog.e("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return buffer.toByteArray();
    }

    public static CommandResult execShellCommand(String... command)
    {
        CommandResult result = new CommandResult();
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.command();
            // Each argument is passed to the process as given, with no shell parsing, so pipes or
            // quoting need an explicit shell program as the first element.
            pb = new ProcessBuilder(command);
            Process p = pb.start();

            // BufferedReaderを用いて1行ずつ読み込む
            BufferedReader readerOut = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            StringBuilder sbOut = new StringBuilder();
            // Lines are joined with "\n" and the trailing newline is dropped. The separator is
            // added only once the builder holds text, so empty lines at the very start are not
            // kept.
            while((line = readerOut.readLine()) != null) {
                // 標準出力文字列の生成
                if (!sbOut.toString().isEmpty()) sbOut.append("\n");
                sbOut.append(line);
            }
            result.stdout = sbOut.toString();

            // BufferedReaderを用いて1行ずつ読み込む
            BufferedReader readerErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            line = null;
            StringBuilder sbErr = new StringBuilder();
            while((line = readerErr.readLine()) != null) {
                // エラーメッセージの生成
                if (!sbErr.toString().isEmpty()) sbErr.append("\n");
                sbErr.append(line);
            }
            result.stderr = sbErr.toString();

            // 終了ステータスコードの取得 (プロセスの終了を待つ)
            result.exitStatus = p.waitFor();
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. Output already read is kept, but
            // exitStatus stays at its default of 1.
            Thread.currentThread().interrupt();
        }
        catch (IOException e) {
            // Start failures, such as a program that does not exist, land here and return the
            // default result: exit status 1 and empty output.
            DebugLog("IOException: message = " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns null for null data or for a type that does not match. For example, cast(appContext,
     * Activity.class) gives null.
     */
    public static <T> T cast(Object data, Class<T> cls) {
        T castedData = null;
        try {
            if (data != null) castedData = cls.cast(data);
        }
        catch(ClassCastException e) {
            // キャストできない場合は null
        }
        return castedData;
    }

    /**
     * The output has the same size as the input. Elements that are null or of another type become
     * null in place, so indices still line up: [1, "x"] converted to Integer gives [1, null].
     */
    public static <T> List <T> convertListElements(List data, Class<T> cls) {
        T castedData = null;
        List<T> castedDataList = new ArrayList<>();
        for (Object originalElement : data) {
            try {
                if (originalElement != null) {
                    castedData = cls.cast(originalElement);
                }
                else {
                    castedData = null;
                }
            }
            catch(ClassCastException e) {
                DebugLog("ClassCastException: message = " + e.getMessage());
                castedData = null;
            }
            castedDataList.add(castedData);
        }
        return castedDataList;
    }

    public static Object invokeMethod(Object objInstance, String methodName, Class[] params, Object[] paramValues)
    {
        if (objInstance == null) {
            return null;
        }
        Object retValue = null;
        try {
            Class cls = objInstance.getClass();
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones, and the parameter types must match exactly. setAccessible allows
            // private methods to be called.
            Method method = cls.getDeclaredMethod(methodName, params);
            method.setAccessible(true);
            retValue = method.invoke(objInstance, paramValues);
        }
        catch (Exception e) {
            DebugLog("Exception: " + e.getClass().getName());
            DebugLog("Exception: message = " + e.getMessage());
        }
        // null is returned both on any failure and when the invoked method returns null or is
        // void, so the two cases cannot be told apart.
        return retValue;
    }

    public static boolean isEmpty(String value)
    {
        // Trims by default, so "  " counts as empty.
        return isEmpty(value, true);
    }

    public static boolean isEmpty(String value, boolean trim)
    {
        if (value == null) {
            return true;
        }
        String targetValue = value;
        if (trim) {
            targetValue = value.trim();
        }
        // trim() strips characters up to U+0020. With trim false, " " is not empty but "" is.
        return (targetValue.length() == 0);
    }

    /**
     * Returns true when the state cannot be read, whether the context is missing or reflection
     * fails, so callers treat "unknown" as enabled.
     */
    public static boolean getPushNotificationEnabled()
    {
        final Context ctx = AIBeaconApplication.applicationContext;
        if (ctx != null) {
            boolean result;
            // AndroidX presence is detected through ActivityCompat, even though
            // NotificationManagerCompat is the class used on that branch.
            if (AIUtils.existsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                result = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            }
            else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    final String supportClassName = "android.support.v4.app.NotificationManagerCompat";
                    Class c = Class.forName(supportClassName);

                    Method areNotificationsEnabledMethod;
                    Method fromMethod;
                    final String methodName = "from";
                    Object managerCompat;

                    final Class[] fromParamTypes = {Context.class};
                    fromMethod= c.getMethod(methodName, fromParamTypes);
                    final Object[] fromArgs = {ctx};

                    managerCompat = fromMethod.invoke(null, fromArgs);
                    // The legacy path first calls the static factory from(Context), then calls
                    // areNotificationsEnabled on the instance it returns.
                    areNotificationsEnabledMethod = c.getMethod("areNotificationsEnabled");

                    areNotificationsEnabledMethod.setAccessible(true);
                    final Object[] areNotificationsEnabledArgs = {};
                    Object enabledValue = areNotificationsEnabledMethod.invoke(managerCompat, areNotificationsEnabledArgs);

                    result = ((Boolean)enabledValue);
                }
                catch (Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                    result = true;
                }
            }
            return result;
        }
        AILog.d("error: ApplicationContext is null");
        return true;
    }

    public static boolean existsClass(String name)
    {
        // Class.forName also runs the class's static initialisation when it loads. A missing class
        // is logged and reported as false.
        DebugLog("invoke");

        DebugLog("name = " + name);
        Class cls = null;
        boolean isAvailable = false;
        try {
            cls = Class.forName(name);
            isAvailable = true;
            DebugLog("class = " + cls);
        }
        catch (ClassNotFoundException e) {
            DebugLog("ClassNotFoundException: message = " + e.getMessage());
        }

        return isAvailable;
    }

    /**
     * Blocks until getAdId's completion handler runs and returns "" if no ID was obtained. The
     * handler is delivered through onPostExecute on the main thread, so this must not be called
     * from the main thread, or the wait never ends.
     */
    public static String getAiBeaconDeviceUuid(Context context)
    {
        String adid = "";

        // A one-element list is used as a mutable holder, because the anonymous callback can only
        // capture effectively final locals.
        final List<String> list = new ArrayList<>();
        list.add("");
        final Semaphore semaphore = new Semaphore(0);
        AIUtils.getAdId(context, new AICallbacks.WithString() {
            @Override
            public void call(String issuedAdid) {
                list.set(0, issuedAdid);
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        }
        catch (InterruptedException ignored) {
        }

        if (list.size() > 0) {
            adid = list.get(0);
        }

        return adid;
    }

    /**
     * The lookup runs in doInBackground, and the result is lowercased and handed to
     * completionHandler in onPostExecute. The handler may be null, in which case the ID is only
     * logged.
     */
    public static void getAdId(Context context, final AICallbacks.WithString completionHandler)
    {
        DebugLog("invoke");
        new AsyncTask<Context, Integer, String>() {
            @Override
            public String doInBackground(Context... contexts) {
                k1.a_2 adInfo;

                try {
                    adInfo = b_2.a(contexts[0]);

                    logDebugMessage("optOut = " + adInfo.c);
                    String adID = adInfo.b;
                    logDebugMessage("adId = " + adID);
                    // Android 12 以降で全て0の広告IDは無効として扱う
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (adID.equals("00000000-0000-0000-0000-000000000000"))) {
                        adID = "";
                    }
                    return adID;
                }
                catch (IOException e) {
                    logDebugMessage("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                }
                catch (o1.g_2 e) {
                    logDebugMessage("GooglePlayServicesNotAvailableException: message = " + e.getMessage());
                    e.printStackTrace();
                }
                catch (h e) {
                    logDebugMessage("GooglePlayServicesRepairableException: message = " + e.getMessage());
                    e.printStackTrace();
                }
                // Any of the three caught failures falls through to "", so callers receive an
                // empty string instead of an exception.
                return "";
            }

            @Override
            public void onPostExecute(String adID) {

                // 小文字に統一
                adID = adID.toLowerCase();

                logDebugMessage("adId = " + adID);

                if (completionHandler != null) {
                    completionHandler.call(adID);
                }
            }
        }.execute(context);
    }

    /**
     * AndroidIDを取得する
     * <pre>
     * Context context         アプリケーションコンテキスト
     * </pre>
     * @return AndroidID (取得できない場合は null)
     */
    public static String getAndroidId(Context context)
    {
        // Uses null as the default, so a missing context or an unavailable ID gives null.
        return getAndroidId(context, null);
    }

    /**
     * AndroidIDを取得する
     * <pre>
     * Context context         アプリケーションコンテキスト
     * String defaultAndroidId デフォルトのAndroidID (取得できない場合に返す)
     * </pre>
     * @return AndroidID (取得できない場合は defaultAndroidId の値)
     */
    public static String getAndroidId(Context context, String defaultAndroidId)
    {
        // The default is kept when context is null or when the settings lookup returns null.
        String androidId = defaultAndroidId;
        if (context != null) {
            // Android IDの取得
            String id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            // 取得できたID値を設定
            if (id != null) androidId = id;
        }
        return androidId;
    }

    /**
     * 保存済みのAndroidUUIDを取得する
     */
    public static String getAndroidUuid(Context context)
    {
        // Reads the "AndroidUUID" key of the SDK's preference file and returns "" when it is
        // absent or when context is null.
        String reqAndroidUUID = "";
        SharedPreferences spf = getSharedPreference(context);
        if (spf != null) {
            // 保存済みのUUIDを読み込み
            reqAndroidUUID = spf.getString("AndroidUUID", "") ;
        }

        return reqAndroidUUID;
    }

    public static SharedPreferences getSharedPreference(Context context)
    {
        if (context == null) {
            DebugLog("context is null");
            return null;
        }
        // Every plain preference read and write here uses this one private file, "AIBeaconSDK",
        // including the stored FCM token and AndroidUUID.
        return context.getSharedPreferences( "AIBeaconSDK", Context.MODE_PRIVATE );
    }

    public static SharedPreferences getEncryptedSharedPreference(Context context)
    {
        // Returns null for a null context and for either exception type, so callers must handle
        // null here as well as on failure.
        if (context == null) {
            DebugLog("context is null");
            return null;
        }
        try {
            return P0.d_2.a(e.a(e.a), context, P0.b_2.AES256_SIV, c_2.AES256_GCM);
        }
        catch (GeneralSecurityException ex) {
            DebugLog("GeneralSecurityException: message = " + ex.getMessage());
            return null;
        }
        catch (IOException ex) {
            DebugLog("IOException: message = " + ex.getMessage());
            return null;
        }
    }

    public static String getAppName(Context packageContext, String defaultAppName)
    {
        // With a null default the fallback is "". A null context or an unknown package returns the
        // fallback unchanged.
        String appName = (defaultAppName != null) ? defaultAppName : ""; // 取得できない場合はデフォルトのアプリ名
        if (packageContext == null) {
            return appName;
        }
        try {
            PackageManager packageManager = packageContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                packageContext.getPackageName(), 0);
            appName = packageContext.getPackageManager().getApplicationLabel(applicationInfo).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            DebugLog("NameNotFoundException: message = " + e.getMessage());
        }
        DebugLog("appName = " + appName);
        return appName;
    }

    /**
     * パッケージ名を取得する
     *
     * @param packageContext        パッケージのコンテキスト
     * @param defaultPackageName    デフォルトのパッケージ名
     *
     * @return パッケージ名 (空文字「""」の場合は取得失敗)
     */
    public static String getPackageName(Context packageContext, String defaultPackageName)
    {
        // Returns the default, or "" when that is null, if the context or its application context
        // is null.
        String packageName = (defaultPackageName != null) ? defaultPackageName : "";
        if (packageContext == null) {
            DebugLog("context is null");
            return packageName;
        }
        Context applicationContext = packageContext.getApplicationContext();
        if (applicationContext == null) {
            DebugLog("applicationContext is null");
            return packageName;
        }
        packageName = applicationContext.getPackageName();
        DebugLog("packageName = " + packageName);
        return packageName;
    }

    public static Uri getPackageNameUri(Context context, String defaultPackageName)
    {
        // Builds a "package:"-scheme Uri, for example "package:com.example.app". A failed lookup
        // yields "package:" followed by the default name.
        Uri uri = Uri.parse("package:" + getPackageName(context, defaultPackageName));
        DebugLog("uri = " + uri);
        return uri;
    }

    public static void storeFcmRegistrationToken(String registrationToken)
    {
        DebugLog("registrationToken = " + registrationToken);
        // A null token is ignored, so a previously stored token is kept rather than cleared.
        if (registrationToken == null) return;
        SharedPreferences spf = getSharedPreference(AIBeaconApplication.applicationContext);
        if (spf != null) {
            // commit() writes synchronously, so the token is on disk before this method returns.
            // Nothing is stored when applicationContext is null.
            spf.edit().putString(
                "StoredFcmRegistrationToken", registrationToken).commit();
        }
    }

    public static String getStoredFcmRegistrationToken()
    {
        String registrationToken = null;
        SharedPreferences spf = getSharedPreference(AIBeaconApplication.applicationContext);
        if (spf != null) {
            // Returns null when no token has been stored or when applicationContext is null.
            registrationToken = spf.getString( "StoredFcmRegistrationToken", null);
        }
        if (registrationToken == null) {
            DebugLog("registrationToken is null");
        }
        DebugLog("registrationToken = " + registrationToken);
        return registrationToken;
    }

    public static Object getFromMap(Map<String, ?> map, String key, Object defaultValue)
    {
        DebugLog("invoke");
        DebugLog("key = " + key + ", defaultValue = " + defaultValue);
        if (map == null) {
            DebugLog("map is null");
            return defaultValue;
        }
        Object value;
        try {
            // Some Map implementations throw on lookups such as a null key. The catch turns that
            // into defaultValue.
            value = map.get(key);
        }
        catch (Exception e) {
            DebugLog("Exception: " + e.getClass().getName());
            DebugLog("Exception: message = " + e.getMessage());
            return defaultValue;
        }
        // The containsKey check comes after get(). A key present with a null value returns null
        // rather than defaultValue, and only an absent key returns the default.
        if (!map.containsKey(key)) {
            DebugLog("map does not contain '" + key + "' key");
            return defaultValue;
        }
        String valueClassName = (value != null) ? value.getClass().getSimpleName() : "null";
        DebugLog("value = " + value + " (" + valueClassName + ")");
        return value;
    }

    public static boolean getBooleanFromMap(Map<String, ?> map, String key, boolean defaultValue)
    {
        // The boxed default passes the instanceof test when the key is missing. A stored null or a
        // non-Boolean value falls to the else branch and yields defaultValue.
        Object rawValue = getFromMap(map, key, defaultValue);
        boolean value;
        if (rawValue instanceof Boolean) {
            value = (boolean)rawValue;
        }
        else {
            value = defaultValue;
        }
        return value;
    }

    public static String getStringFromMap(Map<String, ?> map, String key, String defaultValue)
    {
        // A stored non-String, such as the number 5, yields defaultValue rather than "5".
        Object rawValue = getFromMap(map, key, defaultValue);
        String value;
        if (rawValue instanceof String) {
            value = (String)rawValue;
        }
        else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Narrows numbers toward zero: 3.9 gives 3. A Long beyond the int range keeps its low 32 bits,
     * so 4294967297L gives 1. "12" parses to 12, while "1.5" gives defaultValue.
     */
    public static int getIntFromMap(Map<String, ?> map, String key, int defaultValue)
    {
        Object rawValue = getFromMap(map, key, defaultValue);
        int value;
        if (rawValue instanceof Integer) {
            value = (int)rawValue;
        }
        else if (rawValue instanceof Long) {
            value = ((Long)rawValue).intValue();
        }
        else if (rawValue instanceof Float) {
            value = ((Float)rawValue).intValue();
        }
        else if (rawValue instanceof Double) {
            value = ((Double)rawValue).intValue();
        }
        else if (rawValue instanceof String) {
            value = AIUtils.stringToInt((String) rawValue, defaultValue);
        }
        else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Widens every numeric type, so Integer 2 gives 2.0. A String goes through parseDouble: "1.5"
     * gives 1.5 and "x" gives defaultValue.
     */
    public static double getDoubleFromMap(Map<String, ?> map, String key, double defaultValue)
    {
        Object rawValue = getFromMap(map, key, defaultValue);
        double value;
        if (rawValue instanceof Integer) {
            value = ((Integer)rawValue).doubleValue();
        }
        else if (rawValue instanceof Long) {
            value = ((Long)rawValue).doubleValue();
        }
        else if (rawValue instanceof Float) {
            value = ((Float)rawValue).doubleValue();
        }
        else if (rawValue instanceof Double) {
            value = (double)rawValue;
        }
        else if (rawValue instanceof String) {
            value = AIUtils.stringToDouble((String) rawValue, defaultValue);
        }
        else {
            value = defaultValue;
        }
        return value;
    }

    /**
     * データセーバーが有効か (Android 7.0 未満は常に false)
     */
    public static boolean isDataSaverEnabled(Context context)
    {
        if (context == null) {
            DebugLog("context is null");
            return false;
        }
        // Restrict-background status exists from API 24 (N). Older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                DebugLog("connectivityManager is null");
                return false;
            }
            try {
                int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
                if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    DebugLog("data saver is disabled");
                    return false;
                }
                if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                    DebugLog("data saver is enabled but whitelisted");
                    return false;
                }
                // Only the ENABLED status returns true. A whitelisted app, the disabled state and
                // any other status value return false.
                if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    DebugLog("data saver is enabled");
                    return true;
                }
            }
            catch (SecurityException e) {
                DebugLog("SecurityException: message = " + e.getMessage());
                AILog.w(e.getMessage());
            }
            // Also reached when getRestrictBackgroundStatus throws SecurityException, which is
            // logged as a warning.
            return false;
        }
        DebugLog("data saver is not supported under Android 7.0");
        return false;
    }

    public static int colorByRgba(float r, float g, float b, float alpha)
    {
        // Components are expected in 0..1 and scaled by truncation, so 0.5 gives 127 and 1.0 gives
        // 255. Color.argb takes alpha as its first argument.
        int R = (int) (r * 255);
        int G = (int) (g * 255);
        int B = (int) (b * 255);
        int A = (int) (alpha * 255);
        return Color.argb(A, R, G, B);
    }

    public static long getUnixTime()
    {
        // Integer division drops the milliseconds, so 1999 ms after a second boundary still
        // reports that second.
        return System.currentTimeMillis() / 1000L;    //現在時刻を取得(UNIX時間)
    }

    /**
     * The cast is erased and checks nothing at runtime. A wrong T shows up as a ClassCastException
     * at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object value)
    {
        return (T) value;
    }
}
