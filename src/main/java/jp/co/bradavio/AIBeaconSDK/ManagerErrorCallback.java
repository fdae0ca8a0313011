/*
 * Routes completion callbacks to static handlers: the no-argument form always restarts the job
 * services and ignores mode, while the error form dispatches by mode.
 */
package jp.co.bradavio.AIBeaconSDK;

public final class ManagerErrorCallback implements AICallbacks.Callable, AICallbacks.WithError {
  public ManagerErrorCallback(final int mode) { this.mode = mode; }

  @Override
  public void call() {
    AIBeaconJobService.restartServices();
  }

  @Override
  public void call(final Error error) {
    // Mode 1 reports the custom-parameter result, mode 2 logs a restart, and any other mode logs a
    // stop.
    switch (mode) {
      case 1:
        AIBeaconManager.onCustomParametersSet(error);
        break;

      case 2:
        AIBeaconManager.logRestartGlobalNotificationResult(error);
        break;

      default:
        AIBeaconManager.logStopGlobalNotificationResult(error);
    }
  }

  public final int mode;
}
