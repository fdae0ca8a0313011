/*
 * Runs one JavaScript bridge call per instance. The action fixed at construction picks a branch of
 * invoke. Each branch reads its arguments from the JSON object and answers through the Launcher's
 * callJavaScript or reportError with the same callbackId. Intents come either from
 * Launcher.createIntent or from a "url" argument. Launches are handed to the UI thread through
 * BridgeTask or IntentDispatcher, except in action 3, which starts the activity in place. A failed
 * argument read always ends the call with error 1, before any launch.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import common.IntentDispatcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.BridgeTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherCommand implements ApiExecutor.ObjectArgsMethod
{
	/**
	 * Selects the branch in invoke: 0 starts the intent, 1 opens the url in WebViewActivity, 2
	 * checks whether a VIEW of the url can be resolved, and 3 opens the url with optional headers.
	 * Any other value falls to the default branch, which only checks whether createIntent's intent
	 * resolves.
	 */
	public final int action;
	public final Launcher launcher;

	public LauncherCommand(Launcher launcher, int action) {
		this.action = action;
		this.launcher = launcher;
	}

	@Override
	public final void invoke(String callbackId, JSONObject args) {
		Launcher launcher = this.launcher;
		switch (this.action) {
			default: {
				// Nothing is launched here; the caller only learns whether some activity would
				// accept the intent.
				Intent intent = launcher.createIntent(args);
				if (intent == null) {
					launcher.reportError(1, callbackId);
                } else {
                    // The launcher's context must be an Activity, or this cast throws.
                    PackageManager packageManager = ((Activity) launcher.context).getPackageManager();
                    boolean resolvable;
                    // An explicit component is checked directly; an implicit intent goes through
                    // resolution, and a result that is the system's fallback activity counts as not
                    // resolvable.
                    if (intent.getComponent() != null) {
                        resolvable = intent.resolveActivityInfo(packageManager, 0) != null;
                    } else {
                        ComponentName componentName = intent.resolveActivity(packageManager);
                        resolvable = componentName != null && !"{com.android.fallback/com.android.fallback.Fallback}".equals(componentName.toShortString());
                    }
					launcher.callJavaScript(callbackId, resolvable);
				}
				return;
			}
			case 0: {
				boolean requestForResult;
				try {
					// When "requestForResult" is absent, it defaults to false, so the intent is
					// dispatched without waiting for a result.
					requestForResult = JSONUtilities.optBoolean(args, "requestForResult", false).get().booleanValue();
				}
				catch (JSONException | NoSuchElementException e) {
					launcher.reportError(1, callbackId);
					return;
				}
				Intent intent = launcher.createIntent(args);
				if (intent == null) {
					launcher.reportError(1, callbackId);
					return;
				}
				// With a result requested, the answer comes later through
				// StartActivityResultCallback. Otherwise IntentDispatcher is given the callbackId
				// itself.
				if (requestForResult) {
                    ApiExecutor.ActivityResultCallback activityResultCallback = new StartActivityResultCallback(launcher, callbackId);
					launcher.runOnUiThread(new BridgeTask(launcher, intent, activityResultCallback, 1));
					return;
				}
				launcher.runOnUiThread(new IntentDispatcher(launcher, intent, callbackId, 11));
				return;
			}
			case 1: {
				Context context;
				String url;
				context = launcher.context;
				try {
					url = JSONUtilities.optString("url", args).get();
				}
				catch (JSONException | NoSuchElementException | IllegalArgumentException e) {
					launcher.reportError(1, callbackId);
					return;
				}
				ContentsWebViewOption.Builder builder = new ContentsWebViewOption.Builder();
				// This branch requires the context to be a BaseActivity.
				BaseActivity baseActivity = (BaseActivity)context;
				Uri uri = Uri.parse(url);
				if (uri == null) {
					launcher.reportError(1, callbackId);
					return;
				}
				BaseActivity.LaunchMode launchMode = baseActivity.launchMode;
				// A page that was itself opened in INTERNAL or LAUNCHER_API mode may not open
				// another, and gets 1003. This check runs after the url is read, so a missing url
				// still gives error 1.
				if (launchMode == BaseActivity.LaunchMode.INTERNAL || launchMode == BaseActivity.LaunchMode.LAUNCHER_API) {
					launcher.reportError(1003, callbackId);
					return;
				}
				Intent intent = new Intent(baseActivity, WebViewActivity.class);
				intent.setAction("action.VIEW_LAUNCHER");
				intent.setData(uri);
				// The web view options are built from the same args object that supplied "url".
				intent.putExtra("webview_options", builder.build(context, args));
                // The answer is sent when WebViewActivity returns, not when it starts.
                ApiExecutor.ActivityResultCallback activityResultCallback = new OpenWebViewResultCallback(launcher, callbackId);
				launcher.runOnUiThread(new BridgeTask(launcher, intent, activityResultCallback, 1));
				return;
			}
			case 2: {
				Intent intent;
				String url;
				try {
					url = JSONUtilities.optString("url", args).get();
				}
				catch (JSONException | NoSuchElementException e) {
					launcher.reportError(1, callbackId);
					return;
				}
				Uri uri = Uri.parse(url);
				if (uri == null) {
					launcher.reportError(1, callbackId);
					return;
				}
                Activity activity = (Activity)launcher.context;
                intent = new Intent("android.intent.action.VIEW", uri);
                // Uses the same resolution rule as the default branch, including the
                // fallback-activity exclusion, but with a fixed VIEW intent.
                ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
                boolean resolvable = componentName != null && !"{com.android.fallback/com.android.fallback.Fallback}".equals(componentName.toShortString());

				launcher.callJavaScript(callbackId, resolvable);
				return;
			}
			case 3: {
				JSONObject headers;
				Bundle headerBundle;
				String url;
				try {
					url = JSONUtilities.optString("url", args).get();
					headers = JSONUtilities.optJSONObject("headers", args).orNull();
				}
				catch (JSONException | NoSuchElementException e) {
					launcher.reportError(1, callbackId);
					return;
				}
				Uri uri = Uri.parse(url);
				if (uri == null) {
					launcher.reportError(1, callbackId);
					return;
				}
				// "headers" is optional. When present, it is converted to a Bundle and put under
				// the browser-headers extra. A conversion failure gives error 1 before any launch.
				if (headers != null) {
					try {
						headerBundle = JSONUtilities.toBundle(headers);
					}
					catch (JSONException e) {
						launcher.reportError(1, callbackId);
						return;
					}
				} else {
					headerBundle = null;
				}
				Activity activity = (Activity)launcher.context;
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				if (headerBundle != null) {
					intent.putExtra("com.android.browser.headers", headerBundle);
				}
				// Starts the activity directly on the calling thread, unlike action 0, which posts
				// the launch through runOnUiThread.
				try {
					activity.startActivity(intent);
					// Success is answered with no values.
					launcher.callJavaScript(callbackId, new Object[0]);
					return;
				}
				catch (ActivityNotFoundException e) {
					// Error 1000 means no installed activity accepted the VIEW intent.
					launcher.reportError(1000, callbackId);
				}
			}
		}
	}
}
