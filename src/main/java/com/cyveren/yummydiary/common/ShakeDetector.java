/*
 * Detects shakes from accelerometer readings, notifies registered listeners with a caller-supplied
 * tag and plays a shake sound. The constructor gets the sensor and audio services and prepares the
 * sound. start stores the tag and registers for accelerometer events, stop unregisters, and free
 * releases the player. onSensorChanged processes at most one event per 100 ms and turns the change
 * in acceleration into a speed score. Above shakeThreshold it calls notifyListeners, which hands
 * the tag to each listener and then clears it, so later shakes pass null.
 */
package com.cyveren.yummydiary.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.cyveren.lib.util.Logger;
import com.cyveren.yummydiary.R;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake(Object tag);
	}

	/**
	 * Compared with the speed score from onSensorChanged; a higher value needs a harder shake.
	 */
	public int shakeThreshold = 3000; // 晃动检测阈值

	Context mContext;
	SensorManager mSensorManager;
	ArrayList<OnShakeListener> mListeners;
	/**
	 * Starts at 0, so the first event's diff is the whole current epoch time, its speed is near
	 * zero, and it only seeds mLastX, mLastY and mLastZ.
	 */
	long mLastUpdateTime;
	static final int UPDATE_INTERVAL = 100;
	double mLastX, mLastY, mLastZ;
	private MediaPlayer shakePlayer;
	private AudioManager audioManager;
	private Object tag;

	public ShakeDetector(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mListeners = new ArrayList<OnShakeListener>();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			// When create returns null, the first call on shakePlayer below throws and is caught,
			// leaving shakePlayer null; later uses check for null.
			shakePlayer = MediaPlayer.create(mContext, R.raw.shake_sound_male);
			// Silent or vibrate ringer mode mutes the shake sound and any other mode plays it at
			// full volume. The mode is read only once, at construction.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				shakePlayer.setVolume(0f, 0f);
			} else {
				shakePlayer.setVolume(1f, 1f);
			}
			shakePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Logger.e("what : " + what + " extra : " + extra);
					return false;
				}
			});
			shakePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
		} catch (IllegalStateException e) {
			Logger.w(e);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Duplicates are rejected by contains, which compares with equals.
	 */
	public void registerOnShakeListener(OnShakeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The tag is stored before the checks; a missing sensor service, a missing accelerometer or a
	 * failed registration each throw UnsupportedOperationException.
	 */
	public void start(Object tag) {
		this.tag = tag;
		if (mSensorManager == null) {
			throw new UnsupportedOperationException();
		}

		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new UnsupportedOperationException();
		}

		boolean success = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		if (success == false) {
			throw new UnsupportedOperationException();
		}
	}

	public void stop() {
		try {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Stops and releases the sound player, logging any exception.
	 */
	public void free() {
		try {
			if (shakePlayer != null) {
				shakePlayer.stop();
				shakePlayer.release();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		long diff = now - mLastUpdateTime;
		// Events closer than UPDATE_INTERVAL ms to the last processed one are dropped without
		// updating the stored values.
		if (diff < UPDATE_INTERVAL) {
			return;
		}
		mLastUpdateTime = now;
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
		double dx = x - mLastX;
		double dy = y - mLastY;
		double dz = z - mLastZ;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Example: a change of (3, 4, 0) over 100 ms gives distance 5 and speed 5 / 100 * 10000 =
		// 500, below the default 3000; distance 30 over 100 ms gives exactly 3000, which still
		// does not exceed it.
		double speed = distance / diff * 10000;
		if (speed > shakeThreshold) {
			Log.e("", "delta : " + speed + " shakeThreshold: " + shakeThreshold);
			notifyListeners();
			if (shakePlayer != null) {
				try {
					shakePlayer.start();
				} catch (Exception e) {
					Logger.w(e);
				}
			}

		}
	}

	/**
	 * Listeners are called in registration order.
	 */
	private void notifyListeners() {
		for (OnShakeListener listener : mListeners) {
			listener.onShake(tag);
		}
		tag = null;
	}

}
