/*
 * Holds two untyped values and casts them on use: the no-argument call expects a manager and a
 * string for a registration failure, while the map-with-error call expects two location managers.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

public final class PairCallback implements AICallbacks.Callable, AICallbacks.WithHashMapError {
  public PairCallback(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public void call() {
    AIBeaconManager.notifyRegisterServiceFailed((AIBeaconManager)first, (String)second);
  }

  @Override
  public void call(final HashMap json, final Error error) {
    AILocationManager.handleResponse((AILocationManager)first, (AILocationManager)second, json, error);
  }

  public final Object first;
  public final Object second;
}
