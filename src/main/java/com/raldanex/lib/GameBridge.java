package com.raldanex.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.galdavik.AudioEngine;
import com.galdavik.Marketplace6;
import com.galdavik.RequestAccess;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * All members are static so native code can call them without an instance; the native library is
 * loaded by the static block at the end of the class.
 */
public class GameBridge {

	/* Native callback handling */
	public static Marketplace6.GameListener callback = null;
		
	/* Game audio handler */

	private static AudioEngine audio = new AudioEngine();
	
	private static byte[] sampleBuffer;
	
	public static int flag;
	
	private static Canvas canvas = null;
	private static Bitmap  bitmap = null;
	public static String dataDir;
	public static Marketplace6 activity;
	private static final String TAG = "funnygame";

	
	/**
	 * All state is static, so the constructor stores nothing and its arguments are ignored.
	 */
	public GameBridge(Context context, int width, int height, int format)
	{
	}
	
	private static Canvas getCanvas()
	{
		// Created lazily and then reused, so every caller shares one Canvas.
		if (canvas == null)
			canvas = new Canvas();
	    return canvas;
	}

	public static Paint createPaint()
	{
		return new Paint();
	}

	public static Bitmap getAlphaBitmap()
	{
		// A single 1x1 ALPHA_8 bitmap, created on first use and reused afterwards.
		if (bitmap == null)
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	    return bitmap;
	}
	
	public static void attachBitmap()
	{
	    // getCanvas() must already have run, or canvas is still null and this throws
	    // NullPointerException. Call getAlphaBitmap() first as well, or the canvas is given a null
	    // bitmap.
	    canvas.setBitmap(bitmap);
	}
	
	public static void requestRender()
    {
    	
    	Marketplace6.glView.requestRender();
    }
	
    public static void requestAccess()
    {   	
    	RequestAccess.instance.request();
    }

	public static void setMode(int mode)
	{
    	// Only 0 is passed through; any other value, negative ones included, becomes mode 1.
    	if(mode == 0) {
    		activity.setMode(0);
    	} else {
    		activity.setMode(1);
    	}
	}

	// Returns the path of the class in a format suitable for FindClass()
    public static String getClassPath()
    {
    	// For example "com.raldanex.lib.GameBridge" becomes "com/raldanex/lib/GameBridge".
    	return GameBridge.class.getName().replace('.', '/');
    }

    // Returns the files path without its "/files" part
    public static String getDataDir()
    {
    	// String.replace removes every occurrence, not only a trailing one. For example
    	// "/data/data/app/files" becomes "/data/data/app".
    	return Marketplace6.filesPath.replace("/files", "");
    }
    
    // Returns flags
    public static int getFlag()
    {
    	return Marketplace6.flags;
    }

	public static native void i(Context ctx, int width, int height, float xdpi, float pixelDens, float fontScale);

	public static native void m(int key, int up, int character, int modifier, int ktype);

	public static native void e(Surface surface, int surfaceWidth, SurfaceTexture surfaceTexture);

	public static native void p();

	public static native void a();

	public static native void b();

	public static native void h();

	public static native void j();

	public static native void o();

	public static native void w();
	
	public static void setTimestamp( long ts )
    {
    	// callback must be set before native code reaches this, or this throws
    	// NullPointerException.
    	callback.onTimestamp(ts);
    }
	
	public static void onTick()
	{
		callback.onTick();
	}
	
	public static void sendDelayedMessage(int msg, int param)
    {		
    	// param is sent as the Message what code, with no delay.
    	Marketplace6.handler.sendEmptyMessageDelayed(param,0);
    }
	
	
	public static int mixAudio(int start, int length, int dspenum, int mode)
	{
		return audio.mix(start, length, dspenum, mode);
	}

	public static int playSample(int event)
	{
		// Every sample plays from the shared static sampleBuffer.
		return audio.playSample(event, sampleBuffer);
	}
	
	public static void startAudio()
	{
		audio.start( );
	}
	
	public static void stopAudio()
	{
		audio.stop();
	}
	
	public static void pauseAudio()
	{
		audio.pause();
	}

	public static void resumeAudio()
	{
		audio.resume();
	}

	/**
	 * Reads only the first 1024 bytes and takes the number after '-'. For example "0-11" gives
	 * 11 + 1 = 12. A file holding just "0" has no '-', so n stays -1 and the result is "0" + 1
	 * = 1. An IOException returns "".
	 */
	public static String getCPUCount()
	{
		String s = "";
		try {
			byte[] bo = new byte[1024];
			FileInputStream fis = new FileInputStream("/sys/devices/system/cpu/present");
			String str = "";
			int n = 0;
			int read = fis.read(bo, 0, 1024);
			if (read >= 0)
			{
				str = new String(bo, 0, read);
				n = str.indexOf("-");
			}
			int cpucount = Integer.parseInt(str.substring(n + 1).trim()) + 1;
			s = Integer.toString(cpucount);
			fis.close();
		} catch (IOException ioe) {
		}
		return s;
	}
	
