/*
 * Callbacks the beacon manager calls on region entry and exit, ranging, notifications and
 * registration results.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.ArrayList;

/**
 * Receives the manager's region, ranging, notification and registration events.
 */
public interface AIBeaconListener {
    void didEnterRegionOfAiBeacon(AIContactInfo info);

    void didExitRegionOfAiBeacon(AIContactInfo info);

    /**
     * In the manager, false here skips the server inquiry. False from willReceiveNotification
     * drops a notification, and false from willShowNotificationMessage stops the foreground
     * window.
     */
    boolean shouldContactNotificationInquiry(AIContactInfo info);

    boolean willShowNotificationMessage(AINotificationData info);

    boolean willReceiveNotification(AINotificationData info);

    void didRangeAiBeacons(ArrayList<AIContactInfo> beaconList);

    void registerServiceFailed(String reason);

    void registerServiceSucceeded();
}
