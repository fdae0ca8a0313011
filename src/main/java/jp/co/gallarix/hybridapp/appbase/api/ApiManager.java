/*
 * Process-wide singleton that keeps API executors grouped first by function set name, then by
 * object name, alongside a static map of specs by API name. getOrCreateExecutor returns a cached
 * executor or builds one through ApiCreator. The result is cached only when its group already
 * exists, and FunctionRegistrationCallback creates groups through ensureGroup. removeExecutors
 * destroys and drops a whole group. The static preference helpers read and write a private
 * SharedPreferences file named after whichever spec is registered for the AIBeacon class.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeacon;

import org.json.JSONArray;

public class ApiManager {
    public static final class InstanceHolder {
        public static final ApiManager instance = new ApiManager();
    }

    /**
     * API name to ApiClassSpec, looked up by the name passed to getOrCreateExecutor. This is a
     * plain HashMap with no locking.
     */
    public static final HashMap specs = new HashMap<>();

    // 関数セット名 -> (オブジェクト名 -> ApiExecutor)
    public final Map executors = Collections.synchronizedMap(new HashMap<>());

    public WeakReference bridgeRef;

    /**
     * Uses the first spec in HashMap iteration order whose class is AIBeacon, so a spec named "ab"
     * gives the file "application_api_preferences_ab". Returns null when no such spec is
     * registered.
     */
    public static SharedPreferences getPreferences(final Context context) {
        for (Map.Entry<String, ApiClassSpec> entry : (Set<Map.Entry<String, ApiClassSpec>>) ApiManager.specs.entrySet()) {
            final ApiClassSpec spec = entry.getValue();
            if (AIBeacon.class == spec.apiClass) {
                return context.getSharedPreferences("application_api_preferences_" + spec.name, Context.MODE_PRIVATE);
            }
        }
        return null;
    }

    /**
     * Three-valued: null when there is no preferences file or the key is absent, otherwise the
     * stored boolean.
     */
    public static Boolean getSavedBoolean(final BaseApplication application, final String key) {
        final SharedPreferences preferences = ApiManager.getPreferences(application);
        if (preferences == null) {
            return null;
        }
        return (preferences.contains(key) ? preferences.getBoolean(key, false) : null);
    }

    /**
     * A null value removes the key. apply() writes asynchronously. Nothing happens when no
     * AIBeacon spec is registered.
     */
    public static void setSavedBoolean(final Context context, final String key, final Boolean value) {
        final SharedPreferences preferences = ApiManager.getPreferences(context);
        final SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;
        if (editor == null) {
            return;
        }

        if (value != null) {
            editor.putBoolean(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void setSavedString(final Context context, final String key, final String value) {
        final SharedPreferences preferences = ApiManager.getPreferences(context);
        final SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;
        if (editor == null) {
            return;
        }

        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static ApiManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The lookup and the store take the lock separately, and ApiCreator runs between them without
     * the lock. An executor built for a set with no group yet is returned but not cached, so the
     * next call builds another.
     */
    public final ApiExecutor getOrCreateExecutor(final Context context, final ApiBridge bridge, final String functionSetName, final String name, final String objectName, final JSONArray paramList) {
        synchronized (this.executors) {
            final Map executors = (Map) this.executors.get(functionSetName);
            if ((executors != null) && executors.containsKey(objectName)) {
                return (ApiExecutor) executors.get(objectName);
            }
        }

        // An unknown name still yields an executor, built from a spec for DisabledApi with no
        // hooks.
        ApiClassSpec spec = (ApiClassSpec) ApiManager.specs.get(name);
        if (spec == null) {
            spec = new ApiClassSpec.Builder(DisabledApi.class, name).build();
        }

        final ApiCreator creator = new ApiCreator(context, bridge, functionSetName, objectName, paramList, spec);
        creator.create();
        final ApiExecutor executor = creator.executor;
        if (executor != null) {
            synchronized (this.executors) {
                final Map executors = (Map) this.executors.get(functionSetName);
                if (executors != null) {
                    executors.put(objectName, executor);
                }
            }
        }
        return executor;
    }

    /**
     * name here is the object-name key inside the group. Returns null when the group or the entry
     * is missing.
     */
    public final ApiExecutor getExecutor(final String functionSetName, final String name) {
        synchronized (this.executors) {
            final Map executors = (Map) this.executors.get(functionSetName);
            return (executors != null) ? ((ApiExecutor) executors.get(name)) : null;
        }
    }

    /**
     * Idempotent: an existing group and its executors are kept.
     */
    public final void ensureGroup(final String functionSetName) {
        synchronized (this.executors) {
            if (!this.executors.containsKey(functionSetName)) {
                this.executors.put(functionSetName, new HashMap());
            }
        }
    }

    public final void visitExecutors() {
        synchronized (this.executors) {
            final Iterator iterator = this.executors.values().iterator();
            while (iterator.hasNext()) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) ((Map) iterator.next()).values()) {
                }
            }
        }
    }

    /**
     * Each executor gets onDestroy and then shutdown before the group is removed. Executors
     * created for this set afterwards are not cached until ensureGroup runs again.
     */
    public final void removeExecutors(final String functionSetName) {
        synchronized (this.executors) {
            final Map executors = (Map) this.executors.get(functionSetName);
            if (executors != null) {
                for (ApiExecutor executor : (Collection<ApiExecutor>) executors.values()) {
                    executor.onDestroy();
                    executor.shutdown();
                }
                this.executors.remove(functionSetName);
            }
        }
    }
}
