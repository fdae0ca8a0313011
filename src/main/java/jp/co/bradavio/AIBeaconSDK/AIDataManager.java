/*
 * Groups the two value types of a batch upload: the rows read for one send with their count, and
 * the result code and error of that send.
 */
package jp.co.bradavio.AIBeaconSDK;

import org.json.JSONObject;

/**
 * The shapes of a batch upload: the rows read for sending, and the outcome of one send.
 */
class AIDataManager {
    private AIDataManager() {
    }

    static class SendableDataObject {
        long count = 0;
        JSONObject jsonObject = new JSONObject();
    }

    static class SentResults {
        /**
         * A fresh result holds EndOfData with no error until the setters change it.
         */
        AIDatabaseManager.SentResultCode code = AIDatabaseManager.SentResultCode.EndOfData;
        Error error = null;

        /**
         * Both setters return this, so a result can be built in one chained expression.
         */
        SentResults setCode(final AIDatabaseManager.SentResultCode code) {
            this.code = code;
            return this;
        }

        SentResults setError(final Error error) {
            this.error = error;
            return this;
        }

        @Override
        public String toString() {
            return "{code=" + this.code + ",error=" + this.error + "}";
        }
    }
}
