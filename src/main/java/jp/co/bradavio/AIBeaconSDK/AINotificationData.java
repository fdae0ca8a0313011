package jp.co.bradavio.AIBeaconSDK;

/**
 * A notification the server returned for a contact or a push: what the window or the bar shows.
 */
public class AINotificationData {
    String title = "";
    String message = "";
    int type = 0;
    String url = "";

    public String title() {
        return this.title;
    }

    public String message() {
        return this.message;
    }

    public int type() {
        return this.type;
    }

    public String url() {
        return this.url;
    }

    @Override
    public String toString() {
        return "{title=" + this.title + ",message=" + this.message + ",type=" + this.type + ",url=" + this.url + "}";
    }
}
