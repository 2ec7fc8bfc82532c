/*
 * Routes Runnables to the OpenGL render thread or to the main thread, using static references that
 * setGLSurfaceView and setActivity fill in. Until those setters run, GL work runs synchronously on
 * the caller and main-thread work is dropped.
 */
package wyd.android.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

public class WZRunnableUtils {
	
	protected static final String TAG = "WZRunnableUtils";
	protected static Activity m_activity = null;
	protected static GLSurfaceView m_glSurfaceView = null;
	protected static Handler m_mainThreadHandler = null;
	protected static Handler m_glThreadHandler = null;
	
	public static void setGLSurfaceView(GLSurfaceView glSurfaceView){
		m_glSurfaceView = glSurfaceView;	
		// View.getHandler is null while the view is not attached, so this fallback can stay null.
		m_glThreadHandler = m_glSurfaceView.getHandler();        
	}
	public static void setActivity(Activity activity){
		m_activity = activity;
		// new Handler() binds to the calling thread's Looper, so call this from the main thread.
		m_mainThreadHandler = new Handler();
    }
	
	public static void runOnGLThread(Runnable runnable){
		if (null != m_glSurfaceView){
			m_glSurfaceView.queueEvent(runnable);        			
		}
		else if (null != m_glThreadHandler){
			m_glThreadHandler.post(runnable);
		}
		else{
			Log.i(TAG,"call runnable invoked on main thread");
			runnable.run();
		}        
	}
	
	public static void runOnMainThread(Runnable runnable){
		if (null != m_mainThreadHandler){
			m_mainThreadHandler.post(runnable);
		}
		else if (null != m_activity){
			m_activity.runOnUiThread(runnable);
		}
	}
}
