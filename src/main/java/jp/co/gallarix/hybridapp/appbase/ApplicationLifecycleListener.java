/*
 * Contract for hooks run at application creation, given the application, and at termination.
 */
package jp.co.gallarix.hybridapp.appbase;

public interface ApplicationLifecycleListener {

  public void onCreate(BaseApplication baseApplication);

  public void onTerminate();

}
