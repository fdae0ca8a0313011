/*
 * Handles the value that the page returns after the function-registration script is evaluated.
 * Only a string that Boolean.parseBoolean reads as true, ignoring case, is acted on. Anything
 * else, null included, does nothing. On success it stores the set's four function names, makes the
 * set current on the bridge, ensures an executor group for it, marks functions registered and
 * flushes any pending data once. Finally it destroys the executor groups of other sets tied to the
 * same page id and maps this set to that page.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FunctionRegistrationCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String callName;
    public final String replyName;
    public final String loadName;
    public final String errorName;
    public final String functionSetName;

    public FunctionRegistrationCallback(final ApiBridge bridge, final String source, final String callName, final String replyName, final String loadName, final String errorName, final String functionSetName, final String scheme, int port) {
        this.bridge = bridge;
        this.callName = callName;
        this.replyName = replyName;
        this.loadName = loadName;
        this.errorName = errorName;
        this.functionSetName = functionSetName;
    }

    @Override
    public final void onReceiveValue(final Object isSucceeded) {
        // 成功した場合のみ関数名を登録する
        if (Boolean.parseBoolean((String) isSucceeded)) {
            final ApiBridge.FunctionNames functionNames =
                    new ApiBridge.FunctionNames(this.callName, this.replyName, this.loadName, this.errorName);

            synchronized (this.bridge.functionNames) {
                this.bridge.functionNames.put(this.functionSetName, functionNames);
            }

            // The names are stored before the set becomes current, so callJavaScript finds them as
            // soon as it sees the new set.
            this.bridge.functionSetName = this.functionSetName;
            final ApiManager apiManager = ApiManager.getInstance();
            // The group must exist before executors are created, or getOrCreateExecutor will not
            // cache them.
            apiManager.ensureGroup(this.functionSetName);

            this.bridge.setFunctionsRegistered(true);
            // Pending data is dispatched once and then cleared, so a later registration does not
            // send it again.
            if (this.bridge.hasPending) {
                this.bridge.dispatchPending(this.bridge.pendingData);
                this.bridge.hasPending = false;
                this.bridge.pendingData = null;
            }

            // For example, if page "p1" had set "A" and now registers "B", A's executors are
            // destroyed, A is removed, and B is mapped to "p1". Stale keys are gathered first and
            // removed after the loop, because removing entries while iterating the entry set would
            // throw ConcurrentModificationException.
            synchronized (this.bridge.functionSetPages) {
                List staleSets = new ArrayList();
                for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) this.bridge.functionSetPages.entrySet()) {
                    if (this.bridge.pageId.equals(entry.getValue())) {
                        staleSets.add(entry.getKey());
                    }
                }
                for (final String staleSet : (List<String>) staleSets) {
                    apiManager.removeExecutors(staleSet);
                    this.bridge.functionSetPages.remove(staleSet);
                }
                this.bridge.functionSetPages.put(this.functionSetName, this.bridge.pageId);
            }
        }
    }
}
