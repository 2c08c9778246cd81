/*
 * Base class for the app's screens. On create it gets a share service and registers itself with
 * CarSharingApplication. On destroy it closes the progress dialog, shuts down text-to-speech and
 * unregisters. It also gives subclasses a reused progress dialog and a text-to-speech engine that
 * starts on first use.
 */
package com.teltedor.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;

import com.teltedor.CarSharingApplication;
import com.teltedor.util.Util;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.Locale;

/**
 * Activity基类
 */
public class BaseActivity extends FragmentActivity {

	protected Util util = Util.getInstance();

	/** 友盟分享 **/
	protected UMSocialService umShareService;

	private ProgressDialog mProgressDialog;

	/** 语音播报 **/
	private TextToSpeech mTts;
	private boolean isTtsReady = false;
	private String mTtsPendingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		umShareService = UMServiceFactory.getUMSocialService("com.teltedor.share");
		if (CarSharingApplication.Instance() != null) {
			CarSharingApplication.Instance().addActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		dissmissProgress();
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
		if (CarSharingApplication.Instance() != null) {
			CarSharingApplication.Instance().removeActivity(this);
		}
		super.onDestroy();
	}

	/**
	 * 显示加载框
	 */
	public void showProgress(String msg) {
		// No dialog is shown once the activity is finishing, because showing a window for a
		// closing activity can fail.
		if (isFinishing()) {
			return;
		}
		// The dialog is created once and reused, and later calls only change its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(msg);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * 关闭加载框
	 */
	public void dissmissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// dismiss is guarded because it can throw when the dialog's window is already gone,
			// for example during onDestroy.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 语音播报，没有语音引擎时不播报
	 */
	protected void speakTTS(String text) {
		if (text == null) {
			return;
		}
		// The first call creates the engine and keeps the text, and onInit speaks it once Chinese
		// is set. Calls made before init finishes replace the pending text, so only the latest one
		// is spoken.
		if (mTts == null) {
			mTtsPendingText = text;
			mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// A null mTts here means onDestroy already shut the engine down before init
					// completed.
					if (status != TextToSpeech.SUCCESS || mTts == null) {
						return;
					}
					int result = mTts.setLanguage(Locale.CHINA);
					isTtsReady = result != TextToSpeech.LANG_MISSING_DATA
							&& result != TextToSpeech.LANG_NOT_SUPPORTED;
					if (isTtsReady && mTtsPendingText != null) {
						mTts.speak(mTtsPendingText, TextToSpeech.QUEUE_FLUSH, null, null);
					}
					// The pending text is cleared even when language setup failed, so stored text
					// is never spoken later by an engine that failed.
					mTtsPendingText = null;
				}
			});
		} else if (isTtsReady) {
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
		} else {
			mTtsPendingText = text;
		}
	}
}
