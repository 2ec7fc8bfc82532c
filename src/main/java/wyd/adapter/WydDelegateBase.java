/*
 * Declares the callbacks a lifecycle delegate must implement: one per activity event, plus
 * onFinish, and onActivityResult, which passes on the request code, result code and returned
 * intent.
 */
package wyd.adapter;

import android.content.Intent;

/**
 * A plug-in adapter's listener for the activity's lifecycle. Registered with
 * WydDelegateManager.addDelegate, it hears every event the activity forwards until
 * removeDelegate.
 */
public abstract class WydDelegateBase {

	public abstract void onCreate();

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onRestart();

	public abstract void onDestroy();

	public abstract void onFinish();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
