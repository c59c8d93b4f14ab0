/*
 * The activity hosts the Unity player and bridges Android events into it. Configuration changes,
 * permission results and screenshots are turned into strings or JSON and sent through
 * FFSendToUnity, which drops a message when there is no current activity or a destroy is under
 * way. Opening and new intents are parsed into static FFAPI fields: the URL, the notify type and a
 * map of extras. Display helpers read and set refresh rates. Mouse capture and generic motion
 * events go to AndroidMouse, with Unity's GLView and listener interface reached by reflection.
 * Wi-Fi, battery and screenshot watchers are registered on demand and torn down in onStop or
 * onDestroy, while a LifecycleRegistry is driven from each lifecycle override.
 */
package com.soldanor.freefireth;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zalsabex.sdk.helper.AppHelper;
import com.soldanor.freefireth.network.FFNetworkAPI;
import com.ixtefen.pay.android.PaymentRequest;
import com.ixtefen.sdkunity.SdkUnity;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.zalsato.nativeclient.AccountAccess;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** 
 * Main activity
 */
public class FFMainActivity extends UnityPlayerActivity implements LifecycleOwner {
	private static final String TAG = "FreeFire";

	/**
	 * Advanced by hand in every lifecycle override. ON_CREATE, ON_START, ON_PAUSE and ON_STOP fire
	 * after the matching super call, ON_RESUME fires at the end of onResume, and ON_DESTROY fires
	 * just before super.onDestroy.
	 */
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
	
	/**
	 * Static, so it outlives the instance: set in onDestroy, cleared when the next one is created.
	 */
	private static boolean _FFDestroying;
	public static boolean FFDestroying() { return _FFDestroying; }

	/**
	 * The checks run in order and each one logs and returns without sending. The message itself is
	 * not checked and is passed through as given, null included.
	 */
	public static void FFSendToUnity(String gameObjectName, String method, String message) {
		if (null == UnityPlayer.currentActivity) { Log.w(TAG, method + ": UnityPlayer.currentActivity == null!"); return; }
		if (true == FFDestroying()) { Log.w(TAG, method + ": FFMainActivity.FFDestroying()!"); return; }
		if (null == gameObjectName || !(gameObjectName.length() > 0)) { Log.w(TAG, "invalid gameObjectName!"); return; }
		if (null == method || !(method.length() > 0)) { Log.w(TAG, "invalid method!"); return; }


		UnityPlayer.UnitySendMessage(gameObjectName, method, message);
	}

	// processing Intent

	private void handleIntent(Intent intent) {
		// A null intent leaves every FFAPI "Opened" field as it was.
		if (null == intent) return;

		// For a calendar custom event, the URL comes from the "customAppUri" extra and a result
		// code is set for the caller. For any other intent, the data URI is used. If neither
		// source supplies a URL, FFAPI.OpenedByUrl keeps its previous value.
		if (isCalendarCustomEventIntent(intent)) {
			String appUri = intent.getStringExtra("customAppUri");
			if (null != appUri && appUri.length() > 0) {
				FFAPI.OpenedByUrl = appUri;
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
		} else {
			if (null != intent.getData()) FFAPI.OpenedByUrl = intent.getData().toString();
		}
		// This is -1 when the intent has no "FreeFireNotifyType" extra.
		FFAPI.OpenedByNotifyType = intent.getIntExtra("FreeFireNotifyType", -1);

		// parse Extra parameters
		FFAPI.OpenedWithParams.clear();
		// The map was cleared just before, so it holds only this intent's extras. Strings are
		// stored unchanged. Any other value is written with Gson, so an Integer 5 is stored as "5"
		// and a String[] of a and b as ["a","b"]. A value Gson fails on leaves its key out.
		Bundle extras = intent.getExtras();
		if (null != extras) {
			Set<String> keys = extras.keySet();
			if (null != keys) {
				Gson gson = new Gson();
				for (String key : keys) {
					if (null == key) continue;

					Object v = extras.get(key);
					if (null == v) continue;

					if (v instanceof String) {
						FFAPI.OpenedWithParams.put(key, (String) v);
						continue;
					}

					Class<?> vClass = v.getClass();
					if (vClass.isPrimitive()) {
						FFAPI.OpenedWithParams.put(key, v.toString());
					} else {
						try {
							FFAPI.OpenedWithParams.put(key, gson.toJson(v));
						} catch (Throwable throwable) {
							// ignored
						}
					}
				}
			}
		}
	}

	/**
	 * True only when the "google.message_id" extra is present and non-empty. onNewIntent uses it
	 * to decide whether to forward the intent to MessageForwardingService.
	 */
	private boolean isFirebaseCloudMessagingIntent(Intent intent) {
		return (null != intent && intent.hasExtra("google.message_id")
				&& null != intent.getStringExtra("google.message_id")
				&& intent.getStringExtra("google.message_id").length() > 0);
	}

	/**
	 * Because this returns true, the player reset in onCreate and the message forwarding in
	 * onNewIntent always run.
	 */
	private boolean usingFCM() {
		return true;
	}

	private boolean isCalendarCustomEventIntent(Intent intent) {
		return (null != intent && "android.provider.calendar.action.HANDLE_CUSTOM_EVENT".equals(intent.getAction()));
	}

	// helper for UI design

	public int getCurrentDisplayModeId() {
		// Finds the mode whose refresh rate equals the current rate within 0.001. When several
		// modes share that rate, for example at different resolutions, the last one in the array
		// wins. The result is 0 before API 23 or when nothing matches.
		float refreshRate = getCurrentRefreshRate();
		int displayModeId = 0;
		Display display = getActivityDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (Display.Mode mode : display.getSupportedModes()) {
				if (Math.abs(refreshRate - mode.getRefreshRate()) < 0.001f) { displayModeId = mode.getModeId(); }
			}
		}
		return displayModeId;
	}