	/**
	 * Only the first 1024 bytes of /proc/cpuinfo are searched. The value is the text after the
	 * first ':' that follows "Hardware", up to the newline, and trimmed. Returns "" if it is not
	 * found or the read fails.
	 */
	public static String getHardwareInfo()
	{
		String s = "";
		try {
			byte[] bo = new byte[1024];
			FileInputStream fis = new FileInputStream("/proc/cpuinfo");
			int n = fis.read(bo, 0, 1024);
			if (n >= 0)
			{
				String str = new String(bo, 0, n);
				n = str.indexOf("Hardware");
				if (n >= 0)
				{
					int x = str.indexOf(':', n);
					if (x >= 0)
					{
						int y = str.indexOf('\n', x + 1);
						s = str.substring(x + 1, y).trim();
					}
				}
			}
			fis.close();
		} catch (IOException ioe) {
		}
		return s;
		
	}
	
	/**
	 * The unit is kept. For example "MemTotal:  3882468 kB" gives "3882468 kB". Returns "" if it
	 * is not found or the read fails.
	 */
	public static String getTotalMemory()
	{
		String s = "";
		try {
			byte[] bo = new byte[1024];
			FileInputStream fis = new FileInputStream("/proc/meminfo");
			int n = fis.read(bo, 0, 1024);
			if (n >= 0)
			{
				String str = new String(bo, 0, n);
				n = str.indexOf("MemTotal");
				if (n >= 0)
				{
					int x = str.indexOf(':', n);
					if (x >= 0)
					{
						int y = str.indexOf('\n', x + 1);
						s = str.substring(x + 1, y).trim();
					}
				}
			}
			fis.close();
		} catch (IOException ioe) {
		}
		return s;
	}

	
	
	// Get the number of bits for deep colors
	public static int GetBitsPerPixel(Context ctx)
	{
		WindowManager wm1 = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm1.getDefaultDisplay();
		PixelFormat pf = new PixelFormat();
		// Fills pf from the display's pixel format. For example RGBA_8888 gives 32 and RGB_565
		// gives 16.
		PixelFormat.getPixelFormatInfo(d.getPixelFormat(),pf);
		return pf.bitsPerPixel;
	}

	// Get the keyboard configuration info
	public static int GetKeyboardType(Context ctx)
	{
		// Returns the raw Configuration.keyboard constant: 1 for no keys, 2 for QWERTY, 3 for
		// 12-key.
		return ctx.getResources().getConfiguration().keyboard;
	}

	// Get the horizontal resolution
	public static int GetScreenHRes(Context ctx)
	{
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// widthPixels follows the current orientation, so the value swaps with height after a
		// rotation.
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	// Get the vertical resolution
	public static int GetScreenVRes(Context ctx)
	{
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	// Determine if keyboard is hidden
	public static int HardKeyboardHidden(Context ctx)
	{
		// Returns the raw Configuration constant: 0 undefined, 1 keyboard exposed, 2 keyboard
		// hidden.
		return ctx.getResources().getConfiguration().hardKeyboardHidden;
	}

	// Determine if trackball is present
	public static boolean HasTrackBall(Context ctx)
	{
		if(ctx.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL) {
			return true;
		} else {
			return false;
		}
	}
	
	// Get a descriptor for a bundled raw config resource
	public static AssetFileDescriptor GetAssetFileDescriptor(Context ctx, String fname)
	{
		// Only these six names are looked up. Resource names cannot contain '.', so it becomes
		// '_': "mm.cfg" maps to raw/mm_cfg. Any other name, or a resource missing from the
		// app's package, returns null.
		try {
			// Is this one of the config files bundled as raw resources?
			if((fname.equals("mm.cfg")) || (fname.equals("mms.cfg")) ||
			   (fname.equals("oem.cfg")) || (fname.equals("ss.cfg")) || 
			   (fname.equals("ss.sgn")) || (fname.equals("oemlayout")))
			{
				// Open an AssetFileDescriptor for this resource
				Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + fname.replace('.', '_'));
				return ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
			}
		} catch (FileNotFoundException e) {
		}
		// No asset file
		return null;
	}
	

	// Load the native game library
	static {
	
		// Runs once on first use of the class, before any native method can be called. If
		// libgame.so is missing, it throws UnsatisfiedLinkError.
		System.loadLibrary("game");
	}
}
