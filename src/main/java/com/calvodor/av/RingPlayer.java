/*
 * Plays call tones through one shared MediaPlayer: a looping ringback tone for outgoing calls, a
 * looping ring for incoming calls and a single hang-up sound. playCallTone first broadcasts a stop
 * command to the music service, then plays a tone only when the ringer mode is normal. For the two
 * looping tones it tries a file name from RKCloudAVManager, then the bundled rkcloud_av_ring.mp3
 * asset, and finally the system default ringtone. Each play resets the player, so a new tone
 * replaces the one playing, and stopPlaying halts it.
 */
package com.calvodor.av;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.IOException;

/**
 * 响铃
 * 
 */
class RingPlayer {
	private static final String TAG = RingPlayer.class.getSimpleName();

	// 播放器
	private MediaPlayer mediaPlayer = null;
	// 拨号音
	private ToneGenerator toneGenerator = null;

	private int playState = 0;

	private static RingPlayer instance = null;

	private RingPlayer() {
		// The ToneGenerator uses the music stream at volume 80 on ToneGenerator's 0 to 100 scale.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		mediaPlayer = new MediaPlayer();
	}

	public static RingPlayer getInstance() {
		if (instance == null) {
			instance = new RingPlayer();
		}

		return instance;
	}

	/**
	 * 恢复音频管理器
	 */
	private static void resetAudioState() {
		// Sets normal mode, turns the speakerphone off and unmutes the voice-call stream, so no
		// tone plays with in-call audio settings still applied.
		AudioManager audioManager = (AudioManager) RKCloud.context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
	}

	/**
	 * Closes an asset descriptor; the player keeps its own copy once setDataSource returns.
	 */
	private static void close(AssetFileDescriptor afd) {
		try {
			if (null != afd) {
				afd.close();
			}
		} catch (IOException e) {
			RKCloudLog.w(TAG, "close--exception, info=" + e.getMessage());
		}
	}

