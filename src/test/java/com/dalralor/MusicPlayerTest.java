/*
 * Tests MusicPlayer's background music and sound effects on Robolectric's media shadows, reading
 * its private static players by reflection. Every media source reports a duration of 1000 with no
 * preparation delay. The SoundPool shadow turns an asset load into the path "<length> bytes", so
 * the test can tell which asset was loaded and played. One test separates an app pause from a user
 * pause; the other checks that a loaded effect plays at once while a new one blocks its caller
 * until its load completes.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalralor.br.MainActivity;
import com.dalralor.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicPlayerTest.AssetSoundPool.class)
public class MusicPlayerTest {
	/** Robolectric's SoundPool loads only paths; an asset loads here as "<its length> bytes". */
	@Implements(SoundPool.class)
	public static class AssetSoundPool extends ShadowSoundPool {
		@Implementation
		protected int load(AssetFileDescriptor asset, int priority) {
			// The length names the asset in later checks: song.aac loads as "3 bytes" and text.3gp
			// as "5 bytes".
			return load(asset.getLength() + " bytes", priority);
		}
	}

	@Before
	public void start() {
		Engine.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static Object field(String name) throws Exception {
		Field field = MusicPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		// The fields are static, so get takes a null receiver.
		return field.get(null);
	}

	@Test
	public void backgroundMusicLoopsAndOnlyAnAppPauseResumesWithTheApp() throws Exception {
		MusicPlayer.playBackgroundMusic("song.aac");
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());
		assertTrue(((MediaPlayer) field("mBackgroundMediaPlayer")).isLooping());
		MusicPlayer.onEnterBackground();
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.onEnterForeground();
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());

		// A user pause outlasts an app background and foreground cycle; only resumeBackgroundMusic
		// restarts the music.
		MusicPlayer.pauseBackgroundMusic();
		MusicPlayer.onEnterBackground();
		MusicPlayer.onEnterForeground();
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
		MusicPlayer.resumeBackgroundMusic();
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());
		// Playing a track after a user pause ends that pause.
		MusicPlayer.pauseBackgroundMusic();
		MusicPlayer.playBackgroundMusic("song.aac");
		MusicPlayer.onEnterBackground();
		MusicPlayer.onEnterForeground();
		assertTrue(MusicPlayer.isBackgroundMusicPlaying());

		// A new track plays at the volume set before it.
		MusicPlayer.setBackgroundVolume(0.2f);
		MusicPlayer.playBackgroundMusic("text.3gp");
		// The left volume of the new player shows that 0.2 carried over to the next track.
		assertEquals(0.2f, shadowOf((MediaPlayer) field("mBackgroundMediaPlayer")).getLeftVolume(), 0);

		MusicPlayer.playBackgroundMusic("none.aac");
		// A missing asset leaves no background music playing, even though a track was playing
		// before.
		assertFalse(MusicPlayer.isBackgroundMusicPlaying());
	}

	@Test
	public void aLoadedEffectPlaysAtOnceAndANewOneWaitsForItsLoad() throws Exception {
		ShadowSoundPool pool = shadowOf((SoundPool) field("mSoundPool"));
		MusicPlayer.preloadEffect("song.aac");
		// A preload that completes with nobody waiting leaves nothing for the next wait.
		pool.notifyPathLoaded("3 bytes", true);
		// The effect is already loaded, so playEffect returns stream 1 without waiting.
		assertEquals(1, MusicPlayer.playEffect("song.aac"));
		assertTrue(pool.wasPathPlayed("3 bytes"));

		final int[] stream = {0};
		// playEffect blocks until the load completes, so it runs on another thread while this one
		// sends the load notification.
		Thread player = new Thread(() -> stream[0] = MusicPlayer.playEffect("text.3gp"));
		player.start();
		// loaded, queued and waiting for the load to complete
		while (((List<?>) field("mEffectToPlayWhenLoadedArray")).isEmpty() || player.getState() != Thread.State.WAITING) {
			assertTrue(player.isAlive());
			Thread.sleep(1);
		}
		// Until the load is notified, the queued effect must not have played.
		assertFalse(pool.wasPathPlayed("5 bytes"));
		pool.notifyPathLoaded("5 bytes", true);
		// join returns only after the notification lets playEffect finish, which then returns
		// stream 1.
		player.join();
		assertEquals(1, stream[0]);
		assertTrue(pool.wasPathPlayed("5 bytes"));

		// A missing asset gives -1 instead of blocking.
		assertEquals(-1, MusicPlayer.playEffect("none.aac"));
	}
}
