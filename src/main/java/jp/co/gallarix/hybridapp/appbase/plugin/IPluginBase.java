package jp.co.gallarix.hybridapp.appbase.plugin;

import jp.co.gallarix.hybridapp.appbase.ApplicationLifecycleListener;

/**
 * A plugin registered by name with PluginManager. It receives the application's lifecycle.
 */
public interface IPluginBase extends ApplicationLifecycleListener {
}