	/**
	 * stop
	 */
	public final void stopPlaying() {
		// Stops only a player that is currently playing; an idle or prepared player is left as it
		// is, and the next play resets it anyway.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				RKCloudLog.d(TAG,"stopAudioPlayer--exception info:" + e.getMessage());
			}
		}
	}

	/**
	 * play.
	 * 
	 * @param type 1：呼出等待音， 2：呼入铃声， 3：挂断音
	 */
	public final void playCallTone(int type) {
		// 关闭其他播放器
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "stop");
		// The broadcast asks a music app to stop so its output does not mix with the call tone.
		RKCloud.context.sendBroadcast(i);

		AudioManager audioManager = (AudioManager) RKCloud.context
				.getSystemService(Context.AUDIO_SERVICE);
		int mode = audioManager.getRingerMode();

		switch (mode) {
		// In silent and vibrate modes nothing is reset or started, so these branches leave the
		// player as it was.
		case AudioManager.RINGER_MODE_SILENT: // 静音
			break;
		case AudioManager.RINGER_MODE_VIBRATE: {// 震动
			break;
		}
		case AudioManager.RINGER_MODE_NORMAL:// 正常
			switch (type) {
			// Type 2 is the incoming ring; types other than 1, 2 and 3 play nothing.
			case 2:
				// 播放指定呼入音
				resetAudioState();
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setLooping(true);

				// Stays true until an asset with a descriptor and a positive length is found, and
				// then decides between that asset and the system ringtone.
				boolean executeDefaultNotificationSound = true;
				AssetFileDescriptor afd = null;

				try {
					String inCallRing = RKCloudAVManager.getInstance().getInCallRing();
					if (!TextUtils.isEmpty(inCallRing)) {
						afd = RKCloud.context.getResources().getAssets()
								.openFd(inCallRing);

						if (null != afd && null != afd.getFileDescriptor()
								&& afd.getLength() > 0)
							executeDefaultNotificationSound = false;
					}
				} catch (Exception ex) {
					RKCloudLog.w(TAG,
							"playRinging--1--exception, info="
									+ ex.getMessage());
				}

				try {
					if (executeDefaultNotificationSound) {
						// Closes the descriptor from a custom asset that failed the checks before
						// the variable is overwritten by the bundled asset.
						close(afd);
						afd = RKCloud.context.getResources().getAssets()
								.openFd("rkcloud_av_ring.mp3");

						if (null != afd && null != afd.getFileDescriptor()
								&& afd.getLength() > 0)
							executeDefaultNotificationSound = false;
					}

				} catch (Exception ex) {
					RKCloudLog.w(TAG,
							"playRinging--2--exception, info="
									+ ex.getMessage());
				}

				try {
					// If both asset attempts failed, the system default ringtone URI is played
					// instead.
					if (!executeDefaultNotificationSound) {
						mediaPlayer.setDataSource(
								afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
					} else {
						// 播放系统默认铃声
						mediaPlayer
								.setDataSource(RKCloud.context,
										RingtoneManager
												.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					}

					// prepare runs synchronously; any failure is logged and no ring plays.
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception ex) {
					RKCloudLog.w(TAG,
							"playRinging--3--exception, info="
									+ ex.getMessage());
				} finally {
					// Runs after prepare, once the player no longer needs this descriptor.
					close(afd);
				}

				break;

			// Type 1 is the ringback for an outgoing call; it uses the same lookup order as the
			// ring but takes its custom file from getOutCallRing.
			case 1:
				// 播放指定等待音
				RKCloudLog.d(TAG, "----------playRingBack--begin----------");
				resetAudioState();

				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setLooping(true);

				AssetFileDescriptor ringBackAfd = null;
				try {
					boolean executeDefaultSound = true;

					try {
						String outCallRing = RKCloudAVManager.getInstance()
								.getOutCallRing();
						if (!TextUtils.isEmpty(outCallRing)) {
							ringBackAfd = RKCloud.context.getResources().getAssets()
									.openFd(outCallRing);

							if (null != ringBackAfd
									&& null != ringBackAfd.getFileDescriptor()
									&& ringBackAfd.getLength() > 0)
								executeDefaultSound = false;
						}
					} catch (Exception ex) {
						RKCloudLog.w(TAG,
								"playRingBack--1--exception, info="
										+ ex.getMessage());
					}

					try {
						if (executeDefaultSound) {
							// Closes a rejected custom descriptor before the bundled asset
							// replaces it.
							close(ringBackAfd);
							ringBackAfd = RKCloud.context
									.getResources()
									.getAssets()
									.openFd("rkcloud_av_ring.mp3");

							if (null != ringBackAfd
									&& null != ringBackAfd.getFileDescriptor()
									&& ringBackAfd.getLength() > 0)
								executeDefaultSound = false;
						}

					} catch (Exception ex) {
						RKCloudLog.w(TAG,
								"playRingBack--2--exception, info="
										+ ex.getMessage());
					}

					if (!executeDefaultSound) {
						mediaPlayer.setDataSource(
								ringBackAfd.getFileDescriptor(),
								ringBackAfd.getStartOffset(), ringBackAfd.getLength());
					} else {
						// 播放系统默认铃声
						mediaPlayer.setDataSource(RKCloud.context,
								RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					}

					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception e) {
					RKCloudLog.w(TAG,
							"playRingBack--3--exception, info="
									+ e.getMessage());
				} finally {
					close(ringBackAfd);
				}

				RKCloudLog.d(TAG, "----------playRingBack--end----------");
				break;

			// Type 3 plays a one-shot hang-up sound from its own asset with no fallback, so a
			// missing or empty asset means nothing plays.
			case 3:
				// 挂断音
				resetAudioState();
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setLooping(false);
				AssetFileDescriptor hangupAfd = null;
				try {
					hangupAfd = RKCloud.context
							.getResources().getAssets()
							.openFd("rkcloud_av_hangup.mp3");
					if (null != hangupAfd && null != hangupAfd.getFileDescriptor()
							&& hangupAfd.getLength() > 0) {
						mediaPlayer.setDataSource(hangupAfd.getFileDescriptor(),
								hangupAfd.getStartOffset(), hangupAfd.getLength());
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				} catch (IOException e) {
					// Only IOException is caught here; any other exception thrown by the player
					// reaches the caller, with the descriptor still closed by the finally block.
					RKCloudLog.w(TAG,
							"playHandup--exception, info=" + e.getMessage());
				} finally {
					close(hangupAfd);
				}

				break;
			}
			break;
		}
	}
}
