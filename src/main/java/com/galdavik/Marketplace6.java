package com.galdavik;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.raldanex.lib.GameBridge;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: shows the game view with the on-screen stick and keys over it, and joins
 * them and the activity's life cycle to the native game through GameBridge.
 */
public class Marketplace6 extends Activity
{
	/**
	 * What the game calls back: its timestamp, each tick, and the key events of the on-screen
	 * controls.
	 */
	public interface GameListener
	{
		void onTimestamp(long ts);

		void onTick();

		void onKey(int keyCode, int up, int type);
	}

	public static GLSurfaceView glView;
	public static String filesPath;
	public static int flags;
	public static Handler handler;

	private EditProfile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		filesPath = getFilesDir().getPath();
		flags = getApplicationInfo().flags;
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				GameBridge.setMode(msg.what);
			}
		};
		GameListenerImpl listener = new GameListenerImpl();
		GameBridge.activity = this;
		GameBridge.callback = listener;
		new RequestAccess(this);

		FrameLayout root = new FrameLayout(this);
		glView = new GLSurfaceView(this);
		glView.setRenderer(listener);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		root.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);

		profile = new EditProfile(this, root, listener);
		profile.layoutKeys();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		GameBridge.i(this, dm.widthPixels, dm.heightPixels, dm.xdpi, dm.density, getResources().getConfiguration().fontScale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return profile.onTouchEvent(event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		glView.onPause();
		GameBridge.p();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		glView.onResume();
		GameBridge.o();
	}

	@Override
	protected void onDestroy()
	{
		GameBridge.h();
		super.onDestroy();
	}

	/**
	 * 0 renders only when asked (GLSurfaceView.RENDERMODE_WHEN_DIRTY), 1 continuously.
	 */
	public void setMode(int mode)
	{
		glView.setRenderMode(mode);
	}

	/**
	 * Hands the game's surface, frames and key events to the native game.
	 */
	static final class GameListenerImpl implements GameListener, GLSurfaceView.Renderer
	{
		/** The game's last timestamp. */
		long timestamp;

		public void onTimestamp(long ts)
		{
			timestamp = ts;
		}

		public void onTick()
		{
			glView.requestRender();
		}

		public void onKey(int keyCode, int up, int type)
		{
			GameBridge.m(keyCode, up, 0, 0, type);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			GameBridge.e(glView.getHolder().getSurface(), width, null);
		}

		public void onDrawFrame(GL10 gl)
		{
			GameBridge.w();
		}
	}
}
