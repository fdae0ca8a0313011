/*
 * Works out which Android runtime permissions the SDK needs for a request code, checks whether
 * they are already held, asks for any that are missing, and judges the grant results that come
 * back. Request code 1 covers fine location only. Code 0 covers a set that grows with the OS
 * level: coarse and fine location, plus background location on API 29 only; Bluetooth scan from
 * API 31; and notification posting from API 33 when the app targets 33 and push notifications are
 * enabled on the shared manager. requestPermission builds its list with get, and conclusion takes
 * the arrays from the matching permission-result callback. Any other code gives an empty list,
 * true from checkRequiredPermissions and false from conclusion.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static helpers and no state. Every method switches on the same two request codes, so
 * a new code has to be added to each switch before it is recognized.
 */
final class AIBeaconPermissions {
    /**
     * 必須権限のチェックを実行します。
     *
     * @param context      コンテキスト
     * @param requestCode  リクエストコード
     * @return 判定結果
     */
    public static boolean checkRequiredPermissions(Context context, int requestCode) {
        AILog.d("requestCode = " + requestCode);
        // Starts as true, so an unknown code passes. So does code 0 below API 29, because neither
        // version block below runs there.
        boolean result = true;

        switch (requestCode) {
            // ACCESS_FINE_LOCATION のみ
            case 1: {
                // Checks the one-element list that get(1) returns, so the two methods stay in
                // step.
                result = AIUtils.checkPermissions(context, AIBeaconPermissions.get(requestCode));
                break;
            }

            // 全権限
            case 0: {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // Either location permission is enough; the check fails only when both are
                        // missing. Example on API 30: coarse granted and fine denied still passes.
                        if (!AIUtils.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                            !AIUtils.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' required permissions not granted.", -1);
                            result = false;
                        }
                    }
                // Checked apart from location, so both warnings can be logged, and a failure stays
                // false. Background location and notification posting are not required here.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (!AIUtils.checkPermission(context, android.Manifest.permission.BLUETOOTH_SCAN)) {
                        AILog.w("[DEBUG] 'BLUETOOTH_SCAN' required permissions not granted.", -1);
                        result = false;
                    }
                }
                break;
            }
        }

        AILog.d("result = " + result);
        return result;
    }

    /**
     * 必要な許可が取得できたかを確認します。
     *
     * @param requestCode  リクエストコード
     * @param permissions  権限
     * @param grantResults 確認結果
     * @return 判定結果
     */
    public static boolean conclusion(int requestCode, String permissions[], int[] grantResults) {
        AILog.d("requestCode = " + requestCode);
        // Starts false, so an unknown request code is reported as not granted.
        boolean result = false;

        switch (requestCode) {
            // ACCESS_FINE_LOCATION のみ
            case 1: {
                // For code 1, every returned grant has to be PERMISSION_GRANTED.
                result = AIUtils.isAllGrantedPermissions(permissions, grantResults);
                break;
            }

            // 全権限
            case 0: {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Builds the requested list and the granted subset by walking grantResults and
                    // permissions with the same index.
                    ArrayList<String> requestArray = new ArrayList<>(Arrays.asList(permissions));
                    ArrayList<String> grantedArray = new ArrayList<>();

                    for (int index = 0; index < grantResults.length; index++) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            grantedArray.add(permissions[index]);
                        }
                    }

                    // Starts true from here; each failed required check below sets it to false,
                    // and the optional checks only log.
                    result = true;

                    // Fails when the callback covers none of the required permissions, for example
                    // when both arrays are empty.
                    if ((requestArray.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                       (requestArray.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)) ||
                       (requestArray.contains(android.Manifest.permission.BLUETOOTH_SCAN))
                    ) {
                        // なし
                    } else {
                        if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                            AILog.w("[DEBUG] No required permissions requested.", -1);
                        }
                        result = false;
                    }

                    // Applies only when both location permissions were requested, and either grant
                    // satisfies it. Example: requesting [coarse, fine, background] with grants
                    // [granted, denied, denied] passes here, and the background denial is only
                    // logged below.
                    if (requestArray.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION) && requestArray.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // [必須] 位置情報の権限が取得できなかった場合
                        if ((grantedArray.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                            (grantedArray.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))) {
                            // なし
                        } else {
                            if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                                AILog.w("[DEBUG] 'ACCESS_COARSE_LOCATION' and 'ACCESS_FINE_LOCATION' permission was not granted. (required)", -1);
                            }
                            result = false;
                        }
                    }

                    // Optional: a denial is logged when debug is on, but result is left as it is.
                    if (requestArray.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        if (!grantedArray.contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            // [任意] ACCESS_BACKGROUND_LOCATION が取得できなかった場合
                            if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                                AILog.w("[DEBUG] 'ACCESS_BACKGROUND_LOCATION' permission was not granted.permission was not granted. (optional)", -1);
                            }
                        }
                    }

                    // Required from API 31: a requested but denied Bluetooth scan makes the whole
                    // result false.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (requestArray.contains(android.Manifest.permission.BLUETOOTH_SCAN)) {
                            if (!grantedArray.contains(android.Manifest.permission.BLUETOOTH_SCAN)) {
                                // [必須] BLUETOOTH_SCAN が取得できなかった場合
                                if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                                    AILog.w("[DEBUG] 'BLUETOOTH_SCAN' permission was not granted. permission was not granted. (required)", -1);
                                }
                                result = false;
                            }
                        }
                    }

                    // Optional, like background location; it affects only the log.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (requestArray.contains(android.Manifest.permission.POST_NOTIFICATIONS)) {
                            if (!grantedArray.contains(android.Manifest.permission.POST_NOTIFICATIONS)) {
                                // [任意] POST_NOTIFICATIONS が取得できなかった場合
                                if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                                    AILog.w("[DEBUG] 'POST_NOTIFICATIONS' permission was not granted. (optional)", -1);
                                }
                            }
                        }
                    }
                }

                // Below API 29 the block above is skipped, and every returned permission has to be
                // granted.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    result = AIUtils.isAllGrantedPermissions(permissions, grantResults);
                }
                break;
            }
        }

        AILog.d("result = " + result);
        return result;
    }

    /**
     * 必要な許可を取得します。
     *
     * @param requestCode  リクエストコード
     */
    public static String[] get(int requestCode) {
        AILog.d("requestCode = " + requestCode);
        // Stays empty for an unknown request code, so callers get a zero-length array and never
        // null.
        String[] permissions = new String[0];

        switch (requestCode) {
            // ACCESS_FINE_LOCATION のみ
            case 1: {
                permissions = new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                };
                break;
            }

            // 全権限
            case 0: {
                // Uses an exact match, so background location is added only on API 29. Other
                // levels get coarse and fine only.
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
                    permissions = new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, // Android 10 : SDK>=29
                    };
                } else {
                    permissions = new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    };
                }

                // Appends to the end, so the order is coarse, fine, [background], BLUETOOTH_SCAN,
                // [POST_NOTIFICATIONS]. Example: API 33 with push enabled and target 33 gives four
                // entries.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    permissions = (new ArrayList<String>(Arrays.asList(permissions)) {{
                        add(android.Manifest.permission.BLUETOOTH_SCAN);
                    }}).toArray(new String[0]);
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // Needs the manager's stored context. If that is null or the package lookup
                    // fails, the notification permission is left out and the rest of the list is
                    // still returned.
                    Context context = AIBeaconManager.getContext();
                    if (context != null) {
                        try {
                            // ApplicationInfoFlags exists only from API 33, which the enclosing
                            // TIRAMISU check ensures.
                            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));

                            boolean isPushNotificationEnabled = AIBeaconManager.sharedInstance().isPushNotificationEnabled;
                            // Both conditions are needed: the app's target SDK, read from the
                            // manifest, and the push flag on the shared manager.
                            if (appInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU
                                && isPushNotificationEnabled) {
                                permissions = (new ArrayList<String>(Arrays.asList(permissions)) {{
                                    add(android.Manifest.permission.POST_NOTIFICATIONS);
                                }}).toArray(new String[0]);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            AILog.d("NameNotFoundException: message = " + e.getMessage());
                        }
                    }
                }

                break;
            }
        }

        return permissions;
    }

    /**
     * 必要な許可を要求します。
     *
     * @param context      コンテキスト
     * @param requestCode  リクエストコード
     * @return 結果
     */
    public static boolean requestPermission(Context context, int requestCode) {
        AILog.d("requestCode = " + requestCode);

        // Without a context, nothing is requested and the method reports not granted.
        if (context == null) {
            AILog.d("activityContext is null");
            return false;
        }

        String[] permissions = AIBeaconPermissions.get(requestCode);

        // Comma-joined only for the debug log; the same pattern repeats below for each stage of
        // the list.
        StringBuilder joined = new StringBuilder();
        if (permissions.length > 0) { joined.append(permissions[0]); }
        for (int index = 1; index < permissions.length; index++) {
            joined.append(",").append(permissions[index]);
        }
        AILog.d("permissions = " + joined.toString());
        
        Activity activity = null;
        // A context that is not an Activity, such as an application context, throws
        // ClassCastException here. The exception is caught, activity stays null, and the rationale
        // filter is skipped.
        try {
            activity = (Activity) context;
        } catch (Exception e) {
            AILog.d(e.getClass().getName() + ": message = " + e.getMessage());
        }
        if (activity != null) {
            // 理由の説明が必要な権限は要求対象から除外する
            ArrayList<String> filteredPermissions = new ArrayList<>();
            for (String permission : permissions) {
                // Drops each permission for which the platform would show a rationale, which is
                // true after the user has denied it once, so it is not requested again here.
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    filteredPermissions.add(permission);
                }
            }
            permissions = filteredPermissions.toArray(new String[0]);
        }

        joined = new StringBuilder();
        if (permissions.length > 0) { joined.append(permissions[0]); }
        for (int index = 1; index < permissions.length; index++) {
            joined.append(",").append(permissions[index]);
        }
        AILog.d("filteredPermissions = " + joined.toString());

        // Narrows the filtered list to the permissions not yet held.
        String[] notGrantedPermissions = AIUtils.getNotGrantedPermissions(context, permissions);

        joined = new StringBuilder();
        if (notGrantedPermissions.length > 0) { joined.append(notGrantedPermissions[0]); }
        for (int index = 1; index < notGrantedPermissions.length; index++) {
            joined.append(",").append(notGrantedPermissions[index]);
        }
        AILog.d("notGrantedPermissions = " + joined.toString());

        if (notGrantedPermissions.length > 0) {
            // The answer comes back asynchronously through the permission-result callback with
            // this requestCode, where conclusion is meant to judge it.
            AIUtils.requestPermission(context, notGrantedPermissions, requestCode, null, null);
            return false;
        }

        // Reached when nothing is left to ask for. This includes the case where the rationale
        // filter removed every permission, so true does not prove that each one is held.
        AILog.d("all requested permissions granted");
        return true;
    }
}
