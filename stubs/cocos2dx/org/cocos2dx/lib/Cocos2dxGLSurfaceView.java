/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine's Java side is not in
 * this repository). No renderer and no GL thread run here, so queued events run on the main
 * looper instead.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable runnable) {
		// GLSurfaceView fails here without a renderer; this stub runs the event anyway.
		m_mainHandler.post(runnable);
	}
}
