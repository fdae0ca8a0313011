/*
 * Lets one object serve three callback shapes for a manager, each forwarding to a static manager
 * method; mode picks the target for the error and no-argument forms, and the map form ignores it.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

public final class ManagerErrorHandler implements AICallbacks.WithError, AICallbacks.Callable, AICallbacks.WithHashMapError {
  public ManagerErrorHandler(final AIBeaconManager manager, final int mode) {
    this.mode = mode;
    this.manager = manager;
  }

  @Override
  public void call(final Error error) {
    // Mode 0 handles the push-enable result; every other mode completes initialization.
    switch (mode) {
      case 0:
        AIBeaconManager.onPushNotificationEnableResult(manager, error);
        break;

      default:
        AIBeaconManager.completeInitialization(manager, error);
    }
  }

  @Override
  public void call() {
    switch (mode) {
      // Only mode 2 reports registration success; any other mode reports ranged beacons.
      case 2:
        AIBeaconManager.notifyRegisterServiceSucceeded(manager);
        break;

      default:
        AIBeaconManager.notifyRangedAiBeacons(manager);
    }
  }

  @Override
  public void call(final HashMap json, final Error error) {
    AIBeaconManager.onNotificationDetailReceived(manager, json, error);
  }

  public final AIBeaconManager manager;
  public final int             mode;
}
