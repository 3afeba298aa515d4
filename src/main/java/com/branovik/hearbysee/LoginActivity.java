/*
 * Signs a user in through Weibo, QQ or WeChat with ShareSDK and then registers the account with
 * the app server. onClick picks the platform and calls authorize, which clears any cached
 * authorization, requests the user profile, shows a blocking progress dialog and starts a timeout
 * timer. The platform callbacks pass their outcome through UIHandler to handleMessage. On success,
 * handleMessage encrypts and signs the profile and sends it as command 1. onResult then stores a
 * level-1 EngineRecord and opens MainActivity, and onCreate checks for that record to skip this
 * screen on later launches.
 */
package com.branovik.hearbysee;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.branovik.hearbysee.c.EngineRecord;
import com.branovik.hearbysee.http.HttpManager;
import com.branovik.hearbysee.http.RsaCrypto;
import com.branovik.hearbysee.http.ThemeDataType;
import com.mob.tools.utils.UIHandler;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements Handler.Callback,
		View.OnClickListener, PlatformActionListener, HttpManager.ResultListener {
	// 微信登录
	private ImageView wechatButton;
	// QQ登录
	private ImageView qqButton;
	private ImageView weiboButton;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate; onClick sets userLoginType, handleMessage fills the profile fields, and
	 * onResult copies all of them into the stored record, so it must survive the whole round trip.
	 */
	private ThemeDataType.User user;
	/**
	 * Set back to 0 by cancelTimeout whenever the timer is stopped or restarted.
	 */
	int elapsedSeconds = 0;
	private Timer timeoutTimer;

	Runnable timeoutRunnable = new LoginTimeoutTask(this);
	Handler handler;

	/**
	 * Returns a square bitmap whose side is the shorter edge, with the source drawn only inside a
	 * circle. The circle is painted first, and SRC_IN then keeps source pixels only where that
	 * circle is opaque. Because the source rectangle is null, the whole image is scaled into the
	 * square rather than cropped: a 200x120 input becomes 120x120, squeezed sideways, with corner
	 * radius 60.
	 */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = width < height ? width : height;
		Bitmap circleBitmap = Bitmap.createBitmap(size, size,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circleBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rectF = new RectF(0, 0, size, size);
		canvas.drawRoundRect(rectF, size / 2, size / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rectF, paint);
		return circleBitmap;
	}

	@Override
	@SuppressLint("ResourceType")
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login);

		handler = new Handler(getMainLooper());

		// Only onResult writes a level-1 EngineRecord, and only after a successful server login.
		// If one exists, MainActivity starts and the rest of this setup, including the click
		// listeners, is skipped.
		Realm realm = RealmManager.getRealm();
		RealmQuery<EngineRecord> query = realm.where(EngineRecord.class);
		query.equalTo("level", 1);
		if (query.findAll().size() != 0) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			actionBar
					.setCustomView(LayoutInflater.from(this).inflate(
							R.layout.layout_login_title, null),
							mLayoutParams);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		user = new ThemeDataType.User();

		wechatButton = (ImageView) this.findViewById(R.id.iv_wechat_login);
		qqButton = (ImageView) this.findViewById(R.id.iv_qq_login);
		weiboButton = (ImageView) this.findViewById(R.id.iv_weibo_login);

		// Only the Weibo icon is decoded and cut to a circle; the other two buttons keep their
		// layout images.
		Bitmap bitmap = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.weibo_login));

		weiboButton.setImageBitmap(LoginActivity.toCircleBitmap(bitmap));

		wechatButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
	}

	void logDebug(String msg) {
		Log.i("DBug", "[LoginActivity] " + msg);
	}

	/**
	 * Request codes 1 to 3 show the progress dialog; any other value starts authorization without
	 * it.
	 */
	private void authorize(Platform plat, int requestCode) {
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			showProgress(getResources().getString(R.string.hint_loggining));
			break;
		}
		
		// Removing the stored account makes showUser run a fresh authorization instead of reusing
		// old tokens. The result arrives in onComplete, onError or onCancel.
		if (plat.isAuthValid()) {
			plat.removeAccount(true);
		}
		plat.showUser(null);

		// Started after the request, so the timer spans both authorization and the server round
		// trip; the failure, cancel and server-result paths call cancelTimeout.
		startTimeout();
	}

	/**
	 * Cancelling first means a repeated login attempt never leaves two timers running; the task
	 * first runs after one second and then every second.
	 */
	private void startTimeout() {
		cancelTimeout();
		timeoutTimer = new Timer("outTime");
		timeoutTimer.schedule(new LoginTimerTask(this), 1000, 1000);
	}

	final void cancelTimeout() {
		elapsedSeconds = 0;

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	@SuppressLint("NewApi") 
	public void onClick(View clickedView) {
		// Holds the platform chosen by the clicked button, whichever it is.
		Platform SinaWeibo = null;

		int authorizeType = 0;

		// userLoginType records the platform for the server and for the stored record: 1 is Weibo,
		// 2 is QQ and 3 is WeChat. Weibo alone skips the installed-client check.
		switch (clickedView.getId()) {
		case R.id.iv_weibo_login:
			user.userLoginType = 1;
			authorizeType = 3;
			SinaWeibo = ShareSDK.getPlatform(cn.sharesdk.sina.weibo.SinaWeibo.NAME);
			if (SinaWeibo.isAuthValid()) {
				SinaWeibo.removeAccount(true);
			}
			break;
		// WeChat does its own setup, calls authorize with code 1 and returns, rather than reaching
		// the shared tail below.
		case R.id.iv_wechat_login:
			user.userLoginType = 3;
			SinaWeibo = ShareSDK.getPlatform(cn.sharesdk.wechat.friends.Wechat.NAME);
			if (!SinaWeibo.isClientValid()) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.hint_unfind_client),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (SinaWeibo.isAuthValid()) {
					SinaWeibo.removeAccount(true);
				}
				SinaWeibo.setPlatformActionListener(this);
				// true不使用SSO授权，false使用SSO授权
				SinaWeibo.SSOSetting(false);
				this.authorize(SinaWeibo, 1);
				return;
			}
		case R.id.iv_qq_login:
			user.userLoginType = 2;
			authorizeType = 2;
			SinaWeibo = ShareSDK.getPlatform(cn.sharesdk.tencent.qq.QQ.NAME);
			if (!SinaWeibo.isClientValid()) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.hint_unfind_client),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (SinaWeibo.isAuthValid()) {
					SinaWeibo.removeAccount(true);
				}
			}
			break;
		// Clicks on any other view are ignored.
		default:
			return;
		}

		// Shared tail for QQ (code 2) and Weibo (code 3).
		SinaWeibo.setPlatformActionListener(this);
		// true不使用SSO授权，false使用SSO授权
		SinaWeibo.SSOSetting(false);
		this.authorize(SinaWeibo, authorizeType);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Each callback tags the message with arg1 (1 complete, 2 error, 3 cancel) and hands it to
		// handleMessage through UIHandler. The profile is read there, not here.
		Log.i("DBug", "onComplete: platform=" + platform.getDb().exportData());

		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;

		UIHandler.sendMessage(msg, this);
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Not cancelable, so the user cannot dismiss it while a login is pending; only dismissProgress
	 * removes it.
	 */
	public void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Log.i("DBug", "onError: t=" + t);

		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;

		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Log.i("DBug", "onCancel: ");

		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;

		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 holds the outcome tag set by onComplete, onError or onCancel.
		switch (msg.arg1) {
		case 1: {
			Platform platform = (Platform) msg.obj;
			String userId = platform.getDb().getUserId();
			String nickName = platform.getDb().getUserName();
			String imgUrl = platform.getDb().getUserIcon();
			String userGender = platform.getDb().getUserGender();

			user.userId = userId;
			user.userNickname = nickName;
			user.userImage = imgUrl;
			user.userSex = userGender;

					// Registering as result listener sends the server reply to this request to
					// onResult.
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.setResultListener(this);

					String sendData = com.alibaba.fastjson.JSON.toJSONString(user);

					logDebug("sendData=" + sendData);

					// The profile is wrapped as {"user": profile} and encrypted with the server's
					// public key. It is then sent as {"data": ciphertext, "sign": signMd5 of that
					// ciphertext with the app's private key}.
					JSONObject loginData = new JSONObject();
					try {
						loginData.put("user", new JSONObject(sendData));
						sendData = RsaCrypto.encryptWithPublicKey(loginData
								.toString().getBytes(), AppPreferences.getServerPublicKey(this));
					} catch (Exception e) {
						e.printStackTrace();
						// A null sendData marks a failure in either encryption or signing, so the
						// check below handles both in one place.
						sendData = null;
					}

					if (sendData != null) {
						JSONObject signData = new JSONObject();
						try {
							signData.put("data", sendData);
							signData.put("sign",
									RsaCrypto.signMd5(sendData, AppPreferences.getRsaPrivateKey(this)));

							HttpManager.getInstance().requestByCommand((byte) 1,
									signData.toString(), null);
						} catch (Exception e) {
							e.printStackTrace();
							sendData = null;
						}
					}
					// Nothing was sent: the sign-in fails at once, as a failed authorization does.
					if (sendData == null) {
						dismissProgress();
						cancelTimeout();
						Toast.makeText(this, getResources().getString(R.string.hint_authorize_login_fail),
								Toast.LENGTH_SHORT).show();
					}
		}
			break;
		case 2:
			dismissProgress();
			cancelTimeout();
			Toast.makeText(
					this,
					getResources().getString(R.string.hint_authorize_login_fail),
					Toast.LENGTH_SHORT).show();
			break;
		case 3:
			dismissProgress();
			cancelTimeout();
			Toast.makeText(
					this,
					getResources().getString(
							R.string.hint_authorize_login_cancel),
					Toast.LENGTH_SHORT).show();
			break;
		}

		return false;
	}

	/**
	 * Progress and timeout are cleared for every reply. A reply with a null error message returns
	 * without any feedback.
	 */
	@Override
	public void onResult(byte command, ThemeDataType.ErrorMsg errorMsg, String sendData,
			Bitmap imgBmp) {
		dismissProgress();
		cancelTimeout();

		if (errorMsg == null) {
			return;
		}

		if (command == 1) {
			// Code "1" is the success reply to command 1.
			if ("1".equals(errorMsg.code)) {
				Toast.makeText(
						this,
						getResources().getString(R.string.hint_login_success),
						Toast.LENGTH_LONG).show();

				Realm realm = RealmManager.getRealm();
				realm.beginTransaction();

				// The profile goes into EngineRecord's general fields: name holds the user id,
				// sortOrder the login type, code the nickname, token the image URL and description
				// the gender. Level 1 is what onCreate looks for.
				EngineRecord engineRecord = new EngineRecord();
				engineRecord.updateName(user.userId);
				engineRecord.updateSortOrder(user.userLoginType);
				engineRecord.updateCode(user.userNickname);
				engineRecord.updateToken(user.userImage);
				engineRecord.updateDescription(user.userSex);
				engineRecord.updateLevel(1);

				realm.insert(engineRecord);
				realm.commitTransaction();
				
				AppPreferences.setUserId(this, user.userId);
				// 跳转到主界面

				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			} else {
				// Any other code shows the server message, then the error-code label and the code.
				Toast.makeText(
						this,
						errorMsg.msg + ","
								+ getResources().getString(R.string.hint_error_code)
								+ errorMsg.code, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the dialog is dismissed on pause; the timeout timer keeps running.
		dismissProgress();
	}
}
