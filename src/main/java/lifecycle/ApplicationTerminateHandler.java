package lifecycle;

import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * The hook an API spec runs when the application terminates.
 */
@FunctionalInterface
public interface ApplicationTerminateHandler extends ApiClassSpec.OnApplicationTerminate {
}
