/*
 * STAND-IN for the native video renderer factory: it hands out plain SurfaceViews, on which the
 * call-engine stand-in draws nothing.
 */
package com.rongke.jni.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}

	public static SurfaceView CreateRemoteRenderer(Context context, boolean useOpenGLES2) {
		return new SurfaceView(context);
	}
}
