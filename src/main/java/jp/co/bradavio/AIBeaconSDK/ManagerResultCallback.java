/*
 * Stores two untyped slots whose meaning depends on which constructor was used, and each call
 * casts them back before forwarding to a static manager method.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.SharedPreferences;

import java.util.HashMap;

public final class ManagerResultCallback implements AICallbacks.WithString, AICallbacks.WithHashMapError {
  public ManagerResultCallback(final AIBeaconManager manager, final AIBeaconManager first,
      final SharedPreferences second) {
    this.manager = manager;
    this.first = first;
    this.second = second;
  }

  /**
   * Expects the first constructor, where first is a manager and second the shared preferences; an
   * instance built by the other constructor fails a cast here.
   */
  @Override
  public void call(final String uuid) {
    AIBeaconManager.onServiceUuidReceived(manager, (AIBeaconManager)first, (SharedPreferences)second, uuid);
  }

  @Override
  public void call(final HashMap json, final Error error) {
    // Expects the second constructor, where first holds the boolean callback and second the
    // contact info.
    AICallbacks.WithBoolean isSucceeded = (AICallbacks.WithBoolean)this.first;
    AIContactInfo contactInfo = (AIContactInfo)this.second;
    AIBeaconManager.onContactInfoSent(isSucceeded, this.manager, contactInfo, json, error);
  }

  public ManagerResultCallback(final AICallbacks.WithBoolean isSucceeded, final AIBeaconManager
      manager, final AIContactInfo contactInfo) {
    this.first = isSucceeded;
    this.manager = manager;
    this.second = contactInfo;
  }

  public final AIBeaconManager manager;
  public final Object first;
  public final Object second;
}
