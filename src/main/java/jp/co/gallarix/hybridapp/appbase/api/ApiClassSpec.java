/*
 * Describes one API class that can be exposed to pages: its name, its class, and optional hooks
 * for application creation, application termination and activity resume. ApiManager looks specs up
 * by name in its static map and, for an unknown name, builds one through Builder around
 * DisabledApi with every hook left null.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconResumeHandler;

import lifecycle.ApplicationTerminateHandler;

public final class ApiClassSpec {
    public final String name;
    public final Class apiClass;
    public final OnApplicationCreate onCreate;
    public final OnApplicationTerminate onTerminate;
    public final OnActivityResume onResume;

    /**
     * Any hook may be null, since Builder passes its fields as they stand. The handler parameter
     * types must be assignable to the hook interfaces stored below.
     */
    public ApiClassSpec(final String name, final Class apiClass, OnApplicationCreate onApplicationCreate, ApplicationTerminateHandler onApplicationTerminate, AIBeaconResumeHandler onActivityResume) {
        this.name = name;
        this.apiClass = apiClass;
        this.onCreate = onApplicationCreate;
        this.onTerminate = onApplicationTerminate;
        this.onResume = onActivityResume;
    }

    @FunctionalInterface
    public interface OnApplicationCreate {
        void create(final BaseApplication application);
    }

    @FunctionalInterface
    public interface OnApplicationTerminate {
        void terminate();
    }

    public interface OnActivityCreate {
    }

    public interface OnActivityResume {
        void resume(final BaseActivity activity);
    }

    public interface OnActivityPause {
    }

    /**
     * Name and class are fixed when the Builder is created. The three hook fields are public and
     * are set directly before build(), which copies their current values into a new spec.
     */
    public static final class Builder {
        public final String name;
        public final Class apiClass;

        public OnApplicationCreate onCreate;
        public ApplicationTerminateHandler onTerminate;
        public AIBeaconResumeHandler onResume;

        public Builder(final Class apiClass, final String name) {
            this.name = name;
            this.apiClass = apiClass;
        }

        public final ApiClassSpec build() {
            return new ApiClassSpec(this.name, this.apiClass, this.onCreate, this.onTerminate, this.onResume);
        }
    }
}
