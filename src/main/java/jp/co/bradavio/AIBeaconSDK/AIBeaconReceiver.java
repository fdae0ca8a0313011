/*
 * Broadcast receiver that feeds two kinds of intent into the shared AIBeaconManager: batches of
 * BLE scan results delivered under the SDK's BLE_RECEIVED action, and Bluetooth adapter state
 * changes. Each scan result is passed on as device, RSSI and raw record bytes. The adapter turning
 * on restarts monitoring, and turning off stops the detection cycle. Intents that are null, have
 * no action or have another action are ignored.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AIBeaconReceiver extends BroadcastReceiver {
    private void bleReceivedAction(Intent intent) {
        AILog.d("invoke");
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // Scan-result delivery through a PendingIntent, with these BluetoothLeScanner extras,
        // exists from API 26. Below that the intent is only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
            // A present error code drops the whole delivery; -1 is the default used when the extra
            // is absent.
            if (errorCode != -1) {
                AILog.d("error: errorCode = " + errorCode);
                return;
            }

            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            AILog.d("callbackType = " + callbackType);

            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            AILog.d("scanResults.size = " + scanResults.size());
            for (ScanResult result : scanResults) {
                // An empty array stands in for a missing scan record, so the manager always
                // receives a non-null byte array.
                byte[] scanRecordBytes = new byte[0];
                if (result.getScanRecord() != null) {
                    scanRecordBytes =  result.getScanRecord().getBytes();
                }

                aiBeaconManager.bleScanResult(result.getDevice(), result.getRssi(), scanRecordBytes);
            }
            return;
        }

        AILog.d("error: PendingIntent is not supported under Android 8.0");
    }

    private void bluetoothStateChangedAction(Intent intent) {
        AILog.d("invoke");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            AILog.d("extras is null");
            return;
        }
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // getInt gives 0 when the key is absent. Only STATE_ON and STATE_TURNING_OFF act;
        // STATE_OFF and STATE_TURNING_ON fall through with no effect.
        int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
        AILog.d("BluetoothAdapter: state = " + state);
        switch (state) {
            case BluetoothAdapter.STATE_ON: {
                aiBeaconManager.restartAiBeaconMonitoring();
                break;
            }

            case BluetoothAdapter.STATE_TURNING_OFF: {
                aiBeaconManager.stopCycleAiBeaconDetection();
                break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.d("invoke");

        if (intent == null) {
            AILog.d("error: intent is null");
            return;
        }

        String action = intent.getAction();
        AILog.d("action = " + action);

        if (action == null) {
            AILog.d("action is null");
            return;
        }

        // The SDK action is matched by its literal string, so the sender has to use exactly this
        // value.
        switch (action) {
            case "jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED": {
                this.bleReceivedAction(intent);
                break;
            }

            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                this.bluetoothStateChangedAction(intent);
                break;
            }
        }
    }
}
