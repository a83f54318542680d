package com.dalralor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Static-only audio helper: one MediaPlayer plays the current background track and one SoundPool
 * plays effects, tracked by path.
 */
public class MusicPlayer {

	// stream volume, left and right
	// we need to get some initial volume when creating media player
	private static float mLeftVolume = 0.5f;
	private static float mRightVolume = 0.5f;
	
	private static final int SOUND_PRIORITY = 1;	// stream priority, SoundPool will pick the lowest priority to stop
	private static final int SOUND_QUALITY = 5;		// sample-rate converter quality
	private static final float SOUND_RATE = 1.0f;	// 1.0 == normal playback rate
	
	/**
	 * -1 marks failure for both sound and stream IDs; a sound ID of 0 from load() is mapped to it.
	 */
	private static final int INVALID_SOUND_ID = -1;
	private static final int INVALID_STREAM_ID = -1;
	
	private static final String TAG = MusicPlayer.class.getSimpleName();
	private static MediaPlayer mBackgroundMediaPlayer = null;
	private static boolean mPaused = false;
	private static boolean mManualPaused = false;	// used for pause and resume background music
	private static String mCurrentPath = null;
	
	/**
	 * key:path 
	 * value: array of active stream IDs
	 */
	private static final HashMap<String, ArrayList<Integer>> mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
	
	/**
	 * Holds only successful loads; each path maps to one sound ID.
	 */
	private static final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
	
	// StreamID synchronous
	private static int mStreamIdSyn;
	// Use to store sound effect that need to be fired when the asset is fully loaded.
	private static final ArrayList<SoundInfoForLoadedCompleted> mEffectToPlayWhenLoadedArray = new ArrayList<SoundInfoForLoadedCompleted>();
	// Signal to blocking the UI thread when loading a sound asset
	private static Semaphore mSemaphore = new Semaphore(0, true);
	// Status of each load that completed with no playEffect waiting for it yet, by sound ID.
	private static final HashMap<Integer, Integer> mLoadStatusWithNoWaiter = new HashMap<Integer, Integer>();
	
	/** The max simultaneous sound streams. */
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
	
