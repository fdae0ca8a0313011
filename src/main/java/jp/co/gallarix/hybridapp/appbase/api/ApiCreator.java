/*
 * Builds one API executor by reflection and attaches it to the bridge under an object name.
 * Callers run create and then read executor, which stays null until create succeeds.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import org.json.JSONArray;

/**
 * Creates one API object from its spec through the class's (Context) constructor and binds it to
 * the bridge under its object name. executor stays null when the class cannot be created.
 */
public final class ApiCreator {
    public final Context context;
    public final ApiBridge bridge;
    public final String objectName;
    public final ApiClassSpec spec;
    public ApiExecutor executor;

    public ApiCreator(final Context context, final ApiBridge bridge, final String functionSetName, final String objectName, final JSONArray paramList, final ApiClassSpec spec) {
        this.context = context;
        this.bridge = bridge;
        this.objectName = objectName;
        this.spec = spec;
    }

    public final void create() {
        try {
            // The class needs a public constructor that takes exactly a Context. A missing
            // constructor, an abstract class or an exception thrown inside the constructor all end
            // in the catch below.
            final ApiExecutor executor = (ApiExecutor) this.spec.apiClass.getConstructor(Context.class).newInstance(this.context);
            executor.attach(this.bridge, this.objectName);
            this.executor = executor;
        } catch (ReflectiveOperationException e) {
            this.executor = null;
        }
    }
}
