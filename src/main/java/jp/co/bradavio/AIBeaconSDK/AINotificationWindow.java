/*
 * Shows a modal notification card as a full-screen activity: a dimmed backdrop holding a card with
 * a title, an HTML message rendered in a WebView, and one or two buttons. onCreate reads title,
 * message, type and url from the launching intent's extras, builds the whole view tree in code,
 * styles it through adjustViews, then calls show. The card animates in only once show has been
 * requested and the WebView has finished loading the message. The m_toShow and m_isLoadedMessage
 * flags track these two events, so either may happen first. Every dismissal path goes through
 * hide, whose fade-out ends by finishing the activity.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressWarnings( {"WeakerAccess", "unused"} )
public class AINotificationWindow extends Activity {

	private static final String TAG = AINotificationWindow.class.getSimpleName();

	// Fixed view ids; buttons take BUTTON_ID + index (3, 4, ...), so they stay distinct from the
	// title and message ids that the RelativeLayout rules in adjustViews refer to.
	private static final int TITLE_LABEL_ID = 1;
	private static final int MESSAGE_VIEW_ID = 2;
	private static final int BUTTON_ID = 3;

	private final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	// Base URL handed to loadDataWithBaseURL; the WebViewClient compares URLs against it to tell
	// the message's own load apart from any link the user follows.
	private static final String MESSAGE_URI = "aibeaconsdk:notification_window_message";


	// Card width in dp; onCreate sets both it and m_height again. With integer division 288 / 16 *
	// 9 is 18 * 9 = 162, exact here because 288 divides evenly by 16.
	private int m_width = 288;
	private int m_height = 288 / 16 * 9;
	// Display density read in onCreate and used by dpToPx; it stays 1.0 until onCreate reads the
	// metrics.
	private float m_scale = 1.0f;
	private int m_screenWidth;
	private int m_screenHeight;


	private FrameLayout m_baseView;
	private Margin m_baseViewMargin;
	private int m_baseViewBackgroundColor;

	private RelativeLayout m_notificationView;
	private int m_notificationViewWidth;
	private int m_notificationViewHeight;
	private int m_notificationViewBackgroundColor;

	private View m_titleView;

	private String m_title = "";
	private Margin m_titleLabelMargin;
	private int m_titleLabelWidth;
	private int m_titleLabelHeight;
	private int m_titleViewBackgroundColor;
	private Font m_titleFont;
	private int m_titleColor;
	private TextView m_titleLabel;

	private String m_message = "";
	private Margin m_messageViewMargin;
	private int m_messageViewWidth;
	private int m_messageViewHeight;
	// Pixel cap on the message height, applied once by the pre-draw listener in onCreate.
	private int m_messageViewMaxHeight;
	private Font m_messageFont;
	private String m_messageHtmlTemplate;
	private WebView m_messageView;

	private ArrayList<String> m_buttonTitles = new ArrayList<>();
	private ArrayList<OnClickListener> m_buttonActions = new ArrayList<>();
	private Margin m_buttonMargin;
	private int m_buttonWidth;
	private int m_buttonHeight;
	private int m_buttonTitleColorNormal;
	private int m_buttonTitleColorHighlighted;
	private int m_buttonBackgroundColorNormal;
	private int m_buttonBackgroundColorHighlighted;
	private Font m_buttonTitleFont;
	private int m_buttonCornerRadius;
	private int m_buttonBorderColor;
	private int m_buttonBorderWidth;
	private Button[] m_buttons;


	// Gates only backdrop taps; onCreate sets it to false, so the window then closes only through
	// a button or the back key.
	public boolean cancelable = true;

	// Set once the pre-draw listener has seen a non-zero measured height, so the height cap is
	// checked on that first measured frame only.
	private boolean m_adjustedMessageViewHeight = false;
	// Set by onPageFinished for the message URL; show reads it to decide whether to animate at
	// once.
	private boolean m_isLoadedMessage = false;
	// Set by show; onPageFinished reads it to decide whether to animate once loading completes.
	private boolean m_toShow = false;

	// Values are stored in top, right, bottom, left order; every caller reorders them into
	// Android's left, top, right, bottom when calling setMargins.
	public class Margin {
		int top, right, bottom, left;

		public Margin(int top, int right, int bottom, int left) {
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.left = left;
		}
	}

	// The size is interpreted in sizeUnit, sp by default, when applied to TextViews and Buttons;
	// the HTML template uses the same number as px instead.
	public class Font {
		Typeface typeface = Typeface.DEFAULT;
		float size;
		int sizeUnit = TypedValue.COMPLEX_UNIT_SP;
		@SuppressWarnings("unused")
		String fontFeatureSettings;

		public Font(Typeface typeface, float size) {
			this.typeface = typeface;
			this.size = size;
		}
	}


	// Rounds to the nearest pixel by adding 0.5 before truncating: 18 dp at density 2.0 gives
	// 36.5, truncated to 36; 215 dp at 1.5 gives 322.5 + 0.5 = 323.
	private int dpToPx(int dp) {
		return (int)(dp * m_scale + 0.5f);
	}


	// Records the request and animates right away only if the message has already loaded;
	// otherwise onPageFinished calls _show when loading completes.
	private void show() {

		AILog.d(TAG + "#show");

		m_toShow = true;

		if (m_isLoadedMessage) {
			_show();
		}
	}


	private void _show() {

		AILog.d(TAG + "#_show");

		// onCreate leaves the backdrop at alpha 0; view animations only change drawing, so the
		// real alpha must be 1 first or the backdrop would drop back to invisible when the fade
		// ends.
		m_baseView.setAlpha(1);

		AlphaAnimation baseViewAnimation = new AlphaAnimation(0, 1);
		baseViewAnimation.setDuration(200);
		baseViewAnimation.setStartOffset(0);
		baseViewAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		m_baseView.startAnimation(baseViewAnimation);

		// Card entrance: after a 160 ms delay it fades in while growing from 50% to 104% around
		// its centre over 190 ms, ending at the 350 ms mark; the chained steps below then continue
		// from there.
		final AnimationSet notificationViewAnimationSet = new AnimationSet(false);

		final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(190);
		alphaAnimation.setStartOffset(160);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Started from the fade-in's end, it replaces the finished set on
				// m_notificationView and shrinks the card from 104% to 95% over 130 ms, starting
				// at the scale the set ended on so there is no jump.
				final ScaleAnimation scaleAnimation = new ScaleAnimation(1.04f, 0.95f, 1.04f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(130);
				scaleAnimation.setStartOffset(0);
				scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Last step settles the card from 95% back to its true size over 110 ms
						// with deceleration; after it nothing is left running on the card.
						final ScaleAnimation scaleAnimation = new ScaleAnimation(0.95f, 1, 0.95f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(110);
						scaleAnimation.setStartOffset(0);
						scaleAnimation.setInterpolator(new DecelerateInterpolator());
						scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						m_notificationView.startAnimation(scaleAnimation);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				m_notificationView.startAnimation(scaleAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});
		notificationViewAnimationSet.addAnimation(alphaAnimation);

		final ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.04f, 0.5f, 1.04f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(190);
		scaleAnimation.setStartOffset(160);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());
		notificationViewAnimationSet.addAnimation(scaleAnimation);

		m_notificationView.startAnimation(notificationViewAnimationSet);
	}


	// Applies colours, fonts, margins and positions to views that onCreate has already created and
	// added, reading back the layout params they were added with, so it must run after those
	// addView calls. It adds the border width onto m_buttonWidth in place, so running it twice
	// would widen the buttons again.
	private void adjustViews() {

		AILog.d(TAG + "#adjustViews");

		m_baseView.setBackgroundColor(m_baseViewBackgroundColor);

		m_notificationView.setBackgroundColor(m_notificationViewBackgroundColor);

		RelativeLayout.LayoutParams titleLabelLayoutParams = (RelativeLayout.LayoutParams)m_titleLabel.getLayoutParams();
		// Margin fields are reordered into setMargins' left, top, right, bottom order.
		titleLabelLayoutParams.setMargins(m_titleLabelMargin.left, m_titleLabelMargin.top, m_titleLabelMargin.right, m_titleLabelMargin.bottom);
		m_titleLabel.setLayoutParams(titleLabelLayoutParams);

		m_titleLabel.setTypeface(m_titleFont.typeface);
		m_titleLabel.setTextSize(m_titleFont.sizeUnit, m_titleFont.size);

		m_titleLabel.setTextColor(m_titleColor);

		RelativeLayout.LayoutParams messageViewLayoutParams = (RelativeLayout.LayoutParams) m_messageView.getLayoutParams();
		messageViewLayoutParams.addRule(RelativeLayout.BELOW, m_titleLabel.getId());
		messageViewLayoutParams.setMargins(m_messageViewMargin.left, m_messageViewMargin.top, m_messageViewMargin.right, m_messageViewMargin.bottom);
		m_messageView.setLayoutParams(messageViewLayoutParams);

		// Two buttons share one row: with a 576 px card at density 2.0 each is 576 / 2 + 1 * 2 =
		// 290 px wide; otherwise the full-width value grows from 576 to 578.
		if (m_buttonTitles.size() == 2) {
			m_buttonWidth = (m_notificationViewWidth / 2) + (m_buttonBorderWidth * 2);
		} else {
			m_buttonWidth += (m_buttonBorderWidth * 2);
		}
		Button beforeButton = null;
		for(int i = 0; i < m_buttons.length; i++) {
			final Button button = m_buttons[i];

			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(m_buttonWidth, m_buttonHeight);
			// First button goes below the message; with at most two buttons the second sits right
			// of the first, aligned to its top; with more, each stacks below the previous one.
			if (i == 0) {
				buttonLayoutParams.addRule(RelativeLayout.BELOW, m_messageView.getId());
			} else if (m_buttons.length <= 2) {
				buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, beforeButton.getId());
				buttonLayoutParams.addRule(RelativeLayout.RIGHT_OF, beforeButton.getId());
			} else {
				buttonLayoutParams.addRule(RelativeLayout.BELOW, beforeButton.getId());
			}
			buttonLayoutParams.setMargins(m_buttonMargin.left, m_buttonMargin.top, m_buttonMargin.right, m_buttonMargin.bottom);
			button.setLayoutParams(buttonLayoutParams);
			button.setTextColor(m_buttonTitleColorNormal);
			button.setBackgroundColor(m_buttonBackgroundColorNormal);
			button.setTypeface(m_buttonTitleFont.typeface);
			button.setTextSize(m_buttonTitleFont.sizeUnit, m_buttonTitleFont.size);

			beforeButton = button;
		}
	}


	// Dismissal timeline: the card pops to 104% over 120 ms, then fades and shrinks to 50% over
	// 190 ms, done at 310 ms; the backdrop waits 320 ms, fades out over 200 ms and at 520 ms
	// finishes the activity, so the card is gone before the backdrop fades.
	private void hide() {

		AILog.d(TAG + "#hide");

		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(200);
		animation.setStartOffset(320);
		final AINotificationWindow activity = this;
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Pins the real alpha at 0 so the backdrop does not redraw at full opacity between
				// the animation's end and the activity closing.
				m_baseView.setAlpha(0);
				activity.finish();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});
		m_baseView.startAnimation(animation);

		ScaleAnimation notificationAnimation = new ScaleAnimation(1.0f, 1.04f, 1.0f, 1.04f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		notificationAnimation.setDuration(120);
		notificationAnimation.setStartOffset(0);
		notificationAnimation.setInterpolator(new DecelerateInterpolator());
		notificationAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				final AnimationSet notificationAnimationSet = new AnimationSet(false);

				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(190);
				alphaAnimation.setStartOffset(0);
				alphaAnimation.setInterpolator(new AccelerateInterpolator());
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Same reason for the card: without alpha 0 it would redraw fully opaque
						// when the set ends, while the backdrop is still fading.
						m_notificationView.setAlpha(0.0f);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

				});
				notificationAnimationSet.addAnimation(alphaAnimation);

				ScaleAnimation scaleAnimation = new ScaleAnimation(1.04f, 0.5f, 1.04f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(190);
				scaleAnimation.setStartOffset(0);
				scaleAnimation.setInterpolator(new AccelerateInterpolator());
				notificationAnimationSet.addAnimation(scaleAnimation);

				m_notificationView.startAnimation(notificationAnimationSet);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});
		m_notificationView.startAnimation(notificationAnimation);
	}


	/**
	 * Intent を作成して取得します。
	 *
	 * @param context 呼び出し元のコンテキスト
	 * @return 作成した Intent
	 */
	public static Intent createIntent(Context context) {
		// Delegates with null data, so no extras are added and onCreate falls back to its
		// defaults.
		return createIntent(context, null);
	}


	/**
	 * Intent を作成して取得します。
	 *
	 * @param context 呼び出し元のコンテキスト
	 * @param data Intent に含めるデータ
	 * @return 作成した Intent
	 */
	public static Intent createIntent(Context context, Bundle data) {

		AILog.d(TAG + "#createIntent: data = " + data);

		Intent intent = new Intent(context, AINotificationWindow.class);
		if (data != null) {
			intent.putExtras(data);
		}
		// NEW_TASK allows starting from a context that is not an activity; CLEAR_TOP closes
		// activities stacked above an existing instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Suppresses the system transition so the window's own fade is the only animation seen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		return intent;
	}


	// Logs and delegates; hide reaches here at the end of the backdrop fade-out.
	@Override
	public void finish() {
		AILog.d(TAG + "#finish");
		super.finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final AINotificationWindow activity = this;

		Bundle extras = getIntent().getExtras();

		AILog.d(TAG + "#onCreate: extras = " + extras);

		// Defaults when the extras lack a key: an empty url and type 0, which gives the
		// single-button layout.
		String url = "";
		int type = 0;
		if (extras != null) {
			for(String key: extras.keySet()) {
				Object value = extras.get(key);
				String className = value.getClass().getSimpleName();
				AILog.d(TAG + "#onCreate: extras: " + key + " = " + value + " (" + className + ")");
				// Keys are matched exactly; any other key is only logged.
				if (key.equals("title")) {
					m_title = AIUtils.uncheckedCast(value);
				} else if (key.equals("message")) {
					m_message = AIUtils.uncheckedCast(value);
				} else if (key.equals("buttons")) {
					String[] buttons = AIUtils.uncheckedCast(value);
					for(int i = 0; i < buttons.length; i++) {
					}
				} else if (key.equals("type")) {
					// Accepts any value whose string form parses as an integer, such as the String
					// "2" or the Integer 2; anything else makes parseInt throw
					// NumberFormatException.
					type = Integer.parseInt(value.toString());
				} else if (key.equals("url")) {
					url = AIUtils.uncheckedCast(value);
				}
			}
		}
		// Parsed once here and captured by the second button's listener; a missing url extra
		// yields a Uri parsed from the empty string.
		final Uri uri = Uri.parse(url);

		// Overrides the field's default, so backdrop taps do not dismiss this window.
		cancelable = false;

		// The first button is always present; its action only calls hide, which ends by finishing
		// the activity.
		m_buttonTitles.add("閉じる");
		m_buttonActions.add(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AILog.d(TAG + "#onClick: view = " + v);
				// The index comes from the tag set on each button in the creation loop below; here
				// it is only logged.
				int buttonIndex = AIUtils.objectToInt(v.getTag(), -1);
				AILog.d(TAG + "#onClick: buttonIndex = " + buttonIndex);
				hide();
			}
		});
		// type 2 adds a second button that opens the URL
		if (type == 2) {
			m_buttonTitles.add("詳細");
			m_buttonActions.add(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AILog.d(TAG + "#onClick: view = " + v);
					int buttonIndex = AIUtils.objectToInt(v.getTag(), -1);
					AILog.d(TAG + "#onClick: buttonIndex = " + buttonIndex);
					// Hands the uri to whatever app handles ACTION_VIEW, then dismisses this
					// window.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
					hide();
				}
			});
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point screen = new Point();
		display.getSize(screen);
		m_screenWidth = screen.x;
		m_screenHeight = screen.y;
		AILog.d(TAG + "#onCreate: screen size = " + m_screenWidth + ", " + m_screenHeight);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Density feeds every dpToPx call below; at 2.0 the 288 dp card becomes 576 px.
		m_scale = metrics.density;
		AILog.d(TAG + "#onCreate: scale = " + m_scale);

		m_width = 288;
		m_height = (m_width / 16 * 9);
		AILog.d(TAG + "#onCreate: size = " + m_width + ", " + m_height);

		m_baseViewMargin = new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		m_baseViewBackgroundColor = AIUtils.colorByRgba(0.0f, 0.0f, 0.0f, 0.4f);

		// WRAP_CONTENT height lets the card grow to fit the title, message and buttons.
		m_notificationViewWidth = dpToPx(m_width);
		m_notificationViewHeight = WRAP_CONTENT;
		m_notificationViewBackgroundColor = AIUtils.colorByRgba(0.9647f, 0.9647f, 0.9647f, 1.0f);

		m_titleLabelMargin = new Margin(dpToPx(18), dpToPx(6), dpToPx(4), dpToPx(6));
		m_titleLabelWidth = MATCH_PARENT;
		m_titleLabelHeight = WRAP_CONTENT;
		m_titleViewBackgroundColor = Color.TRANSPARENT;
		m_titleFont = new Font(Typeface.DEFAULT_BOLD, 20);
		m_titleColor = Color.BLACK;

		m_messageViewMargin = new Margin(dpToPx(0), dpToPx(12), dpToPx(18), dpToPx(12));
		// At density 2.0 this is 576 - 24 - 24 = 528 px; the same number later becomes the HTML
		// viewport width.
		m_messageViewWidth = m_notificationViewWidth - m_messageViewMargin.left - m_messageViewMargin.right;
		m_messageViewHeight = WRAP_CONTENT;
		// At density 2.0 the cap is 430 px.
		m_messageViewMaxHeight = dpToPx(215);
		m_messageFont = new Font(Typeface.DEFAULT, 16);
		// Placeholders of the form %%name%% are filled in by the replace calls further down,
		// before the message is loaded.
		m_messageHtmlTemplate = "<!DOCTYPE html><html lang='ja'><head><meta charset='utf-8'><meta name='viewport' content='width=%%viewport-width%%,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'><meta name='format-detection' content='telephone=no'><style type='text/css'>*{-webkit-user-select:none;-webkit-touch-callout:none;}body{margin:0;padding:0;font-family:'%%font-family%%';font-size:%%font-size%%;}</style></head><body><div id='contents'>%%message%%</div></body></html>";

		m_buttonMargin = new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		m_buttonWidth = m_notificationViewWidth - m_buttonMargin.left - m_buttonMargin.right;
		m_buttonHeight = dpToPx(44);
		m_buttonTitleColorNormal = AIUtils.colorByRgba(0.0f, 0.349f, 0.9803f, 1.0f);
		m_buttonTitleColorHighlighted = AIUtils.colorByRgba(0.0f, 0.349f, 0.9803f, 1.0f);
		m_buttonBackgroundColorNormal = Color.TRANSPARENT;
		m_buttonBackgroundColorHighlighted = AIUtils.colorByRgba(0.0f, 0.0f, 0.0f, 0.1f);
		m_buttonTitleFont = new Font(Typeface.DEFAULT, 16);
		m_buttonCornerRadius = 0;
		m_buttonBorderColor = AIUtils.colorByRgba(0.8862f, 0.8862f, 0.898f, 1.0f);
		m_buttonBorderWidth = 1;

		// Clears the decor view's background so the base view's own backdrop colour is what gets
		// drawn behind the card.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

		m_baseView = new FrameLayout(this);
		// Backdrop taps dismiss only when cancelable is true at the time of the tap.
		m_baseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AILog.d(TAG + "#onClick: view = " + v);
				AILog.d(TAG + "#onClick: cancelable = " + cancelable);
				if (cancelable) {
					hide();
				}
			}
		});
		// Starts fully transparent so nothing is visible until _show runs.
		m_baseView.setAlpha(0);
		setContentView(m_baseView);

		m_notificationView = new RelativeLayout(AINotificationWindow.this);

		FrameLayout.LayoutParams notificationViewLayoutParams = new FrameLayout.LayoutParams(m_notificationViewWidth, m_notificationViewHeight, Gravity.CENTER);
		// Giving the card a click listener makes it clickable, so taps on the card are handled
		// here and do not fall through to the backdrop's listener.
		m_notificationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AILog.d(TAG + "#onClick: view = " + v);
			}
		});
		m_baseView.addView(m_notificationView, notificationViewLayoutParams);

		m_titleLabel = new TextView(AINotificationWindow.this);

		m_titleLabel.setId(TITLE_LABEL_ID);
		m_titleLabel.setGravity(Gravity.CENTER);
		m_titleLabel.setText(m_title);
		m_titleLabel.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams titleLabelLayoutParams = new RelativeLayout.LayoutParams(m_titleLabelWidth, m_titleLabelHeight);
		m_notificationView.addView(m_titleLabel, titleLabelLayoutParams);

		m_messageView = new WebView(AINotificationWindow.this);
		m_messageView.setId(MESSAGE_VIEW_ID);
		m_messageView.setBackgroundColor(Color.TRANSPARENT);
		m_messageView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%viewport-width%%", String.valueOf(m_messageViewWidth));
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%font-family%%", m_messageFont.typeface.toString());
		// String.valueOf on the float gives "16.0", so the CSS reads font-size:16.0px.
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%font-size%%", String.valueOf(m_messageFont.size) + "px");
		// Turns each line break into <br>; for "a\r\nb" the regex tries \n, then \r\n at the \r,
		// producing a single <br> rather than two.
		String html = m_messageHtmlTemplate.replace("%%message%%", m_message).replaceAll("\n|\r\n|\r", "<br>");
		// With MESSAGE_URI as base URL, onPageFinished later reports that same URL for this load.
		m_messageView.loadDataWithBaseURL(MESSAGE_URI, html, "text/html", "UTF-8", null);
		// Long presses are consumed here, and with setLongClickable(false) they do not reach the
		// WebView's default long-press handling.
		m_messageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		m_messageView.setLongClickable(false);
		m_adjustedMessageViewHeight = false;
		// Waits for the first non-zero measured height and caps it once: a measured 600 px against
		// a 430 px cap sets the height to 430. The flag makes later frames skip this, and
		// returning true lets drawing continue.
		m_messageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int height = getMessageView().getMeasuredHeight();
				if (!isAdjustedMessageViewHeight() && height != 0) {
					AILog.d(TAG + "#onPreDraw: m_messageView: height = " + height + ", maxHeight = " + getMessageViewMaxHeight());
					if (height > getMessageViewMaxHeight()) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getMessageView().getLayoutParams();
						layoutParams.height = getMessageViewMaxHeight();
						getMessageView().setLayoutParams(layoutParams);
						AILog.d(TAG + "#onPreDraw: m_messageView: adjusted height = " + layoutParams.height);
					}
					setAdjustedMessageViewHeight();
				}
				return true;
			}
		});
		m_messageView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				AILog.d(TAG + "#onPageFinished: view = " + view + ", url = " + url);
				if (url.equals(MESSAGE_URI)) {
					setLoadedMessage();
					if (isToShow()) {
						_show();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AILog.d(TAG + "#shouldOverrideUrlLoading: view = " + view + ", url = " + url);
				if (url.equals(MESSAGE_URI)) {
					return false;
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
					return true;
				}
			}
		});

		RelativeLayout.LayoutParams messageViewLayoutParams = new RelativeLayout.LayoutParams(m_messageViewWidth, m_messageViewHeight);
		m_notificationView.addView(m_messageView, messageViewLayoutParams);

		// Titles and actions are parallel lists: index i pairs a title with its listener and is
		// stored as the button's tag.
		m_buttons = new Button[m_buttonTitles.size()];
		for(int i = 0; i < m_buttons.length; i++) {
			Button button = new Button(AINotificationWindow.this);

			button.setId(BUTTON_ID + i);
			button.setText(m_buttonTitles.get(i));
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTag(new Integer(i));
			button.setOnClickListener(m_buttonActions.get(i));

			m_notificationView.addView(button);
			m_buttons[i] = button;
		}

		// Styling needs every view already added, and show comes last so the animation acts on
		// finished views.
		adjustViews();

		show();
	}


	@Override
	public void onDestroy() {
		AILog.d(TAG + "#onDestroy");
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		AILog.d(TAG + "#onKeyDown: keyCode = " + keyCode + ", KeyEvent = " + keyEvent);

		boolean ret = true;
		// Back runs hide whatever cancelable holds and returns false without passing the key to
		// super; all other keys go to the default handling.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AILog.d(TAG + "#onKeyDown: cancelable = " + cancelable);
				hide();
				ret = false;
				break;
			default:
				ret = super.onKeyDown(keyCode, keyEvent);
		}
		return ret;
	}


	@Override
	public void onPause() {
		AILog.d(TAG + "#onPause");
		super.onPause();
		// Requests no transition animation when the activity leaves the foreground.
		overridePendingTransition(0, 0);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AILog.d(TAG + "#onWindowFocusChanged: hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}


	// Accessors used by the anonymous listeners in onCreate to reach the message view and its
	// height-cap and loading state.
	private WebView getMessageView() {
		return m_messageView;
	}


	private int getMessageViewMaxHeight() {
		return m_messageViewMaxHeight;
	}


	private boolean isAdjustedMessageViewHeight() {
		return m_adjustedMessageViewHeight;
	}


	private void setAdjustedMessageViewHeight() {
		m_adjustedMessageViewHeight = true;
	}


	private void setLoadedMessage() {
		m_isLoadedMessage = true;
	}


	private boolean isToShow() {
		return m_toShow;
	}
}
