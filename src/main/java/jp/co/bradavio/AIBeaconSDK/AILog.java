package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

/**
 * ロギング<br/>
 * <br/>
 * コンソールに logging メッセージを記録します。<br/>
 * <br/>
 * Android Monitor のレベルでいうと<br/>
 * {@link #e} &ltERROR&gt<br/>
 * {@link #i} &ltINFO&gt<br/>
 * {@link #w} &ltWARN&gt<br/>
 * に相当します。<br/>
 * {@link #d} と {@link #v} は何も出力しません。<br/>
 */
final class AILog {
	// constructor is private
	private AILog() {
	}

	/**
	 * デバッグログ（デバッグ用）です。<br/>
	 * 何も出力しません。<br/>
	 * <br/>
	 * @param message メッセージ
	 * @param offset メタ情報用のコールスタックのオフセット
	 */
	public static void d(String message, int offset) {
	}

	/**
	 * エラー用メッセージのログの出力に利用されます。<br/>
	 * <br/>
	 * @param message エラーメッセージ
	 */
	public static void e(String message) {
		// Offset 1 skips this overload's own frame in the call-stack meta info.
		e(message, 1);
	}

	/**
	 * 情報用メッセージのログの出力に利用されます。<br/>
	 * <br/>
	 * @param message 情報
	 */
	public static void i(String message) {
		i(message, 1);
	}

	/**
	 * 冗長メッセージ用です。<br/>
	 * 何も出力しません。<br/>
	 * <br/>
	 * @param message 冗長メッセージ
	 */
	public static void v(String message) {
		v(message, 1);
	}

	/**
	 * 注意メッセージのログの出力に利用されます。<br/>
	 * <br/>
	 * @param message 注意メッセージ
	 */
	public static void w(String message) {
		w(message, 1);
	}

	public static void d(String message) {
		d(message, 1);
	}

	/**
	 * A negative offset logs the bare message without the meta-info prefix.
	 */
	public static void e(String message, int offset) {
		message = (offset < 0 ? "" : AIUtils.getMetaInfo(offset) + ": ") + message;

		// Off a device, for example in plain JVM unit tests, android.util.Log can throw. The
		// message then goes to standard output with the same level prefix.
		try {
			Log.e("AIBeaconSDK", message);
		}
		catch (RuntimeException e) {
			System.out.println("E/AIBeaconSDK: " + message);
		}
	}

	public static void i(String message, int offset) {
		message = (offset < 0 ? "" : AIUtils.getMetaInfo(offset) + ": ") + message;

		try {
			Log.i("AIBeaconSDK", message);
		}
		catch (RuntimeException e) {
			System.out.println("I/AIBeaconSDK: " + message);
		}
	}

	/**
	 * Prints nothing, like d.
	 */
	public static void v(String message, int offset) {
	}

	public static void w(String message, int offset) {
		message = (offset < 0 ? "" : AIUtils.getMetaInfo(offset) + ": ") + message;

		try {
			Log.w("AIBeaconSDK", message);
		}
		catch (RuntimeException e) {
			System.out.println("W/AIBeaconSDK: " + message);
		}
	}
}