	/**
	 * Before API 23 there is no mode list, so a single mode is reported.
	 */
	public int getSupportedModeCount() {
		Display display = getActivityDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return display.getSupportedModes().length;
		}
		return 1;
	}

	public float getCurrentRefreshRate() {
		Display display = getActivityDisplay();
		return (null != display) ? display.getRefreshRate() : 0.0f;
	}

	/**
	 * On API 30 and up, the rate is set as a frame-rate hint on Unity's surface. On API 23 to 29,
	 * it looks for a mode with the current physical size and a rate within 0.01 of desiredFPS. For
	 * example, 90 with 60 Hz and 90 Hz modes at 1080x2400 selects the 90 Hz mode id, which becomes
	 * the window's preferred mode. It returns false below API 23, when Unity's view is not a
	 * SurfaceView, when no mode matches, or on any exception.
	 */
	public boolean setRefreshRate(float desiredFPS) {
		try
		{
			View glView = getUnityGLView();
			if (!(glView instanceof SurfaceView)) {
				Log.w(TAG, "UnityPlayer.GLView is not a SurfaceView when setting refresh rate.");
				return false;
			}

			Surface surface = ((SurfaceView) glView).getHolder().getSurface();

			if (Build.VERSION.SDK_INT >= 30) { 
				surface.setFrameRate(desiredFPS, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
				return true;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int displayModeId = 0;
				final WindowManager.LayoutParams p = this.getWindow().getAttributes();

				Display disp = getActivityDisplay();
				if (null == disp) return false;

				Display.Mode[] modes = disp.getSupportedModes();
				float fps = desiredFPS;

				Display.Mode mode = disp.getMode();
				for (Display.Mode oneMode : modes) {
					if (oneMode.getPhysicalWidth() == mode.getPhysicalWidth() && oneMode.getPhysicalHeight() == mode.getPhysicalHeight() && Math.abs(fps - oneMode.getRefreshRate()) < 0.01) {
						displayModeId = oneMode.getModeId();
						break;
					}
				}
				// Mode id 0 stands for "not found" here, and the window is left unchanged.
				if (0 == displayModeId) return false;

				DisplayModes.setPreferredDisplayModeId(p, displayModeId);
				// The window attributes are applied on the UI thread, and true is returned before
				// that update has run.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FFMainActivity.this.getWindow().setAttributes(p);
					}
				});
				return true;
			}
		}
		catch (Exception e) {}
		return false;
	}

	/**
	 * On API 30 and up this is the display the activity is on. Earlier it is the window manager's
	 * default display.
	 */
	private Display getActivityDisplay() {
		Display ret;
		if (Build.VERSION.SDK_INT >= 30) {
			ret = this.getDisplay();
		} else {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			ret = wm.getDefaultDisplay();
		}
		return ret;
	}

	/**
	 * The root view's size in pixels, which reads 0 until the first layout.
	 */
	public int getViewWidth() {
		return this.getWindow().getDecorView().getRootView().getWidth();
	}

	public int getViewHeight() {
		return this.getWindow().getDecorView().getRootView().getHeight();
	}

	/**
	 * Focus is requested before capture, and onCreate makes the root view focusable so this
	 * request can succeed. Below API 26 nothing happens.
	 */
	public void requestPointerCapture() {
		if (Build.VERSION.SDK_INT >= 26) {
			this.getWindow().getDecorView().getRootView().requestFocus();
			this.getWindow().getDecorView().getRootView().requestPointerCapture();
		}
	}

	public void releasePointerCapture() {
		if (Build.VERSION.SDK_INT >= 26) {
			this.getWindow().getDecorView().getRootView().releasePointerCapture();
		}
	}

	public boolean hasPointerCapture() { 
		if (Build.VERSION.SDK_INT >= 26) return this.getWindow().getDecorView().getRootView().hasPointerCapture();
		return false;
	}

	/**
	 * Every captured event is handed to AndroidMouse and reported as consumed.
	 */
	private class CapturedPointerListener implements android.view.View.OnCapturedPointerListener {
		public boolean onCapturedPointer(View view, MotionEvent event)
		{
			AndroidMouse.onCapturedPointer(event);
			return true;
		}
	}

	private CapturedPointerListener _CapturedPointerListener = null;

	/**
	 * Calls the player's public no-argument GLView method by reflection. It returns null, with a
	 * log line, when the player is null, the method is missing, the result is not a View, or the
	 * call throws.
	 */
	private View getUnityGLView() {
		if (null == this.mUnityPlayer) {
			Log.w(TAG, "UnityPlayer is null when querying GLView.");
			return null;
		}

		try {
			Object view = this.mUnityPlayer.getClass().getMethod("GLView").invoke(this.mUnityPlayer);
			if (view instanceof View) {
				return (View) view;
			}
			Log.w(TAG, "UnityPlayer.GLView returned non-View object: " + view);
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "UnityPlayer.GLView is not available.");
		} catch (Throwable t) {
			Log.w(TAG, "Failed to call UnityPlayer.GLView by reflection.", t);
		}
		return null;
	}

	/**
	 * Passing null clears the player's listener. Any reflection failure is logged and otherwise
	 * ignored.
	 */
	private void setGenericMotionEventListener(Object listener) {
		if (null == this.mUnityPlayer) {
			Log.w(TAG, "UnityPlayer is null when setting generic motion event listener.");
			return;
		}

		try {
			Class<?> listenerType = Class.forName("com.unity3d.player.UnityPlayer$IGenericMotionEventListener");
			this.mUnityPlayer.getClass().getMethod("SetGenericMotionEventListener", listenerType).invoke(this.mUnityPlayer, listener);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "UnityPlayer.IGenericMotionEventListener is not available.");
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "UnityPlayer.SetGenericMotionEventListener is not available.");
		} catch (Throwable t) {
			Log.w(TAG, "Failed to call UnityPlayer.SetGenericMotionEventListener by reflection.", t);
		}
	}

	/**
	 * Cached, so repeated registrations hand the same proxy object to the player.
	 */
	private Object _GenericMotionEventListener = null;

	/**
	 * The proxy is built on the first call. If building it fails, nothing is registered and the
	 * next call tries again.
	 */
	public void registerGenericMotionEventListener() {
		if (null == this._GenericMotionEventListener) {
			this._GenericMotionEventListener = createGenericMotionEventListenerProxy();
		}
		if (null != this._GenericMotionEventListener) {
			setGenericMotionEventListener(this._GenericMotionEventListener);
		}
	}

	public void unregisterGenericMotionEventListener() {
		setGenericMotionEventListener(null);
	}

	/**
	 * Builds a dynamic proxy for the player's listener interface. Only an onGenericMotionEvent
	 * call whose first argument is a MotionEvent is forwarded to AndroidMouse, and every call
	 * returns null. Null is returned when the interface cannot be loaded or the proxy cannot be
	 * built.
	 */
	private Object createGenericMotionEventListenerProxy() {
		try {
			Class<?> listenerType = Class.forName("com.unity3d.player.UnityPlayer$IGenericMotionEventListener");
			return Proxy.newProxyInstance(
				listenerType.getClassLoader(),
				new Class<?>[] { listenerType },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] arguments) {
						if ("onGenericMotionEvent".equals(method.getName()) && null != arguments && arguments.length > 0 && arguments[0] instanceof MotionEvent) {
							AndroidMouse.onGenericMotionEvent((MotionEvent) arguments[0]);
						}
						return null;
					}
				}
			);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "UnityPlayer.IGenericMotionEventListener is not available.");
		} catch (Throwable t) {
			Log.w(TAG, "Failed to create UnityPlayer.IGenericMotionEventListener proxy.", t);
		}
		return null;
	}

	/**
	 * Requires API 26. The cached listener is set on Unity's GLView, and nothing happens when that
	 * view cannot be found.
	 */
	public void registerCapturedPointerListener() {
		if (Build.VERSION.SDK_INT >= 26) {  
			if (null == this._CapturedPointerListener) this._CapturedPointerListener = new CapturedPointerListener();
			View glView = getUnityGLView();
			if (null != glView) glView.setOnCapturedPointerListener(this._CapturedPointerListener);
		}
	}

	public void unregisterCapturedPointerListener() {
		if (Build.VERSION.SDK_INT >= 26) {  
			View glView = getUnityGLView();
			if (null != glView) glView.setOnCapturedPointerListener(null);
		}
	}

	/**
	 * Collects the distinct refresh rates, truncated to ints, of the modes at the current physical
	 * size. It returns null below API 23, on an exception, or when fewer than 2 or more than 8
	 * distinct rates exist. The array is sorted, then the current rate is swapped into slot 0. For
	 * example, rates 60, 90 and 120 with 90 current give [90, 60, 120].
	 */
	public int[] getSupportedRefreshRates() {
		try
		{
			Display disp = getActivityDisplay();
			if (Build.VERSION.SDK_INT >= 23) {
				Display.Mode[] modes = disp.getSupportedModes();
				Display.Mode currentMode = disp.getMode();
				// Truncation maps 59.94 Hz to 59, matching the casts applied to each mode below.
				int fps = (int) currentMode.getRefreshRate();
				
				Set<Integer> fpsList = new LinkedHashSet<Integer>();

				for (Display.Mode oneMode : modes) {
					if (oneMode.getPhysicalWidth() != currentMode.getPhysicalWidth() || oneMode.getPhysicalHeight() != currentMode.getPhysicalHeight()) continue;	
					fpsList.add((int) oneMode.getRefreshRate());
				}
				
				if (fpsList.size() < 2 || fpsList.size() > 8) return null;
				
				int[] ret = new int[fpsList.size()];
				// Starts at -1 because of the pre-increment in the loop.
				int index = -1;
				Iterator<Integer> it = fpsList.iterator();
				while (it.hasNext())
				{
					ret[++index] = it.next();
				}
				
				java.util.Arrays.sort(ret);
				
				// If the current rate is not among the collected rates, the array stays fully
				// sorted.
				if (ret[0] != fps)
				{
					for (int i=0; i<ret.length; ++i)
					{
						if (ret[i] == fps)
						{
							int mem = ret[0];
							ret[0] = fps;
							ret[i] = mem;
							break;
						}
					}
				}
				return ret;
			}
		} 
		catch(Exception exp) {}
		return null;
	}



	// life-cycles

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Full-screen flags are applied once the window exists. onResume can apply them again.
		setSystemUiVisibility();
	}

	/**
	 * Sends the four fields as JSON, for example
	 * {"screenWidthDp":411,"screenHeightDp":891,"smallestScreenWidthDp":411,"densityDpi":420}.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Gson gson = new Gson();

		ActivityConfiguration configuration = new ActivityConfiguration();
		configuration.screenWidthDp = newConfig.screenWidthDp;
		configuration.screenHeightDp = newConfig.screenHeightDp;
		configuration.smallestScreenWidthDp = newConfig.smallestScreenWidthDp;
		configuration.densityDpi = newConfig.densityDpi;

		String msg = gson.toJson(configuration);
		FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onMainActivityConfigurationChanged", msg);
	}

	private class ActivityConfiguration {
		@SerializedName("screenWidthDp")
		public int screenWidthDp;
		@SerializedName("screenHeightDp")
		public int screenHeightDp;
		@SerializedName("smallestScreenWidthDp")
		public int smallestScreenWidthDp;

		@SerializedName("densityDpi")
		public int densityDpi;
	}

	/**
	 * Only one Wi-Fi receiver exists at a time. A non-null field makes later calls return early,
	 * and exceptions from registration are swallowed.
	 */
	private BroadcastReceiver watcherOfWifi;
	public void watchWifi()
	{
		if (watcherOfWifi != null) return; // 이미 설정됨

		try {
			watcherOfWifi = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					FFNetworkAPI.updateWifi(intent);
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			this.registerReceiver(watcherOfWifi, filter);
		} catch(Exception e){}
	}

	/**
	 * The field is cleared only after a successful unregister. On failure it is logged and kept.
	 */
	public void unwatchWifi()
	{
		if (watcherOfWifi == null) return; // 이미 해제됨

		try {
			this.unregisterReceiver(watcherOfWifi);
			watcherOfWifi = null;
		} catch(Exception e) {
			// 해제 도중 발생한 예외. 출력하고 처리.
			Log.i("FreeFire", "@FFMainActivity.unwatchWifi(): " + e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as the Wi-Fi watcher. Because battery-changed is a sticky broadcast,
	 * registering delivers the current status right away.
	 */
	private BroadcastReceiver watcherOfBattery;
	public void watchBattery()
	{
		if (watcherOfBattery != null) return; // 이미 설정됨

		try {
			watcherOfBattery = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						FFAPI.updateBattery(intent);
					}
				};
			registerReceiver(watcherOfBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} catch(Exception e) {}			
	}

	public void unwatchBattery()
	{
		if (watcherOfBattery == null) return; // 이미 해제됨

		try {
			this.unregisterReceiver(watcherOfBattery);
			watcherOfBattery = null;
		} catch(Exception e) {
			// 해제 도중 발생한 예외. 출력하고 처리.
			Log.i("FreeFire", "@FFMainActivity.unwatchBattery(): " + e.getMessage(), e);
		}
	}

	/**
	 * Runs only on API 31 and up, and all errors are ignored. Both finish and onResume call it.
	 */
	private void _ClearSplashScreenListener()
	{
		try {
			if (Build.VERSION.SDK_INT >= 31) {
				android.window.SplashScreen splashScreen = this.getSplashScreen();
				if (null != splashScreen) splashScreen.clearOnExitAnimationListener();
			} 
		} catch (Throwable ignored) {
			// ignored
		}
	}

	@Override
	public void finish() {
		_ClearSplashScreenListener();

		super.finish();
	}

	/**
	 * The order matters. FFAPI is told before super, any player already held in mUnityPlayer is
	 * quit and dropped before super.onCreate, and the launch intent is parsed last, after the web
	 * view, SDK and account hooks are set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A new main activity talks to Unity again, even after an earlier one was destroyed.
		_FFDestroying = false;
		FFAPI.onMainActivityCreate(this);

		if (usingFCM()) {
			if (null != this.mUnityPlayer) {
				this.mUnityPlayer.quit();
				this.mUnityPlayer = null;
			}
		}

		super.onCreate(savedInstanceState);

		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

		// Makes the root view focusable so requestPointerCapture can move focus to it.
		this.getWindow().getDecorView().getRootView().setFocusable(true);

		if (Build.VERSION.SDK_INT >= 31) {
			_SplashScreen_31();
		} else {
			_SplashScreen_Legacy();
		}

		// HW 가속의 사용 설정
		String hwacc = getMetaDataString("HwAcc");
		// getMetaDataString returns "" when there is no metadata bundle and null when the key is
		// absent, so both cases leave acceleration off. The value is matched without case, so "ON"
		// also turns it on.
		if (hwacc != null && hwacc.equalsIgnoreCase("on"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		WebViewManager.onActivityCreate(this);
		WebViewManager.setUnityMessenger(UnityMessenger.I());

		SdkUnity.setActivity(this);
		AccountAccess.prepare(this);

		FFAPI.MetaDataGarenaAppId = AppHelper.getAppId(this);

		handleIntent(this.getIntent());
	}

	/**
	 * The pre-draw listener removes itself and returns true, so the first frame is not held back.
	 * The exit listener removes the splash view as soon as it is handed over.
	 */
	private void _SplashScreen_31() {
		final View view = this.getWindow().getDecorView();
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		android.window.SplashScreen splashScreen = this.getSplashScreen();
		splashScreen.setOnExitAnimationListener(new android.window.SplashScreen.OnExitAnimationListener() {
			@Override public void onSplashScreenExit(@NonNull android.window.SplashScreenView provider) {
				try {
					provider.remove();
				} catch (Throwable ignore) {}
			}
		});
	}

	// SplashScreen on Android lower than 12.0
	private void _SplashScreen_Legacy() {
	}

	/**
	 * Always true, so every candidate URI passes this filter.
	 */
	private boolean filterScreenshotUriByCreationTime(@NonNull Uri uri) {
		return true;
	}

	/**
	 * A null URI is sent as an empty string, which is the case for the API 34 capture callback.
	 */
	final void onTakenScreenshot(Uri data) {
		FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onTakenScreenshot", (null != data) ? data.toString() : "");
	}
	
	/**
	 * Non-null exactly while registered, so watch and unwatch can test it.
	 */
	private ContentObserver _ScreenshotContentObserver;

	private void _watchScreenshotByContentObserver() {
		try {
			if (null != _ScreenshotContentObserver) return;

			// The handler on the main looper means every onChange below runs on the main thread.
			_ScreenshotContentObserver = new ContentObserver(new Handler(this.getMainLooper())) {
				private void processScreenshotUri(@NonNull Uri uri) {
					try {
						// Was observed on some devices:
						//		"content://media/" (length=16)
						//		"content://media/external/images/media/1000001361" (length=50)
						//		"content://media/external/images/media/1000001362" (length=50) <- <Screenshot_YYYYMMDD_HHmmss>
						//		"content://media/external_primary/images/media/1000000272" (length=58) <- Backup ?
						//		"content://media/external_primary/images/media/1000000336" (length=59) <- Recent ?
						final String pathExternalImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
						final String uriString = uri.toString();
						if (!uriString.startsWith(pathExternalImages) || uriString.equals(pathExternalImages)) return;

						// URIs with an image MIME type, or with no type at all, are reported.
						// Other types are ignored, and errors from the resolver are logged.
						String mimeType = FFMainActivity.this.getContentResolver().getType(uri);
						if (null != mimeType && mimeType.startsWith("image/")) {
							if (filterScreenshotUriByCreationTime(uri)) { 
								onTakenScreenshot(uri);
							}
						} else if (null == mimeType || mimeType.length() <= 0) {
							if (filterScreenshotUriByCreationTime(uri)) { 
								onTakenScreenshot(uri);
							}
						}
					} catch(Throwable excp) {
						Log.w(TAG, "processScreenshotUri", excp);
					}
				}

				@Override
				public void onChange(boolean selfChange, @Nullable Uri uri, int flags) {
					// No super call: it would hand the URI to onChange(boolean, Uri) below unfiltered.
					if (selfChange) return;
					// A flags value of 0 carries no information and is accepted. Otherwise the
					// insert bit must be set, so a notification flagged only as an update or
					// delete is dropped.
					if (0 != flags && 0 == (flags & ContentResolver.NOTIFY_INSERT)) return;
					if (null == uri) return;

					processScreenshotUri(uri);
				}

				@Override
				public void onChange(boolean selfChange, @Nullable Uri uri) {
					super.onChange(selfChange, uri);
					if (selfChange) return;
					if (null == uri) return;

					processScreenshotUri(uri);
				}
			};
			// With descendant notifications on, per-item URIs under the collection reach onChange.
			this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, _ScreenshotContentObserver);
		} catch(Throwable exp) {
			Log.w(TAG, "_watchScreenshotByContentObserver", exp);
		}
	}

	/**
	 * Chooses the API 34 capture callback over the content observer. It is false until
	 * setUseScreenCaptureCallback changes it.
	 */
	private boolean _UseScreenCaptureCallback = false;
	private ScreenCaptureCallback _ScreenCaptureCallback;

	/**
	 * The callback carries no URI. The report is posted to the UI thread and reaches Unity as an
	 * empty string.
	 */
	private void _watchScreenshotByScreenCaptureCallback() {
		try {
			if (null != _ScreenCaptureCallback) return;

			_ScreenCaptureCallback = new ScreenCaptureCallback() {
				@Override
				public void onScreenCaptured() {
					FFMainActivity.this.runOnUiThread(() -> onTakenScreenshot(null));
				}
			};
			this.registerScreenCaptureCallback(this.getMainExecutor(), _ScreenCaptureCallback);
		} catch(Throwable excp) {
			Log.w(TAG, "_watchScreenshotByScreenCaptureCallback", excp);
		}
	}

	/**
	 * Registers the capture callback only on API 34 and up with the flag set, and the content
	 * observer otherwise. Each watch method returns early when its own field is already set.
	 */
	private void watchScreenshot() {
		if (Build.VERSION.SDK_INT >= 34) {
			if (_UseScreenCaptureCallback) {
				_watchScreenshotByScreenCaptureCallback();
				return;
			} 
		}
		_watchScreenshotByContentObserver();
	}

	/**
	 * On API 34 and up, the watchers are torn down and rebuilt so the choice takes effect at once.
	 * Below that, the flag is only stored, and the content observer stays in use.
	 */
	public void setUseScreenCaptureCallback(boolean use) {
		_UseScreenCaptureCallback = use;
		if (Build.VERSION.SDK_INT >= 34) {
			unwatchScreenshot();
			watchScreenshot();
		}
	}

	/**
	 * Each field is cleared right after its unregister, so a later watchScreenshot registers
	 * again.
	 */
	private void unwatchScreenshot() {
		try {
			if (null != _ScreenshotContentObserver) {
				this.getContentResolver().unregisterContentObserver(_ScreenshotContentObserver);
				_ScreenshotContentObserver = null;
			}

			if (Build.VERSION.SDK_INT >= 34) {
				if (null != _ScreenCaptureCallback) {
					this.unregisterScreenCaptureCallback(_ScreenCaptureCallback);
					_ScreenCaptureCallback = null;
				}
			}
		} catch(Throwable excp) {
			Log.w(TAG, "unwatchScreenshot", excp);
		}
	}

	/**
	 * Screenshot watching lasts from onStart until onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		watchScreenshot();

		WebViewManager.onActivityStart(this);
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	/**
	 * Returns "" when the package is not found or has no metadata bundle, and null when the key is
	 * missing from the bundle.
	 */
	private String getMetaDataString(String key)
	{
		try {
			return getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException | NullPointerException er) {
			return "";
		}
	}

	/**
	 * Static, so the visibility listener can reapply the last flags that were set.
	 */
	private static int SYSTEM_UI_VISIBILITY;

	@SuppressWarnings("deprecation")
	private void setSystemUiVisibility() {
		try {
			// Below API 30, legacy flags hide both bars, and the listener puts them back whenever
			// the full-screen bit gets cleared. From API 30, the insets controller hides the
			// system bars, and a swipe shows them only briefly. Every error is swallowed.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
				int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					;

				// Hide-navigation is already set above, so OR-ing it again changes nothing. Only
				// the immersive-sticky flag is new here.
				if (android.os.Build.VERSION.SDK_INT >= 18) {
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}

				if (android.os.Build.VERSION.SDK_INT >= 19) {
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				}

				SYSTEM_UI_VISIBILITY = uiOptions;
				View decorView = getWindow().getDecorView();
				getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY);

				// This code will always hide the navigation bar
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override public void onSystemUiVisibilityChange(int visibility)
						{
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
							{
								getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY);
							}
						}
					});
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				this.getWindow().setDecorFitsSystemWindows(false);
				this.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
				this.getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} catch(Throwable exp) { }
	}

	/**
	 * Back is swallowed while the web view shows its custom view.
	 */
	@Override
	public void onBackPressed() {
		if (WebViewManager.isShowingCustomView()) return;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The payment request code goes only to PaymentRequest, and super is skipped. Every other
		// code goes to FFAPI, SdkUnity and WebViewManager in that order, then to super.
		if (requestCode != PaymentRequest.REQUEST_CODE) {
			FFAPI.onActivityResult(requestCode, resultCode, data);
			SdkUnity.onActivityResult(this, requestCode, resultCode, data);
			WebViewManager.onActivityResult(requestCode, resultCode, data);
			FFMainActivity.super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			PaymentRequest.handleResult(data);
		}
	}

	/**
	 * Key-up and key-down for back or escape are both consumed while the custom view is shown, so
	 * the player never sees either half.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (WebViewManager.isShowingCustomView()) return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (WebViewManager.isShowingCustomView()) return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * super runs first, then the screenshot watchers are dropped, then the web view and the
	 * registry are told.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unwatchScreenshot();

		WebViewManager.onActivityStop(this);
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
	}

	@Override
	public void onLowMemory() {
		// Unity's default handling runs only while FFAPI allows it. Otherwise the callback is
		// swallowed.
		if (FFAPI.getCanHandleLowMemory()) super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		if (FFAPI.getCanHandleLowMemory()) super.onTrimMemory(level);
	}

	/**
	 * The flag is set first, so FFSendToUnity drops messages for the rest of teardown. The
	 * receivers are unregistered the same way the unwatch methods do it, and the registry and
	 * super come last.
	 */
	@Override
	protected void onDestroy() {
		_FFDestroying = true;
		WebViewManager.onActivityDestroy(this);

		if (null != this.watcherOfBattery) {
			try {
				unregisterReceiver(watcherOfBattery);
				watcherOfBattery = null;
			} catch(Exception e) { Log.i("FreeFire", "@FFMainActivity.onDestroy(): battery: " + e.getMessage(), e); }
		}

		if (null != this.watcherOfWifi) {
			try {
				unregisterReceiver(watcherOfWifi);
				watcherOfWifi = null;
			} catch(Exception e) { Log.i("FreeFire", "@FFMainActivity.onDestroy(): wifi: " + e.getMessage(), e); }
		}

		FFAPI.onMainActivityDestroy();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent, so getIntent returns this one from now on.
		this.setIntent(intent);

		// A cloud messaging intent is copied into a RECEIVE intent, with its extras and data, and
		// queued on MessageForwardingService before the normal parsing. A failure is logged and
		// parsing still runs.
		if (usingFCM() && isFirebaseCloudMessagingIntent(intent)) {
			try {
				Intent enqueueIntent = new Intent(this, MessageForwardingService.class);
				enqueueIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
				enqueueIntent.putExtras(intent);
				enqueueIntent.setData(intent.getData());
				MessageForwardingService.enqueueWork(this, enqueueIntent);
			} catch (Throwable throwable) {
				Log.e("FFMainActivity", "MsgFwdSvc.enqueueWork: " + throwable.getMessage(), throwable);
			}
		}

		handleIntent(intent);	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// While WebViewManager asks for it, focus changes are not passed to the player at all.
		if (WebViewManager.ignoreActivityWindowFocusChanged()) return;
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebViewManager.onActivityPause(this);
		FFAPI.onMainActivityPause();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
	}

	/**
	 * FFAPI and the splash cleanup run before super. Full-screen flags are reapplied after super
	 * only when FFAPI.SetSystemUIVisibilityOnResume is set.
	 */
	@Override
	protected void onResume() {
		FFAPI.onMainActivityResume();

		_ClearSplashScreenListener();

		super.onResume();

		if (FFAPI.SetSystemUIVisibilityOnResume) {
			setSystemUiVisibility();
		}
		WebViewManager.onActivityResume(this);
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		WebViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults);

		RequestPermissionResult result = new RequestPermissionResult();
		result.RequestCode = requestCode;
		// Maps each permission name to its grant code, so a granted CAMERA request maps
		// "android.permission.CAMERA" to 0 (PERMISSION_GRANTED) and a denial maps it to -1.
		for (int i = 0; i < permissions.length; ++i) result.Results.put(permissions[i], grantResults[i]);

		Gson gson = new Gson();
		String msg = gson.toJson(result);
		FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onRequestPermissionsResult", msg);
	}

	/**
	 * Returns the registry that the lifecycle overrides advance.
	 */
	@NonNull
	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}
}
