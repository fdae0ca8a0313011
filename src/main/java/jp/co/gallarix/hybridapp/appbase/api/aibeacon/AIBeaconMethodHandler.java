package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The no-argument method that registerAiBeaconMonitoring stores with its permissions.
 */
@FunctionalInterface
public interface AIBeaconMethodHandler extends ApiExecutor.NoArgMethod {
}
