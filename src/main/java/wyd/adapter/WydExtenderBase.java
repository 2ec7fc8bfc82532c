/*
 * Base class for Java objects paired with a native object whose address they keep. The activity,
 * the GL view and two handlers are static state shared by every subclass, and they are used to
 * route runnables to the GL thread or the main thread. setActivity and setGLSurfaceView fill that
 * state, and subclasses supply getVersion.
 */
package wyd.adapter;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

public abstract class WydExtenderBase {
	protected static final String TAG = "WydExtenderBase";
	protected static Activity m_activity = null;
	protected static GLSurfaceView m_glSurfaceView = null;
	protected static Handler m_mainThreadHandler = null;
	protected static Handler m_glThreadHandler = null;
	
	/**
	 * Native object address supplied by the constructor.
	 */
	protected long m_cppObjectAddr = 0;
	
	//调用GL线程的某个函数
	public native void callbackByMethodName(long objAddr, String method, String param);
	
	static {
		System.loadLibrary("WydPlAdapter"); 
	}
	

	public WydExtenderBase(long objAddr) {
		m_cppObjectAddr = objAddr;
	}
	
	public static void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		m_glSurfaceView = glSurfaceView;
		// View.getHandler returns null while the view is not attached to a window, so this handler
		// may be null.
		m_glThreadHandler = m_glSurfaceView.getHandler();
	}

	public static void setActivity(Activity activity) {
		m_activity = activity;
		// new Handler() binds to the calling thread's Looper, so main-thread posting relies on
		// setActivity being called from the main thread.
		m_mainThreadHandler = new Handler();
	}

	public static Activity getActivity() {
		return m_activity;
	}
	
	public static void runOnGLThread(Runnable runnable) {
		// Prefers queueEvent on the GL view, then the view's handler. With neither set, the
		// runnable runs at once on the calling thread.
		if (m_glSurfaceView != null) {
			m_glSurfaceView.queueEvent(runnable);
		} else if (m_glThreadHandler != null) {
			m_glThreadHandler.post(runnable);
		} else {
			Log.i(TAG, "call runnable invoked on main thread");
			runnable.run();
		}
	}
	
	public static void runOnMainThread(Runnable runnable) {
		// If neither the handler nor the activity is set, the runnable is never run.
		if (m_mainThreadHandler != null) {
			m_mainThreadHandler.post(runnable);
		} else if (m_activity != null) {
			m_activity.runOnUiThread(runnable);
		}
	}
	
	@Override
	protected void finalize() {
		Log.i(TAG, "call finalize()");
	}
	
	public abstract String getVersion();
}