	private static SoundPool mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		
	/**
	 * Like OnLoadCompleteListener, to notify the sound pure data has been loaded.
	 */
	private static class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// A completion, success or failure, releases one permit only for the playEffect call
			// queued on this sound, so that caller also wakes when the load fails. A load with no
			// caller queued yet (a plain preload, or one that completes before its play request is
			// queued) keeps its status for playEffect instead.
			synchronized (mEffectToPlayWhenLoadedArray) {
				for (SoundInfoForLoadedCompleted soundInfo : mEffectToPlayWhenLoadedArray) {
					if (sampleId == soundInfo.soundID){

						// The waiting playEffect reads this field right after its acquire returns,
						// so it must be written before the release.
						if (status == 0){
							mStreamIdSyn = doPlayEffect(soundInfo.path, soundInfo.soundID, soundInfo.isLoop, soundInfo.pitch, soundInfo.pan, soundInfo.gain);
						}
						else {	//fail to load sound
							mStreamIdSyn = INVALID_STREAM_ID;
						}
						// remove it
						mEffectToPlayWhenLoadedArray.remove(soundInfo);
						//notify one resource has been loaded
						mSemaphore.release();
						return;
					}
				}
				mLoadStatusWithNoWaiter.put(sampleId, status);
			}
		}
	}
	
	static {	//put it in static block 
		// Registered once at class load, before any load() call can complete.
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompletedListener());
	}
	
	// can't construct
	private MusicPlayer() {}

	// ///////////////////////////////////////////////////////////////////////// //
	// Background Music														 //
	// ///////////////////////////////////////////////////////////////////////// //
	
	/**
	 * Preload background music
	 * @param pPath The path of the background music file, or the FileName of FileNameKey. 
	 */
	public static void preloadBackgroundMusic(String pPath) {
		// The same path keeps the existing player; a new path releases the old one first.
		if ((null == mCurrentPath) || (!mCurrentPath.equals(pPath))) {
			// Preload background music
			if (mBackgroundMediaPlayer != null)	//already play background music
				mBackgroundMediaPlayer.release();
			
			mBackgroundMediaPlayer = createMediaPlayer(pPath);
			mCurrentPath = pPath;
		}
	}
	
	/**
	 * Play background music in a loop
	 * @param pPath The path of the background music file, or the file name of FileNameKey. 
	 */
	public static void playBackgroundMusic(String pPath) {
		if (null == mCurrentPath) {
			// Play background music firstly.
			mBackgroundMediaPlayer = createMediaPlayer(pPath);
			mCurrentPath = pPath;
		} else {
			if (!mCurrentPath.equals(pPath)) {
				if (mBackgroundMediaPlayer != null)	//already play background music
					mBackgroundMediaPlayer.release();
				
				mBackgroundMediaPlayer = createMediaPlayer(pPath);
				mCurrentPath = pPath;
			}
		}
		
		if (mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackgroundMusic: background media player is null");
		} else {
			// if the music is playing or paused, stop it
			mBackgroundMediaPlayer.stop();
			mBackgroundMediaPlayer.setLooping(true);
			
			try {
				// After stop() the player must be prepared again before start(); seekTo(0) makes
				// every call restart from the beginning.
				mBackgroundMediaPlayer.prepare();
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mPaused = false;
				mManualPaused = false;
			} catch (Exception e) {
				Log.e(TAG, "playBackgroundMusic: error state");
			}
		}
	}

	/**
	 * Stop playing background music
	 */
	public static void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mPaused = false;
		}
	}

	/**
	 * Pause playing background music 
	 */
	public static void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mPaused = true;
			// Marks a user pause so onMusicEnterForeground does not resume it when the app
			// returns.
			mManualPaused = true;
		}
	}

	/**
	 * Resume playing background music
	 */
	public static void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mPaused) {
			mBackgroundMediaPlayer.start();
			mPaused = false;
			mManualPaused = false;
		}
	}

	/**
	 * Rewind playing background music
	 */
	public static void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			
			try {
				mBackgroundMediaPlayer.prepare();
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mPaused = false;
				mManualPaused = false;
			} catch (Exception e) {
				Log.e(TAG, "rewindBackgroundMusic: error state");
			}
		}
	}

	/**
	 * Whether the background music is playing
	 */
	public static boolean isBackgroundMusicPlaying() {
		boolean ret = false;
	 
		if (mBackgroundMediaPlayer == null) {
			ret = false;
		} else {
			ret = mBackgroundMediaPlayer.isPlaying();
		}
		
		return ret;
	}

	/**
	 * The volume of the background music max value is 1.0, the min value is 0.0
	 */
	public static float getBackgroundVolume() {
		float ret = 0.0f;
		
		if (mBackgroundMediaPlayer != null) {
			// Example: left 0.2 and right 0.6 give 0.4. Returns 0 when no player exists, even
			// though volumes are stored.
			ret = (mLeftVolume + mRightVolume) / 2;
		}
		
		return ret;
	}

	/**
	 * set the volume of background music
	 * @param pVolume clamped to 0.0 to 1.0
	 */
	public static void setBackgroundVolume(float pVolume) {
		// Example: 1.5 becomes 1.0 and -0.2 becomes 0.0; both channels always get the same value.
		if (pVolume < 0.0f) {
			pVolume = 0.0f;
		}

		if (pVolume > 1.0f) {
			pVolume = 1.0f;
		}

		mLeftVolume = mRightVolume = pVolume;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(mLeftVolume, mRightVolume);
		}
	}

	public static void onEnterBackground() {
        // autoResume only restarts streams that autoPause paused, so an effect paused on its own
        // stays paused.
        mSoundPool.autoPause();
        
        onMusicEnterBackground();
	}

	public static void onEnterForeground() {
		mSoundPool.autoResume();
		
        onMusicEnterForeground();
	}

	// internal
	private static void onMusicEnterBackground() {
        if (mBackgroundMediaPlayer != null) {
        	if (mBackgroundMediaPlayer.isPlaying()) {
        		// Sets mPaused but not mManualPaused, so this pause is undone when the app returns
        		// to the foreground.
        		mBackgroundMediaPlayer.pause();
        		mPaused = true;
        	}
        }		
	}
	
	// internal
	private static void onMusicEnterForeground() {
		if (!mManualPaused) { // don't automatically resume music if the user manually pause music
	        if (mBackgroundMediaPlayer != null) {
	        	if (mPaused) {
		        	mBackgroundMediaPlayer.start();
	        		mPaused = false;
	        	}
	        }
		}
	}

	/**
	 * Create background media player
	 * 
	 * @param pPath
	 *            The path of an audio file in this application's assets
	 */
    private static MediaPlayer createMediaPlayer(String pPath) {
    	// Returns an already prepared player, or null on any failure such as a missing asset.
    	MediaPlayer mediaPlayer = new MediaPlayer();
    	
		try {
	        // play music
			Context context = MyApplication.getStaticApplicationContext();
			AssetFileDescriptor afd = context.getAssets().openFd(pPath);
            // Offset and length are needed because the asset descriptor can cover a larger file
            // than this one asset.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);
		} catch (Exception e) {
			 mediaPlayer.release();
			 mediaPlayer = null;
			 Log.e(TAG, "error: " + e.getMessage(), e);
		}
		
		return mediaPlayer;
	}
	
	// ///////////////////////////////////////////////////////////////////////// //
	// SoundPool (effect)													 	 //
	// ///////////////////////////////////////////////////////////////////////// //
	
	/**
	 * Preload the sound effect from pather and return the sound ID.
	 * @param soundfx The path of the sound effect.
	 * @return The sound ID of the audio file.
	 */
	public static int preloadEffect(String soundfx)
	{ 
		Integer soundID = mPathSoundIDMap.get(soundfx);
		
		if (soundID == null) {
			// load() is asynchronous; the returned ID cannot play until onLoadComplete reports it.
			soundID = createSoundIDFromAsset(soundfx);

			// Failed IDs are not cached, so the next call for the same path tries to load again.
			if (soundID.intValue() != INVALID_SOUND_ID) {
				mPathSoundIDMap.put(soundfx, soundID);
			}
		}
		
		return soundID;
	}

	/**
	 * Stop the sound effect's streams and unload it from the sound pool.
	 * @param pPath The path of the sound effect.
	 */
	public static void unloadEffect(String pPath)
	{ 
		// stop playing this sound path
		ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(pPath);
		
		if (streamIDs != null) {
			for (Integer pStreamID : streamIDs) {
				mSoundPool.stop(pStreamID);
			}
		}
		
		// Stops every tracked stream for the path before unloading its sound.
		mPathStreamIDsMap.remove(pPath);
		
		// unload the sound from sound pool
		Integer soundID = mPathSoundIDMap.get(pPath);
		if (soundID != null) {
			mSoundPool.unload(soundID.intValue());
			mPathSoundIDMap.remove(pPath);
		}
	}
	
	/**
	 * Returns a stream ID, or -1 on failure. A path already loaded plays at once; a new path is
	 * loaded first, and the call blocks until that load completes.
	 */
	public static int playEffect(String pPath)
	{
		int streamId = INVALID_STREAM_ID;
		boolean loop = false;
		float pitch = 1.0f;
		float pan = 1.0f;
		float gain = 1.0f;
		
		Integer soundID = mPathSoundIDMap.get(pPath);
		if (soundID != null) {
			streamId = doPlayEffect(pPath, soundID.intValue(), loop, pitch, pan, gain);
		}
		else {
			soundID = preloadEffect(pPath);
			if (soundID.intValue() == INVALID_SOUND_ID) {
				streamId = INVALID_STREAM_ID;
			}
			else {
				// The lock lets only one caller at a time queue a request and wait, so
				// mStreamIdSyn is read by the caller whose load just completed.
				synchronized(mSoundPool) {
					Integer loadStatus;
					synchronized (mEffectToPlayWhenLoadedArray) {
						loadStatus = mLoadStatusWithNoWaiter.remove(soundID);
						if (loadStatus == null) {
							mEffectToPlayWhenLoadedArray.add(new SoundInfoForLoadedCompleted(pPath, 
									soundID.intValue(), loop, pitch, pan, gain));
						}
					}
					try {
						if (loadStatus != null) {
							// The load completed before the request could be queued.
							streamId = (loadStatus == 0) ? doPlayEffect(pPath, soundID.intValue(), loop, pitch, pan, gain) : INVALID_STREAM_ID;
						} else {
							// Blocks the calling thread until onLoadComplete releases a permit.
							mSemaphore.acquire();
							streamId = mStreamIdSyn;
						}
					} catch (Exception e) {
						// An interrupted wait yields -1; the queued request stays in the list.
						streamId = INVALID_STREAM_ID;
					}
				}
			}
		}
		return streamId;
	}

	/**
	 * Stop playing the sound effect.
	 * @pStreamID streamID return playEffect
	 */
	public static void stopEffect(int pStreamID)
	{
		mSoundPool.stop(pStreamID);
		
		// remove from the path recore mapping
		for (String pPath : mPathStreamIDsMap.keySet()) {
			
			if (mPathStreamIDsMap.get(pPath).contains(pStreamID)) {
				// Removes by position: indexOf yields the index, and passing an int straight to
				// remove() would be read as an index rather than a stream ID.
				mPathStreamIDsMap.get(pPath).remove(mPathStreamIDsMap.get(pPath).indexOf(Integer.valueOf(pStreamID)));
				break;
			}
		}
	}
	
	/** 
	 * Pause the sound effect if it is playing.
	 * @pStreamID streamID return playEffect
	 */
	public static void pauseEffect(int pStreamID)
	{
		// Pause and resume leave the map alone, so the stream stays tracked.
		mSoundPool.pause(pStreamID);
	}
	
	/** 
	 * Resume the sound effect if it is paused.
	 * @pStreamID streamID return playEffect
	 */ 
	public static void resumeEffect(int pStreamID)
	{
		mSoundPool.resume(pStreamID);
	}  
	
	/** 
	 * Pause all sound effect playing.
	 */
	public static void pauseAllEffects()
	{
		// IDs of streams that have already ended stay in the map; SoundPool does nothing for them.
		if (!mPathStreamIDsMap.isEmpty()) {
			Iterator<Map.Entry<String, ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<Integer>> entry = iter.next();
				for (int streamID : entry.getValue()) {
					mSoundPool.pause(streamID);
				}
			}
		}
	}

	/**
	 * Resume all paused sound effects.
	 */
	public static void resumeAllEffects()
	{
		if (!mPathStreamIDsMap.isEmpty()) {
			Iterator<Map.Entry<String, ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<Integer>> entry = iter.next();
				for (int pStreamID : entry.getValue()) {
					mSoundPool.resume(pStreamID);
				}
			}
		}
	}  
	
	/** 
	 * Stop all sound effect playing.
	 */
	public static void stopAllEffects()
	{
		// stop all playing sounds
		if (!mPathStreamIDsMap.isEmpty()) {
			Iterator<Map.Entry<String, ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<Integer>> entry = iter.next();
				for (int pStreamID : entry.getValue()) {
					mSoundPool.stop(pStreamID);
				}
			}
		}
		
		// Only stream bookkeeping is cleared; loaded sound IDs stay, so effects replay without
		// reloading.
		mPathStreamIDsMap.clear();
	}             
	       	
	private static int createSoundIDFromAsset(String pPath) {
		
		int soundId = INVALID_SOUND_ID;
		
		try {
        	Context context = MyApplication.getStaticApplicationContext();
			
			AssetFileDescriptor afd = context.getAssets().openFd(pPath);
			soundId = mSoundPool.load(afd, SOUND_PRIORITY);
			afd.close();
		} catch (Exception e) {
			 soundId = INVALID_SOUND_ID;
			 Log.e(TAG, "error: " + e.getMessage(), e);
		}
		
        // A sound ID of 0 is treated as a failed load.
        if (soundId == 0) {
        	soundId = INVALID_SOUND_ID;
		}
        
		return soundId; 
	}
	   
	 // /////////////////////////////////////////////////////////////////////////////////////////////////////// //
	 // Inner functions
	 // /////////////////////////////////////////////////////////////////////////////////////////////////////// //
	
    /**
     * A help structure to record the information before the sound asset file is loaded to memory.
     */
	private static class SoundInfoForLoadedCompleted {
		public String path; 	//path to play 
		public int soundID;		// sound id
		public boolean isLoop;  // whether to loop
		public float pitch;
		public float pan;
		public float gain;
		
		public SoundInfoForLoadedCompleted(String path, int soundId, boolean isLoop, float pitch, float pan, float gain) {
			this.path = path;
			this.soundID = soundId;
			this.isLoop = isLoop;
			this.pitch = pitch;
			this.pan = pan;
			this.gain = gain;
		}
	}
	
    /**
     * Example: clamp(1.3, 0, 1) is 1.0 and clamp(-0.1, 0, 1) is 0.0.
     */
    private static float clamp(float value, float min, float max) {
    	return Math.max(min,  Math.min(value, max));
    }
    
    /**
     * pitch, pan and gain are taken but not applied; every stream plays at 0.5 per channel and
     * rate 1.0.
     */
    private static int doPlayEffect(String pPath, int soundId, boolean pLoop, float pitch, float pan, float gain) {
		int streamId = INVALID_STREAM_ID;
		// effects always play at a fixed volume
		float leftVolume = 0.5f;
		float rightVolume = 0.5f;
		
		// This parameter can be used to loop the sound: 0 is a single play,
		// -1 means looping forever, and numbers > 0 indicate the fixed number
		// of loops to play. For example, the value 3 means "play 1 + 3 == 4
		// times". 
		int loop = (pLoop ? -1 : 0);

		streamId =  mSoundPool.play(soundId, clamp(leftVolume, 0, 1), clamp(rightVolume, 0, 1),
				SOUND_PRIORITY, loop, SOUND_RATE);
		
		ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(pPath);
		if (streamIDs == null) {
			streamIDs = new ArrayList<Integer>();
			mPathStreamIDsMap.put(pPath, streamIDs);
		}
		// Every play appends to the path's list, which is created on first use.
		streamIDs.add(streamId);

		return streamId;
    }
    
}
