/*
 * Checks GameBridge's answers against the running activity and the host machine: device facts from
 * /proc and /sys files, screen and keyboard facts from the configuration, bundled config files
 * opened as assets, text drawn into an alpha bitmap, and audio played through a streaming track.
 * Each test starts from a freshly built activity.
 */
package com.raldanex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;

import com.galdavik.Marketplace6;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * What the game asks of the running app through GameBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest
{
	private Marketplace6 activity;

	@Before
	public void start()
	{
		// onCreate fills GameBridge.activity and GameBridge.callback before each test.
		activity = Robolectric.buildActivity(Marketplace6.class).setup().get();
	}

	@Test
	public void deviceFactsComeFromTheDevice() throws Exception
	{
		// The file holds a range such as "0-7", whose last number plus one gives 8; a single "0"
		// splits into one part and gives 1.
		String present = new String(Files.readAllBytes(Paths.get("/sys/devices/system/cpu/present"))).trim();
		String[] range = present.split("-");
		assertEquals(Integer.toString(Integer.parseInt(range[range.length - 1]) + 1), GameBridge.getCPUCount());
		List<String> meminfo = Files.readAllLines(Paths.get("/proc/meminfo"));
		// The first line with its label cut, so "MemTotal:  16384 kB" gives "16384 kB".
		assertEquals(meminfo.get(0).replace("MemTotal:", "").trim(), GameBridge.getTotalMemory());
		String hardware = "";
		// Only the first Hardware line counts, taking the text after its colon.
		for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo")))
			if (hardware.isEmpty() && line.startsWith("Hardware"))
				hardware = line.substring(line.indexOf(':') + 1).trim();
		assertEquals(hardware, GameBridge.getHardwareInfo());

		Configuration config = activity.getResources().getConfiguration();
		assertEquals(32, GameBridge.GetBitsPerPixel(activity));
		assertEquals(config.keyboard, GameBridge.GetKeyboardType(activity));
		// 800 by 480 are the test screen's configured pixels.
		assertEquals(800, GameBridge.GetScreenHRes(activity));
		assertEquals(480, GameBridge.GetScreenVRes(activity));
		assertEquals(config.hardKeyboardHidden, GameBridge.HardKeyboardHidden(activity));
		assertFalse(GameBridge.HasTrackBall(activity));
		assertEquals("com/raldanex/lib/GameBridge", GameBridge.getClassPath());
		assertEquals(activity.getFilesDir().getParent(), GameBridge.getDataDir());
		assertEquals(activity.getApplicationInfo().flags, GameBridge.getFlag());
	}

	@Test
	public void bundledConfigFilesOpen() throws Exception
	{
		// Each bundled file begins with "# " and its own name before the first colon, which shows
		// that the right asset opened.
		for (String name : new String[] { "mm.cfg", "mms.cfg", "oem.cfg", "ss.cfg", "ss.sgn", "oemlayout" })
		{
			AssetFileDescriptor afd = GameBridge.GetAssetFileDescriptor(activity, name);
			try (InputStream in = afd.createInputStream())
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				in.transferTo(text);
				assertEquals(name, "# " + name, text.toString(StandardCharsets.UTF_8.name()).split(":")[0]);
			}
		}
		// A name outside that list gives null.
		assertNull(GameBridge.GetAssetFileDescriptor(activity, "other.cfg"));
	}

	@Test
	public void textHelpersDrawIntoTheAlphaBitmap()
	{
		Canvas canvas = ReflectionHelpers.callStaticMethod(GameBridge.class, "getCanvas");
		Bitmap bitmap = GameBridge.getAlphaBitmap();
		GameBridge.attachBitmap();
		assertEquals(Bitmap.Config.ALPHA_8, bitmap.getConfig());
		canvas.drawPaint(GameBridge.createPaint());
		// getPixel's top byte is alpha; a paint filling the whole canvas makes pixel (0,0) fully
		// opaque, 255.
		assertEquals(255, bitmap.getPixel(0, 0) >>> 24);
	}

	@Test
	public void audioPlaysTheGameBuffer()
	{
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		final AudioTrack[] track = new AudioTrack[1];
		// Collects every byte written to any AudioTrack and remembers the track written last.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener()
		{
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, android.media.AudioFormat format)
			{
				track[0] = audioTrack;
				played.write(audioData, 0, audioData.length);
			}
		});
		byte[] samples = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The game buffer is set directly; before startAudio there is no track, so mixing and
		// playing both return 0.
		ReflectionHelpers.setStaticField(GameBridge.class, "sampleBuffer", samples);
		assertEquals(0, GameBridge.mixAudio(0, 4, 0, 0));
		assertEquals(0, GameBridge.playSample(1));

		GameBridge.startAudio();
		// playSample writes all 8 bytes; mixAudio(2, 4) then writes the 4 bytes from index 2,
		// which are 3, 4, 5 and 6, appended after them.
		assertEquals(8, GameBridge.playSample(1));
		assertEquals(4, GameBridge.mixAudio(2, 4, 0, 0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6 }, played.toByteArray());
		// The same track then follows pause, resume and stop through its play state.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
		GameBridge.pauseAudio();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track[0].getPlayState());
		GameBridge.resumeAudio();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
		GameBridge.stopAudio();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track[0].getPlayState());
		// After stopAudio, mixing writes nothing and returns 0.
		assertEquals(0, GameBridge.mixAudio(0, 4, 0, 0));
	}
}
