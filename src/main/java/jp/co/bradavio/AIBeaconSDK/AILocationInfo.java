/*
 * Immutable value for one collected location, as written to and read from location_info.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * One collected location: latitude, longitude and time (Unix time in seconds, as contact_info keeps it).
 */
class AILocationInfo {
    final double lat;
    final double lon;
    final long time;

    AILocationInfo(final double lat, final double lon, final long time) {
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }
}
