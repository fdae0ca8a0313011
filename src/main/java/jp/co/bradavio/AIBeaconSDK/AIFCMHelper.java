/*
 * Obtains an FCM registration token for a sender id and finds the sender id configured on the
 * SDK's Firebase app. requestFcmToken wraps the token lookup in a Token that pairs the value with
 * an Error. One getRegistrationToken overload blocks until the token is fetched on another thread;
 * the other starts a new thread and reports the token through a callback.
 */
package jp.co.bradavio.AIBeaconSDK;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import b2.g_2;
import b2.i_2;

class AIFCMHelper {
	private AIFCMHelper() {
		// do nothing
	}

	// static methods
	static public Token requestFcmToken(String senderId) {
		return getFcmToken(senderId);
	}

	static private Token getFcmToken(String senderId) {
		AILog.d("invoke");
		AILog.d("senderId = " + senderId);

		// A null sender id yields a Token with a null value and an Error. An IOException below
		// yields a null value with no error.
		if (senderId == null) {
			AILog.d("senderId is null");
			return new Token(null, new Error("senderId is null"));
		}

		String msgType = "FCM";
		String registrationToken = null;

		try {
			registrationToken = FirebaseInstanceId.getInstance(g_2.d()).h(senderId, msgType);
		}
		catch (IOException e) {
			AILog.d("IOException: message = " + e.getMessage());
		}

		AILog.d("token = " + registrationToken);
		return new Token(registrationToken, null);
	}

	static public String getRegistrationToken(String senderId) {
		AILog.d("invoke");
		AILog.d("senderId = " + senderId);

		// A holder object, because the anonymous callable cannot assign a local variable. retval
		// is read right after performSyncOnOtherThread returns, so this depends on the call having
		// finished by then.
		class Container {
			Token retval;
		}
		final Container ret = new Container();

		AIUtils.performSyncOnOtherThread(new AICallbacks.Callable() {
			public void call() {
				ret.retval = requestFcmToken(senderId);
			}
		});

		String registrationToken = ret.retval.value;
		AILog.d("registrationToken = " + registrationToken);

		return registrationToken;
	}

	static public String getSenderId() {
		return getSenderId(null);
	}

	static public boolean isAvailable() {
		// Reports whether the Firebase Messaging class can be loaded at runtime.
		return AIUtils.existsClass("com.google.firebase.messaging.FirebaseMessaging");
	}

	static public String getSenderId(String instanceId) {
		AILog.d("invoke");

		g_2 firebaseApp = null;

		try {
			// With no instanceId, the app named "AIBeaconFCM" is looked up. If that lookup throws
			// IllegalStateException, g_2.d() is tried next; a named lookup that fails returns null
			// instead.
			if (instanceId == null) {
				AILog.d("get 'AIBeaconFCM' instance");
				firebaseApp = g_2.e("AIBeaconFCM");
			}
			else {
				AILog.d("get '" + instanceId + "' instance");
				firebaseApp = g_2.e(instanceId);
			}
		}
		catch (IllegalStateException e) {
			AILog.d("IllegalStateException: message = " + e.getMessage());

			// only the SDK's own instance falls back to the default one
			if (instanceId != null) {
				return null;
			}

			AILog.d("get default instance");

			try {
				firebaseApp = g_2.d();
			}
			catch (IllegalStateException ee) {
				AILog.d("IllegalStateException: message = " + ee.getMessage());
				return null;
			}
		}

		firebaseApp.a();
		i_2 firebaseOptions = firebaseApp.c;

		String senderId = firebaseOptions.e;
		AILog.d("firebaseOptions = " + firebaseOptions);
		AILog.d("senderId = " + senderId);

		return senderId;
	}

	static public void getRegistrationToken(final String senderId, final AICallbacks.WithStringError completion) {
		AILog.d("invoke");
		AILog.d("senderId = " + senderId);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				String registrationToken = requestFcmToken(senderId).value;
				AILog.d("registrationToken = " + registrationToken);

				// The error argument is always null here, so a missing token shows up only as a
				// null string.
				if (completion != null) {
					completion.call(registrationToken, null);
				}
			}
		});

		thread.start();
	}

	// structs
	public static class Token {
		String value;
		Error error;

		public Token(String value, Error error) {
			this.value = value;
			this.error = error;
		}
	}
}
