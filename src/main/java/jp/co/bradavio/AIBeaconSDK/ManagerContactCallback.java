/*
 * Wraps a manager and contact info so a region event can be delivered later through the
 * no-argument callable interface, with mode choosing which notification is sent.
 */
package jp.co.bradavio.AIBeaconSDK;

public final class ManagerContactCallback implements AICallbacks.Callable {
  public ManagerContactCallback(final AIBeaconManager manager, final AIContactInfo info,
      final int mode) {
    this.mode = mode;
    this.manager = manager;
    this.info = info;
  }

  @Override
  public final void call() {
    // Mode 0 means entered; every other value means exited.
    switch (mode) {
      case 0:
        AIBeaconManager.notifyEnteredRegion(manager, info);
        break;

      default:
        AIBeaconManager.notifyExitedRegion(manager, info);
    }
  }

  public final AIBeaconManager manager;
  public final AIContactInfo   info;
  public final int             mode;
}
