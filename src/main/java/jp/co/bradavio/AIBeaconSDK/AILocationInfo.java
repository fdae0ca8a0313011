package jp.co.bradavio.AIBeaconSDK;

/**
 * One collected location: latitude, longitude and time (milliseconds since the epoch).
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
