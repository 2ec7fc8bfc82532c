/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine's Java side is not in this
 * repository). It holds only what this project calls: onCreate shows the view that the
 * subclass's onCreateView returns, getGLSurfaceView returns that view, and runOnGLThread queues
 * a runnable on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private Cocos2dxGLSurfaceView m_glSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the view directly, skipping the engine activity's handler, helper and layout
		// setup.
		m_glSurfaceView = onCreateView();
		setContentView(m_glSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public Cocos2dxGLSurfaceView getGLSurfaceView() {
		return m_glSurfaceView;
	}

	public void runOnGLThread(Runnable runnable) {
		m_glSurfaceView.queueEvent(runnable);
	}
}
