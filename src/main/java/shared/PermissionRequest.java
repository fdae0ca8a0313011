/*
 * Built with the Notification executor, the permissions it asked for and the page's callback id;
 * once the permission dialog returns, onResult sends one answer for that callback through the
 * executor.
 */
package shared;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

/**
 * Answers the Notification API's permission request once the user has chosen: success when every
 * requested permission is now granted, else error 1000.
 */
public final class PermissionRequest implements ApiExecutor.RequestPermissionResultCallback {
    public final Notification notification;
    public final String[] permissions;
    public final String callbackId;

    public PermissionRequest(final Notification notification, final String[] permissions, final String callbackId, final int kind) {
        this.notification = notification;
        this.permissions = permissions;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(final Map result) {
        // The result map is not read; the grant state is checked afresh, so every listed
        // permission must be granted at this moment.
        if (this.notification.checkPermissions(this.permissions)) {
            this.notification.callJavaScript(this.callbackId);
        } else {
            this.notification.reportError(1000, this.callbackId);
        }
    }
}
