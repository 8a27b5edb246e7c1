/*
 * Bridges a native game engine and the Java side: native code calls the static @Keep methods to
 * log in, send network requests, read device and user info and drive overlay edit boxes, and the
 * instance receives network-manager callbacks and forwards them to native. Static state ties the
 * two sides together: the single instance in mGameFramework, the Handler, the Resources and the
 * shared MelrolioNetManager. Calls into native run on the GL thread through queueEvent, while view
 * commands are posted to the Handler built in setApplication. The constructor must run first, then
 * setApplication and setMainActivityAndLayout, before initialize or ReceiveMessage, since those
 * read the instance, its Application, the Handler and the layout.
 */
package com.melrolio.gameframework;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolio.framework.net.MelrolioNetManager;
import com.melrolio.framework.net.IMelrolioLoginDelegate;
import com.melrolio.framework.net.IMelrolioNetDelegate;
import com.melrolio.framework.net.IMelrolioNotificationDelegate;
import com.melrolio.framework.util.MelrolioLog;
import com.melrolio.util.MelrolioFont;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.Keep;

/**
 * Implements the login, common-notification and network delegates of MelrolioNetManager; each
 * callback re-posts its work to the GL thread before calling native, so native code only ever sees
 * these events on that thread.
 */
public class GameFramework implements
		IMelrolioLoginDelegate,
		IMelrolioNotificationDelegate,
		IMelrolioNetDelegate {

	/**
	 * Commands from native between HCOMMAND_VIEW_MIN and HCOMMAND_VIEW_MAX inclusive (-999 to
	 * -100) are overlay-view commands handled by onGameView; ReceiveMessage sends all other values
	 * to the NativeCommandListener.
	 */
	public static int HCOMMAND_VIEW_MIN = -999;
	public static int HCOMMAND_VIEW_MAX = -100;
	public static int HCOMMAND_SETLOCALE = -1000;
	public static int HCOMMAND_MEMORY = -1001;
	public final static int HORIENTATION_LANDSCAPE = 1;
	public final static int HORIENTATION_PORTRAIT = 2;
	public final static int HORIENTATION_ALL = 3;

	static {
		// Loads the native library when the class is first used, so the native methods below can
		// be bound before the constructor calls commandToNative.
		System.loadLibrary("game");
	}

	/**
	 * Hands native the Java handler object plus whether a real or a fake last username is stored,
	 * which initialize computes on the GL thread.
	 */
	private static native void registerToNative(Object handler,
			boolean username_notempty, boolean fakeusername_notempty);

	private static native void commandToNative(int command, String data);

	private static native void notifyForLoginToNative(int code, String msg);

	private static native void startGameToNative();

	private static native void notificationToNative(int id, String result);

	/**
	 * The delegate argument is the native pointer that PostRequest stored under "delegate" in the
	 * request JSON, returned so native can find the caller of that request.
	 */
	private static native void dataReceivedToNative(int id, String result,
			long delegate);

	private static native byte[] GetFileData(String name);

	/**
	 * Public so Java code can ask native which orientation the game wants.
	 */
	public static native int requestScreenOrientation();

	private Application mApp = null;
	private Activity mMainActivity = null;
	
	/**
	 * Set by the constructor; every static method that reaches the instance reads this field, so
	 * it is null until a GameFramework has been created.
	 */
	private static GameFramework mGameFramework = null;
	private static String packageName;
	private static Resources res = null;
	/**
	 * The single network manager shared by all static methods; obtained at class load, before any
	 * instance exists.
	 */
	private static MelrolioNetManager mManager = MelrolioNetManager.GetInstance();
	/**
	 * Volatile because it is written by the login methods called from native and may be read
	 * through isFakeLogin from other threads.
	 */
	private static volatile boolean fakeLogin = false;

	/**
	 * Reports whether the latest login started through this class was Login/LoginWithAccount
	 * (false) or FakeLogin/FakeLoginWithAccount (true).
	 */
	public static boolean isFakeLogin() {
		return fakeLogin;
	}

	/**
	 * Registers the instance statically and tells native the device locale as lowercase
	 * language_country, e.g. Locale zh_CN becomes "zh_cn"; with no country the string ends in "_".
	 */
	public GameFramework() {
		mGameFramework = this;
		Locale l = Locale.getDefault();
		String lan = (l.getLanguage() + "_" + l.getCountry()).toLowerCase(Locale.ENGLISH);
		commandToNative(HCOMMAND_SETLOCALE, lan);
	}
	
	/**
	 * Must be called on a thread with a Looper: the Handler is bound to the calling thread, and
	 * ReceiveMessage and initialize post to it. Also caches the package name and Resources that
	 * the getColor, getString and get…ID helpers need.
	 */
	public void setApplication(Application app) {
		handler = new Handler();

		mApp = app;
		packageName = app.getPackageName();
		res = app.getResources();
	}

	/**
	 * Returns null for a null or empty name without calling native; otherwise returns whatever
	 * native GetFileData gives for that name.
	 */
	public static byte[] loadResource(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		return GetFileData(name);
	}

	/**
	 * Created in setApplication; null until then, so any post before that call fails.
	 */
	private static Handler handler = null;

	private NativeCommandListener mNativeCommandListener = null;

	/**
	 * Receives every native command outside the view range; ReceiveMessage logs an error and drops
	 * the command when no listener is set.
	 */
	public void setNativeCommandListener(NativeCommandListener nativeCommandListener) {
		this.mNativeCommandListener = nativeCommandListener;
	}

	/**
	 * One-shot callback run after the next initialize call; initialize posts it to the Handler and
	 * then clears it.
	 */
	private static Runnable initializeListener = null;

	public static void setInitializeListener(Runnable listener) {
		initializeListener = listener;
	}

	/**
	 * Called from native. It sets up the network manager with this instance as both delegates,
	 * picks socket or HTTP transport, subscribes to common notifications, then reports the stored
	 * usernames to native on the GL thread. It requires the constructor and setApplication to have
	 * run, since it reads mGameFramework.mApp and the Handler.
	 */
	@Keep
	public static void initialize(final String gameID, final String registerURL,
			final String fakeRegisterURL, final String keySocketIP,
			final String keySocketPort, final String version, final boolean useSocket) {

		MelrolioLog.i("java: initialize: " + gameID + ", " + registerURL + ", "
				+ fakeRegisterURL + ", " + keySocketIP + ", "
				+ keySocketPort + ", " + version + ", " + useSocket);

		mManager.Initialize(mGameFramework.mApp, gameID, registerURL, fakeRegisterURL, keySocketIP, keySocketPort, version,
                mGameFramework, mGameFramework);
		
		if (useSocket) {
			mManager.UseSocketFeature(0, 2, 0);
		} else {
			mManager.UseHttpFeature();
		}
		
		mManager.RegisterCommonNotification(mGameFramework);

		// The username checks run on the GL thread when the queued event executes, so they read
		// mLastUsername and mFakeLastUsername as they are at that moment, not at the time
		// initialize is called.
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				boolean hasUsername = mManager.mLastUsername != null
						&& mManager.mLastUsername.length() > 0;
				boolean hasFakeUsername = mManager.mFakeLastUsername != null
						&& mManager.mFakeLastUsername.length() > 0;
				registerToNative(mGameFramework, hasUsername, hasFakeUsername);
			}
		});

		if (initializeListener != null) {
			handler.post(initializeListener);
			initializeListener = null;
		}
	}

	/**
	 * Returns the manager's JSON for the action key as a string, or null when the manager returns
	 * no object.
	 */
	@Keep
	public static String CreateJsonWithAction(int actionKey) {
		JSONObject json = mManager.CreateJsonWithAction(actionKey);
		return json == null ? null : json.toString();
	}
	
	@Keep
	public static void closeSocket() {
		mManager.closeSocket();
	}

	@Keep
	public static boolean connectWithSocket() {
		return mManager.connectWithSocket();
	}

	/**
	 * Reads only the first line of /proc/meminfo, expected as "MemTotal: N kB", and converts the
	 * kilobyte count to bytes. For example "MemTotal: 3849000 kB" gives 3849000 * 1024 =
	 * 3941376000. On IOException it returns 0.
	 */
	private static long getTotalMemory() {

		long totalMemory = 0;
		try {
			BufferedReader reader = new BufferedReader(
					new FileReader("/proc/meminfo"), 8192);
			String line = reader.readLine();
			reader.close();

			String[] fields = line.split("\\s+");
			// The 1024L literal makes the multiplication run in long, so the byte count is not
			// truncated to int.
			totalMemory = Integer.parseInt(fields[1]) * 1024L;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalMemory;
	}
	
	@Keep
	public static String getSystemInfo() {
		// total memory : byte
		JSONObject json = new JSONObject();
		try {
			// Divides by 1000 twice, so the value is decimal megabytes rounded down: 3941376000
			// bytes gives 3941.
			long m = getTotalMemory();
			m /= 1000;
			m /= 1000;
			json.put("totalMemory", m);// M

			return json.toString();
		} catch (JSONException e) {
			MelrolioLog.e(e);
		}
		return null;
	}

	/**
	 * Bundles the manager's current username, device id and auth key into a JSON string for
	 * native; returns null only if building the JSON fails.
	 */
	@Keep
	public static String getUserInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("username", mManager.GetUsername());
			json.put("deviceid", mManager.GetDeviceID());
			json.put("authkey", mManager.GetAuthKey());
			return json.toString();
		} catch (JSONException e) {
			MelrolioLog.e(e);
		}
		return null;
	}

	@Keep
	public static void changeUserInfo(String username, String authkey) {
		mManager.SetUsername(username);
		mManager.SetAuthKey(authkey);
	}

	@Keep
	public static String getServerList(boolean isTestServer) {
		return mManager.getServerList(isTestServer);

	}

	/**
	 * Clears earlier register parameters before storing the invite code, so values from an earlier
	 * registerWithServerID call do not carry over. It then logs in fake or real according to the
	 * manager's mIsFake, not the fakeLogin field.
	 */
	@Keep
	public static void registerWithInviteCode(String inviteCode) {
		MelrolioLog.d("registerWithInviteCode(%s)", inviteCode);
		MelrolioNetManager.clearRegisterParam();
		MelrolioNetManager.mRegisterInviteCode = inviteCode;
		if (mManager.mIsFake) {
			mManager.FakeLogin();
		} else {
			mManager.Login();
		}
	}

	@Keep
	public static void registerWithServerID(int serverID, int platform_code) {
		MelrolioLog.d("registerWithServerID(%1$d,%2$d)", serverID, platform_code);
		MelrolioNetManager.clearRegisterParam();
		MelrolioNetManager.mRegisterServerID = serverID;
		// A platform_code of -1 leaves mPlatformCode as clearRegisterParam left it; any other
		// value replaces it.
		if (platform_code!=-1) {
			MelrolioNetManager.mPlatformCode = platform_code;
		}
		if (mManager.mIsFake) {
			mManager.FakeLogin();
		} else {
			mManager.Login();
		}
	}

	/**
	 * Resolves a resource name in this app's package; getIdentifier returns 0 when no such
	 * resource exists.
	 */
	public static int getColorID(String name) {
		return res.getIdentifier(name, "color", packageName);
	}

	public static int getColor(String name) {
		int id = getColorID(name);
		return res.getColor(id);
	}

	public static int getColor(int id) {
		return res.getColor(id);
	}
	
	public static int getDrawableID(String name) {
		return res.getIdentifier(name, "drawable", packageName);
	}

	public static int getStrID(String name) {
		return res.getIdentifier(name, "string", packageName);
	}

	public static String getString(int id) {
		return res.getString(id);
	}

	public static String getString(int id, Object... params) {
		return res.getString(id, params);
	}

	/**
	 * A name with no string resource gives "" instead of a lookup with id 0.
	 */
	public static String getString(String name) {
		int id = getStrID(name);
		if(id == 0) {
			return "";
		}
		return getString(id);
	}
	
	public static String getString(String name, Object... params) {
		int id = getStrID(name);
		if(id == 0) {
			return "";
		}
		return getString(id, params);
	}

	@Keep
	public static void ResetAccount() {
		mManager.ResetAccount();
	}

	/**
	 * Each login entry point sets fakeLogin before calling the manager, so isFakeLogin already
	 * reflects the new mode while the login is running.
	 */
	@Keep
	public static void Login() {
		fakeLogin = false;
		mManager.Login();
	}

	@Keep
	public static void FakeLogin() {
		fakeLogin = true;
		mManager.FakeLogin();
	}

	@Keep
	public static void LoginWithAccount(String userName, String encPassword) {
		fakeLogin = false;
		mManager.LoginWithAccount(userName, encPassword);
	}

	@Keep
	public static void FakeLoginWithAccount(String userName, String encPassword) {
		fakeLogin = true;
		mManager.FakeLoginWithAccount(userName, encPassword);
	}

	/**
	 * Opens the URL in any activity that can view it. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * Intent is started from the Application context and not from an Activity. When no such
	 * activity exists, the error is only logged.
	 */
	@Keep
	public static void VisitWeb(String web) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(web));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mGameFramework.mApp.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			MelrolioLog.e(e);
		}
	}

	/**
	 * Called from native on its own thread; the work is posted to the Handler so the views and the
	 * listener are used on that Handler's thread. For example cmd -101 (HCMD_CREATE) falls in
	 * -999..-100 and goes to onGameView, while cmd 5 goes to the NativeCommandListener.
	 */
	@Keep
	public static void ReceiveMessage(final int cmd, final String param) {
        handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (cmd >= HCOMMAND_VIEW_MIN && cmd <= HCOMMAND_VIEW_MAX) {
						mGameFramework.onGameView(cmd, param);
					} else {
						if (mGameFramework.mNativeCommandListener == null) {
							throw new RuntimeException("mNativeCommandListener == null");
						}
						mGameFramework.mNativeCommandListener.onNativeCommandReceived(cmd, param);
					}
				} catch (Exception e) {
					// Any exception here, including a missing listener or a view-command failure,
					// is logged and swallowed, so one bad command does not stop later posted
					// commands.
					MelrolioLog.e(e);
				}
			}
		});
	}

	@Keep
	public static int NewActionKey() {
		return mManager.NewActionKey();
	}

	/**
	 * Adds the native delegate pointer to the request JSON under "delegate", so OnDataReceived can
	 * read it back from the echoed param and route the reply. A null or empty jsonParam becomes an
	 * empty object. Malformed JSON is logged and no request is sent. The return value is 0 in
	 * every case.
	 */
	@Keep
	public static int PostRequest(final int command, String jsonParam,
			long nativeDelegate, final boolean isExclusiveAction,
			int uiLevel, final int net, final int actionKey) {

        MelrolioLog.i("postRequest:cmd(" + command + "), param(" + jsonParam + "), delegate("
				+ nativeDelegate + "), level(" + uiLevel + "), net mode(" + net
				+ "), actionKey(" + actionKey + ")...");
		try {
			JSONObject json;
			if (jsonParam != null && jsonParam.length() > 0) {
				json = new JSONObject(jsonParam);
			} else {
				json = new JSONObject();
			}

			json.put("delegate", nativeDelegate);
			
			// The instance is passed as the request delegate, so the response arrives through
			// OnDataReceived.
			mManager.PostRequest(command, json, mGameFramework, isExclusiveAction, uiLevel, true, net, actionKey);
			
		} catch (JSONException e) {
			MelrolioLog.e(e);
		}
		return 0;
	}
	
	@Keep
	public static void ClearAll() {
		mManager.ClearAll();
	}

	/**
	 * Forwards login states -1 to -10 to native on the GL thread; any other code is dropped
	 * without a call. param is cast to String, so for these codes it must be a String or null.
	 */
	@Override
	public void OnNotifyForLogin(final int msg, final Object param) {
		
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				switch (msg) {
				case -2:// 登录需要用户名和密码
					MelrolioLog.i("need account");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -1:
					MelrolioLog.i("login with new account");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -3:
					MelrolioLog.i("show progress");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -4:
					MelrolioLog.i("login failed");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -5:
					MelrolioLog.i("login to socket");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -6:
					MelrolioLog.i("login success");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -7:
					MelrolioLog.i("login to socket failed");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -8:
					MelrolioLog.i("login to gamecenter failed");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -9:
					MelrolioLog.i("login to socket: need relogin.");
					notifyForLoginToNative(msg, (String) param);
					break;
				case -10:
					MelrolioLog.i("login to gamecenter: need relogin.");
					notifyForLoginToNative(msg, (String) param);
					break;
				}
			}
		});
	}

	@Override
	public void StartGame() {
		MelrolioLog.i("-------------- Start Game --------------");
		
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				startGameToNative();
			}
		});
	}

	@Override
	public void OnCommonNotification(final int id, final JSONObject result) {
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				String data = result == null ? null : result.toString();
				notificationToNative(id, data);
			}
		});
	}

	/**
	 * Native gets the result as a JSON string, or null, plus the delegate pointer taken from
	 * param. The pointer is 0 when param is null or has no numeric "delegate" entry, since optLong
	 * falls back to 0.
	 */
	@Override
	public void OnDataReceived(final int type, final JSONObject result, final JSONObject param) {
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				String data = result == null ? null : result.toString();
				long delegate = param == null ? 0 : param.optLong("delegate");
				dataReceivedToNative(type, data, delegate);
			}
		});
	}

	/**
	 * All onCommand overloads end in the String version: null JSON or data becomes "", and native
	 * receives the command on the GL thread. The return value is 0 in every case.
	 */
	@Override
	public int onCommand(final int command) {
		return onCommand(command, "");
	}

	@Override
	public int onCommand(final int command, final JSONObject result) {
		return onCommand(command, result == null ? "" : result.toString());
	}

	@Override
	public int onCommand(final int command, final String data) {
		Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				commandToNative(command, data == null ? "" : data);
			}
		});
		return 0;
	}

	///////////////////////////// game view //////////////////////////////
	private static final int HVIEWTYPE_EDITBOX = 1;
	@SuppressWarnings("unused")
	private static final int HVIEWTYPE_LABEL = 2;
	@SuppressWarnings("unused")
	private static final int HVIEWTYPE_BUTTON = 3;
	@SuppressWarnings("unused")
	private static final int HVIEWTYPE_IMAGE = 4;

	/**
	 * The HCMD_ and HVIEWCMD_ values -100 to -108 lie inside HCOMMAND_VIEW_MIN..HCOMMAND_VIEW_MAX,
	 * so ReceiveMessage routes them to onGameView. The same values are also sent back to native
	 * through onCommand to report edit-box events.
	 */
	public static final int HCMD_DONE = -100; // 成功，或者不需要重复处理处理特殊view
	public static final int HCMD_CREATE = -101;
	public static final int HCMD_REMOVE = -102;
	public static final int HCMD_SHOW = -103;
	public static final int HCMD_HIDE = -104;
	public static final int HCMD_UPDATE = -105;
	public static final int HCMD_CHECK = -106;
	public static final int HVIEWCMD_GETTEXT = -107;// 向lua请求当前文字信息
	public static final int HVIEWCMD_SETTEXT = -108;// 向lua发送文字信息

	/**
	 * Bit flags combined in the "feature" field of a view entry; onGameView reads only the
	 * SINGLINE, PASSWORD, NUMERIC and EMAIL bits. For example HVIEWFEATURE_NORMAL is 0x200 | 0x02
	 * = 0x202.
	 */
	private static final int HVIEWFEATURE_SINGLINE = 0x02;
	private static final int HVIEWFEATURE_PASSWORD = 0x04;
	private static final int HVIEWFEATURE_NUMERIC = 0x08;
	private static final int HVIEWFEATURE_EMAIL = 0x10;
	private static final int HVIEWFEATURE_STYPE_BOLD = 0x20;
	private static final int HVIEWFEATURE_STYPE_ITALIC = 0x40;
	private static final int HVIEWFEATURE_STYPE_BOLDITALIC = HVIEWFEATURE_STYPE_BOLD
			| HVIEWFEATURE_STYPE_ITALIC;
	private static final int HVIEWFEATURE_TYPEFACE_MONO = 0x80;
	private static final int HVIEWFEATURE_TYPEFACE_SANS = 0x100;
	private static final int HVIEWFEATURE_TYPEFACE_SERIF = 0x200;
	private static final int HVIEWFEATURE_TYPEFACE_SANSSERIF = HVIEWFEATURE_TYPEFACE_SANS
			| HVIEWFEATURE_TYPEFACE_SERIF;

	private static final int HVIEWFEATURE_NORMAL = HVIEWFEATURE_TYPEFACE_SERIF
			| HVIEWFEATURE_SINGLINE;
	///////////////////////////////////////////////////////////////////////////

	public static boolean hasSignature(Context ctx) {
		// The result is computed once and cached in the static Boolean. It is true when the
		// installed package is not marked debuggable, and false when it is debuggable or its
		// package info cannot be found.
		if (hasSignature == null) {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(ctx.getPackageName(), 0);
				hasSignature = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
			} catch (PackageManager.NameNotFoundException nnfe) {
				nnfe.printStackTrace();
				hasSignature = false;
			}

		}
		return hasSignature;
	}

	private static Boolean hasSignature = null;

	/**
	 * True while overlay views need periodic relayout. HCMD_CREATE and HCMD_SHOW set it,
	 * HCMD_REMOVE and HCMD_HIDE clear it, and onGameView starts mRefreshRunnable whenever it is
	 * still set after a command.
	 */
	private boolean mNeedRefresh = false;
	Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds between relayouts; each HCMD_CREATE overwrites it with the command's
	 * "fresh" value, or 100 when that is absent.
	 */
	private static int HREFRESH_INTERVAL = 200;
	private FrameLayout mMainLayout = null;
	/**
	 * Re-requests layout of the overlay every HREFRESH_INTERVAL ms while mNeedRefresh stays true.
	 * Clearing the flag, via HCMD_REMOVE or HCMD_HIDE, ends the chain after its next run.
	 */
	Runnable mRefreshRunnable = new Runnable() {
		public void run() {
			mMainLayout.requestLayout();
			if (mNeedRefresh) {
				mHandler.postDelayed(mRefreshRunnable, HREFRESH_INTERVAL);
			}
		}
	};

	/**
	 * Must be called before any view command: onGameView creates EditTexts with the activity and
	 * adds, finds and lays them out in mainLayout.
	 */
	public void setMainActivityAndLayout(Activity activity, FrameLayout mainLayout) {
		this.mMainActivity = activity;
		this.mMainLayout = mainLayout;
	}

	/**
	 * formatType does not change the output, which always uses the pattern yyyy-MM-dd HH:mm:ss in
	 * the default time zone. The seconds are widened to long before scaling, e.g. 60 becomes 60000
	 * ms.
	 */
	@Keep
	public static String formatDate(int formatType, int second_1970) {
		long date = second_1970 * 1000L;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(date);
	}
	
	/**
	 * Fits the first line of content into maxWidth pixels at fontSize, optionally in the named
	 * typeface. If that line is empty, has at most minTextLength characters (raised to at least 1)
	 * or already fits, it is returned unchanged. Otherwise the longest prefix that fits with "..."
	 * appended is returned.
	 */
	@Keep
	public static String adjustText(String content, String typeface, int fontSize, int maxWidth, int minTextLength) {
		content = getFirstLine(content);
		if (TextUtils.isEmpty(content)) {
			return content;
		}
		int len = content.length();
		minTextLength = minTextLength < 1 ? 1 : minTextLength;
		if (len <= minTextLength) {
			return content;
		}
		
		TextPaint paint = new TextPaint();
		paint.setTextSize(fontSize);
		if (!TextUtils.isEmpty(typeface)) {
			paint.setTypeface(MelrolioFont.get(mGameFramework.mApp, typeface));
		}
		
		float width = paint.measureText(content);
		if (width <= maxWidth) {
			return content;
		}

		// Binary search keeps this rule: a prefix of length right plus "..." does not fit, while
		// length left fits or is the minimum. For example, with len 10 and minTextLength 3, mid 6
		// is tried; if it fits, left becomes 6 and mid 8 is tried, and so on until right - left is
		// 1.
		int left = minTextLength;
		int right = len;
		String ellipsis = "...";
		while (true) {
			int mid = (left + right) / 2;
			if (mid == left) {
				break;
			}

			width = paint.measureText(content.substring(0, mid) + ellipsis);
			if (width <= maxWidth) {
				left = mid;
			} else {
				right = mid;
			}
		}

		// When even minTextLength characters plus "..." are too wide, the result still keeps
		// minTextLength characters and may exceed maxWidth.
		return content.substring(0, left) + ellipsis;
	}

	/**
	 * Cuts at the earlier of the first "\r\n" or "\n"; a lone '\r' does not end the line. For
	 * example "ab\r\ncd" gives index_rn 2 and index_n 3, so "ab" is returned, and text without
	 * breaks is returned whole.
	 */
	private static String getFirstLine(final String content) {
		String lineBrk = "\r\n";
		if (TextUtils.isEmpty(content)) {
			return content;
		}

		int len = content.length();
		int index_rn = content.indexOf(lineBrk);
		int index_n = content.indexOf('\n');
		if (index_rn < 0) {
			index_rn = len;
		}
		if (index_n < 0) {
			index_n = len;
		}
		int index_min = Math.min(index_rn, index_n);
		return content.substring(0, index_min);
	}
	
    /**
     * Runs on the Handler thread. dataString must be a JSON object whose "all" array lists the
     * views the command applies to. A JSON error stops the command where it fails: entries already
     * handled keep their changes, and the refresh is not rescheduled.
     */
    private void onGameView(int command, String dataString) {

        try {
            MelrolioLog.i("game view: " + command + ", " + dataString);

            JSONObject dataJson = new JSONObject(dataString);
            JSONArray arr = dataJson.getJSONArray(HVIEWKEY_ALL);
            int count = arr.length();
            switch (command) {
                case HCMD_CREATE:
                    mNeedRefresh = true;
                    // Sets the interval for all later refresh runs, not only for the views in this
                    // command.
                    HREFRESH_INTERVAL = dataJson.optInt("fresh", 100);
                    //数组
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String id = json.getString(HVIEWKEY_ID);
                        int type = json.getInt(HVIEWKEY_TYPE);
                        int x = json.getInt(HVIEWKEY_X);
                        int y = json.getInt(HVIEWKEY_Y);
                        int w = json.getInt(HVIEWKEY_W);
                        int h = json.getInt(HVIEWKEY_H);

                        MelrolioLog.i("create, type:" + type + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
                        // Only HVIEWTYPE_EDITBOX entries create anything; other types are skipped.
                        switch (type) {
                            case HVIEWTYPE_EDITBOX: {
                                MelrolioLog.i("edit box");
                                final EditText edit = new EditText(mMainActivity);
                                edit.setTag(id);
                                int feature = json.optInt(HVIEWKEY_FEATURE, 0);

                                if ((feature & HVIEWFEATURE_SINGLINE) != 0) {
                                    MelrolioLog.i("single line");
                                    edit.setSingleLine();
                                    // Single-line text size is three quarters of the box height in
                                    // pixels, with integer division first, e.g. h 50 gives 150 / 4
                                    // = 37.
                                    float textSize = h * 3 / 4;
                                    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                                    int inputType = 0;
                                    inputType |= InputType.TYPE_CLASS_TEXT;
                                    if ((feature & HVIEWFEATURE_EMAIL) != 0) {
                                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                                    }
                                    // NUMERIC replaces the whole input type, dropping the text
                                    // class and any EMAIL variation set just above.
                                    if ((feature & HVIEWFEATURE_NUMERIC) != 0) {
                                        inputType = InputType.TYPE_CLASS_NUMBER;
                                    }
                                    // PASSWORD is applied only in the single-line branch;
                                    // multi-line boxes never mask their text.
                                    if ((feature & HVIEWFEATURE_PASSWORD) != 0) {
                                        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                    }
                                    edit.setInputType(inputType);
                                } else {
                                    MelrolioLog.i("multi line");
                                    edit.setGravity(Gravity.TOP);
                                    float textSize = (float) json.optDouble(HVIEWKEY_FONTSIZE, 20);
                                    // Font sizes outside 5..60 pixels fall back to 20.
                                    if (textSize < 5 || textSize > 60)
                                        textSize = 20;
                                    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                }
                                edit.setText(json.optString(HVIEWKEY_TEXT, ""));
                                edit.setSelection(edit.length());
                                edit.setHint(json.optString(HVIEWKEY_HINT, ""));

                                edit.setTextColor(json.optInt(HVIEWKEY_FONTCOLOR, Color.WHITE));
                                edit.setHintTextColor(json.optInt(HVIEWKEY_HINTCOLOR, 0xff7f7f7f));

                                int maxLen = json.optInt(HVIEWKEY_MAXLEN, 0);
                                if (maxLen > 0) {
                                    edit.setFilters(new InputFilter[]{
                                            new InputFilter.LengthFilter(maxLen)
                                    });
                                }

                                // The translucent background appears only when logging is on
                                // (mLevel > 0), which shows the box bounds; otherwise the box is
                                // transparent over the game.
                                if (MelrolioLog.mLevel > 0) {
                                    edit.setBackgroundColor(0x7f000000);
                                } else {
                                    edit.setBackgroundColor(Color.TRANSPARENT);
                                }
                                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(w, h);
                                layoutParam.leftMargin = x;
                                layoutParam.topMargin = y;
                                edit.setLayoutParams(layoutParam);
                                edit.setPadding(0, 0, 0, 0);
                                mMainLayout.addView(edit);
                                // New boxes start invisible and appear only after HCMD_SHOW or
                                // HCMD_UPDATE with "visible" true.
                                edit.setVisibility(View.INVISIBLE);

                                // On an editor action the box reports its id, type and text to
                                // native as HCMD_CHECK. Returning false leaves the default action
                                // handling in place.
                                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId,
                                                                  KeyEvent event) {

                                        MelrolioLog.i("edit text:" + v.getTag().toString() + ", actionId:" + actionId);
                                        try {
                                            JSONObject json = new JSONObject();
                                            JSONArray arr = new JSONArray();
                                            json.put(HVIEWKEY_ALL, arr);

                                            JSONObject subJson = new JSONObject();
                                            arr.put(subJson);

                                            subJson.put(HVIEWKEY_ID, v.getTag());
                                            subJson.put(HVIEWKEY_TYPE, HVIEWTYPE_EDITBOX);
                                            subJson.put(HVIEWKEY_TEXT, v.getText().toString());
                                            mGameFramework.onCommand(GameFramework.HCMD_CHECK, json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        return false;
                                    }
                                });
                                // Every text change, typed or set in code, sends the full current
                                // text to native as HVIEWCMD_SETTEXT, keeping the native copy in
                                // step.
                                edit.addTextChangedListener(new TextWatcher() {

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        MelrolioLog.i("edit text:" + edit.getTag());
                                        try {
                                            JSONObject json = new JSONObject();
                                            JSONArray arr = new JSONArray();
                                            json.put(HVIEWKEY_ALL, arr);

                                            JSONObject subJson = new JSONObject();
                                            arr.put(subJson);

                                            subJson.put(HVIEWKEY_ID, edit.getTag());
                                            subJson.put(HVIEWKEY_TYPE, HVIEWTYPE_EDITBOX);
                                            subJson.put(HVIEWKEY_TEXT, s.toString());
                                            mGameFramework.onCommand(GameFramework.HVIEWCMD_SETTEXT, json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        }
                    }
                    break;
                case HCMD_REMOVE:
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String id = json.getString(HVIEWKEY_ID);
                        View v = mMainLayout.findViewWithTag(id);
                        if (v != null) {
                            mMainLayout.removeView(v);
                        }
                    }
                    // Clearing the flag lets an already-scheduled mRefreshRunnable run once more
                    // and then stop.
                    mNeedRefresh = false;
                    break;
                // HCMD_SHOW and HCMD_HIDE both apply each entry's "visible" value; they differ
                // only in whether periodic refresh is started or stopped.
                case HCMD_SHOW:
                    mNeedRefresh = true;
                    //数组
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String id = json.getString(HVIEWKEY_ID);
                        boolean visible = json.getBoolean(HVIEWKEY_VISIBLE);
                        View v = mMainLayout.findViewWithTag(id);
                        if (v != null) {
                            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    break;
                case HCMD_HIDE:
                    //数组
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String id = json.getString(HVIEWKEY_ID);
                        boolean visible = json.getBoolean(HVIEWKEY_VISIBLE);
                        View v = mMainLayout.findViewWithTag(id);
                        if (v != null) {
                            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    mNeedRefresh = false;
                    break;
                // Re-applies size, feature, text, colours, length limit, position and visibility
                // to an existing edit box. A missing id skips that entry, and mNeedRefresh is left
                // unchanged.
                case HCMD_UPDATE:
                    //数组
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String id = json.getString(HVIEWKEY_ID);
                        int type = json.getInt(HVIEWKEY_TYPE);
                        boolean visible = json.getBoolean(HVIEWKEY_VISIBLE);

                        int x = json.getInt(HVIEWKEY_X);
                        int y = json.getInt(HVIEWKEY_Y);
                        int w = json.getInt(HVIEWKEY_W);
                        int h = json.getInt(HVIEWKEY_H);

                        MelrolioLog.i("update, type:" + type + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
                        switch (type) {
                            case HVIEWTYPE_EDITBOX: {
                                MelrolioLog.i("edit box");
                                EditText edit = (EditText) mMainLayout.findViewWithTag(id);
                                if (edit == null) {
                                    // This break leaves only the inner type switch, so the loop
                                    // continues with the next entry.
                                    break;
                                }
                                int feature = json.optInt(HVIEWKEY_FEATURE, 0);

                                if ((feature & HVIEWFEATURE_SINGLINE) != 0) {
                                    MelrolioLog.i("single line");
                                    edit.setSingleLine();
                                    float textSize = h * 3 / 4;
                                    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                                    int inputType = 0;
                                    inputType |= InputType.TYPE_CLASS_TEXT;
                                    if ((feature & HVIEWFEATURE_EMAIL) != 0) {
                                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                                    }
                                    if ((feature & HVIEWFEATURE_NUMERIC) != 0) {
                                        inputType = InputType.TYPE_CLASS_NUMBER;
                                    }
                                    if ((feature & HVIEWFEATURE_PASSWORD) != 0) {
                                        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                    }
                                    edit.setInputType(inputType);
                                } else {
                                    MelrolioLog.i("multi line");
                                    edit.setGravity(Gravity.TOP);
                                    float textSize = (float) json.optDouble(HVIEWKEY_FONTSIZE, 20);
                                    if (textSize < 5 || textSize > 60)
                                        textSize = 20;
                                    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                }
                                edit.setText(json.optString(HVIEWKEY_TEXT, ""));
                                edit.setSelection(edit.length());
                                edit.setHint(json.optString(HVIEWKEY_HINT, ""));

                                edit.setTextColor(json.optInt(HVIEWKEY_FONTCOLOR, Color.WHITE));
                                edit.setHintTextColor(json.optInt(HVIEWKEY_HINTCOLOR, 0xff7f7f7f));

                                int maxLen = json.optInt(HVIEWKEY_MAXLEN, 0);
                                if (maxLen > 0) {
                                    edit.setFilters(new InputFilter[]{
                                            new InputFilter.LengthFilter(maxLen)
                                    });
                                }

                                if (MelrolioLog.mLevel > 0) {
                                    edit.setBackgroundColor(0x7f000000);
                                } else {
                                    edit.setBackgroundColor(Color.TRANSPARENT);
                                }
                                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(w, h);
                                layoutParam.leftMargin = x;
                                layoutParam.topMargin = y;

                                edit.setLayoutParams(layoutParam);
                                edit.setPadding(0, 0, 0, 0);
                                edit.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                            }
                            break;
                        }
                    }
                    break;
                case HCMD_CHECK:
                    break;
                // Copies each edit box's current text into its entry of the received JSON and
                // returns the whole object to native as HVIEWCMD_SETTEXT. Entries whose view is
                // not found are returned without a text field.
                case HVIEWCMD_GETTEXT: {
                    // android 因为直接保存了文本，所以手动同步回lua
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        int type = json.getInt(HVIEWKEY_TYPE);
                        String id = json.getString(HVIEWKEY_ID);
                        View v = mMainLayout.findViewWithTag(id);
                        if (v != null) {
                            if (type == HVIEWTYPE_EDITBOX) {
                                String text = ((EditText) v).getText().toString();
                                json.put(HVIEWKEY_TEXT, text);
                            }
                        }
                    }
                    mGameFramework.onCommand(HVIEWCMD_SETTEXT, dataJson);
                }
                break;
                // Setting the text here fires the box's TextWatcher, which reports the same text
                // back to native through HVIEWCMD_SETTEXT.
                case HVIEWCMD_SETTEXT: {
                    //数组
                    // android 因为直接修改了文本，所以不需要同步回来
                    for (int i = 0; i < count; i++) {
                        JSONObject json = arr.getJSONObject(i);
                        int type = json.getInt(HVIEWKEY_TYPE);
                        String id = json.getString(HVIEWKEY_ID);
                        View v = mMainLayout.findViewWithTag(id);
                        if (v != null) {
                            if (type == HVIEWTYPE_EDITBOX) {
                                ((EditText) v).setText(json.optString(HVIEWKEY_TEXT, ""));
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }

            MelrolioLog.i("view count: " + mMainLayout.getChildCount());
            // Each command that leaves the flag set posts one more mRefreshRunnable after
            // HREFRESH_INTERVAL ms.
            if (mNeedRefresh) {
                mHandler.postDelayed(mRefreshRunnable, HREFRESH_INTERVAL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * JSON keys shared by the view commands from native and the edit-box reports sent back through
	 * onCommand; both sides must use the same names.
	 */
	private static final String HVIEWKEY_ALL = "all";
	private static final String HVIEWKEY_ID = "id";
	private static final String HVIEWKEY_TYPE = "type";
	private static final String HVIEWKEY_VISIBLE = "visible";
	private static final String HVIEWKEY_X = "x";
	private static final String HVIEWKEY_Y = "y";
	private static final String HVIEWKEY_W = "w";
	private static final String HVIEWKEY_H = "h";
	private static final String HVIEWKEY_FEATURE = "feature";
	private static final String HVIEWKEY_TEXT = "text";
	private static final String HVIEWKEY_HINT = "hint";
	@SuppressWarnings("unused")
	private static final String HVIEWKEY_FONTNAME = "fn";
	private static final String HVIEWKEY_FONTSIZE = "fs";
	private static final String HVIEWKEY_FONTCOLOR = "fc";
	private static final String HVIEWKEY_HINTCOLOR = "hc";
	private static final String HVIEWKEY_MAXLEN = "len";
}
