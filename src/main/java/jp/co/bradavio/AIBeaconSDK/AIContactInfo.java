/*
 * Holds one scanned unit's record: its signal, its proximity and its stay in the region. Package
 * code fills the fields directly, and outside code reads them through the accessors. copy returns
 * a separate snapshot of the record.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * One unit seen by the scan: its id, the last signal and proximity, and its stay in the region.
 * Times are seconds since the epoch (AIUtils.getUnixTime); stayedTime is in seconds.
 */
public class AIContactInfo {
    String unitId = "";
    int proximity = 0;
    int rssi = 0;
    long stayedTime = 0;
    /**
     * Has no public accessor, so outside code cannot read this value; it still shows in toString
     * and is carried by copy.
     */
    long time = 0;
    long enteredTime = 0;
    long exitedTime = 0;
    int lastProximity = 0;

    public String unitId() {
        return this.unitId;
    }

    public int proximity() {
        return this.proximity;
    }

    public int rssi() {
        return this.rssi;
    }

    public long stayedTime() {
        return this.stayedTime;
    }

    public long enteredTime() {
        return this.enteredTime;
    }

    public long exitedTime() {
        return this.exitedTime;
    }

    public int lastProximity() {
        return this.lastProximity;
    }

    /**
     * Copies every field one by one; all of them are primitives or Strings, so later changes to
     * either object never show in the other.
     */
    AIContactInfo copy() {
        AIContactInfo copy = new AIContactInfo();
        copy.unitId = this.unitId;
        copy.proximity = this.proximity;
        copy.rssi = this.rssi;
        copy.stayedTime = this.stayedTime;
        copy.time = this.time;
        copy.enteredTime = this.enteredTime;
        copy.exitedTime = this.exitedTime;
        copy.lastProximity = this.lastProximity;
        return copy;
    }

    @Override
    public String toString() {
        // Prints only unitId, proximity, rssi, stayedTime and time; the entry, exit and
        // lastProximity fields are left out.
        return "{unitId=" + this.unitId + ",proximity=" + this.proximity + ",rssi=" + this.rssi
                + ",stayedTime=" + this.stayedTime + ",time=" + this.time + "}";
    }
}
