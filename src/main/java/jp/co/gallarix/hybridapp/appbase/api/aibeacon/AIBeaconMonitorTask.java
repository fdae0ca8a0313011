/*
 * Starts or stops beacon monitoring through the manager held by the beacon's proxy, then calls the
 * JavaScript event with no arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;

public final class AIBeaconMonitorTask implements Runnable {
    // 0 stops monitoring, any other value starts it
    public final int action;

    public final AIBeacon beacon;

    public final String eventName;

    public AIBeaconMonitorTask(AIBeacon beacon, String eventName, int action) {
        this.action = action;
        this.beacon = beacon;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        AIBeaconManager manager;
        // Action 0 stops monitoring, and every other value starts it.
        switch (this.action) {
            case 0:
                // If the proxy holds no manager, the monitoring call is skipped, but JavaScript is
                // still called, so the caller always gets its event.
                manager = this.beacon.managerProxy.manager;
                if (manager != null)
                    manager.stopAiBeaconMonitoring();
                this.beacon.callJavaScript(this.eventName, new Object[0]);
                break;
            default:
                manager = this.beacon.managerProxy.manager;
                if (manager != null)
                    manager.startAiBeaconMonitoring();
                this.beacon.callJavaScript(this.eventName, new Object[0]);
                break;
        }
    }
}
