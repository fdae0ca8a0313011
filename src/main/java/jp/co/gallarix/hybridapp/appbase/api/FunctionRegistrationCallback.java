package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives the result of the script that registers the bridge functions. Only a success result
 * installs the names.
 */
public final class FunctionRegistrationCallback implements ValueCallback {
    public final ApiBridge bridge;
    public final String callName;
    public final String replyName;
    public final String loadName;
    public final String errorName;
    public final String executorId;

    public FunctionRegistrationCallback(final ApiBridge bridge, final String source, final String callName, final String replyName, final String loadName, final String errorName, final String executorId, final String scheme, int port) {
        this.bridge = bridge;
        this.callName = callName;
        this.replyName = replyName;
        this.loadName = loadName;
        this.errorName = errorName;
        this.executorId = executorId;
    }

    @Override
    public final void onReceiveValue(final Object isSucceeded) {
        final ApiBridge bridge = this.bridge;
        final String callName = this.callName;
        final String replyName = this.replyName;
        final String loadName = this.loadName;
        final String errorName = this.errorName;
        final String executorId = this.executorId;

        // 成功した場合のみ関数名を登録する
        if (Boolean.parseBoolean((String) isSucceeded)) {
            final ApiBridge.FunctionNames functionNames =
                    new ApiBridge.FunctionNames(callName, replyName, loadName, errorName);

            // Names are stored before functionSetName switches, so any caller that sees the new
            // set name also finds its names.
            synchronized (bridge.functionNames) {
                bridge.functionNames.put((String) executorId, functionNames);
            }

            bridge.functionSetName = executorId;
            final ApiManager apiManager = ApiManager.getInstance();
            // The group must exist before pending calls are dispatched, or executors created for
            // them would not be cached.
            apiManager.ensureGroup(executorId);

            bridge.setFunctionsRegistered(true);
            if (bridge.hasPending) {
                bridge.dispatchPending(bridge.pendingData);
                bridge.hasPending = false;
                bridge.pendingData = null;
            }

            // Every earlier set on the same page has its executors shut down and is forgotten, so
            // each page keeps one set. Keys are gathered first because removing entries during the
            // iteration would throw ConcurrentModificationException.
            synchronized (bridge.functionSetPages) {
                List paths = new ArrayList();
                for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) bridge.functionSetPages.entrySet()) {
                    if (bridge.pageId.equals(entry.getValue())) {
                        paths.add(entry.getKey());
                    }
                }
                for (final String path : (List<String>) paths) {
                    apiManager.removeExecutors(path);
                    bridge.functionSetPages.remove(path);
                }
                bridge.functionSetPages.put(executorId, bridge.pageId);
            }
        }
    }
}
