/*
 * Plays short take, drop and move sounds on one background thread, which loads them into a
 * SoundPool once and then waits for requests. play reads the sound level setting and returns
 * without sound when the level is zero or the ringer is not in normal mode. Otherwise it stores
 * the volume and sound index in shared fields, then either starts the thread or wakes it through
 * soundSync and the notified flag. destroy clears thread and wakes the loop, so run unloads every
 * sample, releases the pool and ends.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;

public class MoveSound implements Runnable {
	public static final int TAKE_SOUND = 0;
	public static final int DROP_SOUND = 1;
	public static final int MOVE_SOUND = 2;

	/**
	 * Volume is level divided by MAX_SOUND_LEVEL, so the default of 5 plays at 0.5.
	 */
	public static final int DEFAULT_SOUND_LEVEL = 5;
	public static final int MAX_SOUND_LEVEL = 10;

	/**
	 * Each resource sits at the index of its matching TAKE, DROP or MOVE constant, and sampleId
	 * follows the same order.
	 */
	private static final int[] SOUND_RES_ID = {R.raw.take, R.raw.drop, R.raw.move};

	private final GameActivity activity;
	private final AudioManager audioManager;
	private final int[] sampleId = new int[SOUND_RES_ID.length];
	private final Object soundSync = new Object();
	
	/**
	 * A value of -1 means no sound has been chosen yet, and run plays only indexes that fall
	 * inside sampleId.
	 */
	private int soundNumber = -1;
	/**
	 * The wait loop blocks until this is true, so a notify sent before the thread starts waiting
	 * is not lost.
	 */
	private boolean notified;
	private Thread thread;
	private float volume;
	
	private MoveSound(GameActivity activity) {
		this.activity = activity;
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static MoveSound create(GameActivity activity) {
		return new MoveSound(activity);
	}
	
	void destroy() {
		if (thread != null) {
			// A null thread ends the run loop, and the notify below wakes a waiting loop so it
			// reaches that check.
			thread = null;
			synchronized (soundSync) {
				notified = true;
				soundSync.notify();
			}		
		}		
	}	
	
	@Override
	public void run() {
		SoundPool soundPool;
		AudioAttributes.Builder builder = new AudioAttributes.Builder();
		builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
		SoundPool.Builder sp_builder = new SoundPool.Builder();
		sp_builder.setMaxStreams(MAX_SOUND_LEVEL);
		sp_builder.setAudioAttributes(builder.build());
		soundPool = sp_builder.build();
		
		try {
			for (int i = 0; i < SOUND_RES_ID.length; i++)
				sampleId[i] = soundPool.load(activity, SOUND_RES_ID[i], 1);
		} 
		catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return;
		}		

		
		// Each pass plays the current soundNumber and then blocks until the next play or destroy.
		while (thread != null) {
			if ((soundNumber >= 0) && (soundNumber < sampleId.length))
				try {
					soundPool.play(sampleId[soundNumber], volume, volume, 0, 0, 1);
				} 
				catch (Exception e) {
					e.printStackTrace();
		    		// The failed sample is unloaded and loaded again, so a later request for that
		    		// sound uses a fresh sample id.
		    		soundPool.unload(sampleId[soundNumber]);
		    		sampleId[soundNumber] = soundPool.load(activity, SOUND_RES_ID[soundNumber], 1);
				}
			
			try {
				synchronized (soundSync) {
					while (!notified)
						soundSync.wait();
					// The flag is reset so that the next wait blocks until another request
					// arrives.
					notified = false;
				}
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		for (int i = 0; i < SOUND_RES_ID.length; i++)
			soundPool.unload(sampleId[i]);
		
		soundPool.release();
		// With thread cleared, a later play starts a new thread that loads the sounds again.
		thread = null;
	}

	@SuppressWarnings("unused")
	public final void play(int sound) {
		int sound_level = activity.get(IntKey.SOUND_LEVEL);
		// A sound level of 0 turns sound off.
		if (sound_level > 0) {			
			if (audioManager != null) {			 	
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {	
					// For example, level 7 gives 7 / 10 = 0.7 on both channels.
					volume = sound_level / (float) MAX_SOUND_LEVEL;
					soundNumber = sound;				
					// The first request starts the thread, and run plays the stored soundNumber
					// once its samples are loaded.
					if (thread == null) {
						thread = new Thread(this, "Move Sound Thread");
						thread.start();			
					}
					else
						synchronized (soundSync) {
							notified = true;
							soundSync.notify();
						}		
				}
			}
		}
	}
}
