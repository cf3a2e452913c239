/*
 * Runs one audio or video call at a time for the logged-in user. An outgoing call asks the server
 * for a relay address (rs), registers with the native layer, then posts a newCall request. An
 * incoming call arrives as a pushed NCR message and is answered by dialing back through the native
 * layer. The call fields (callState, callId, iaxNo, peerAccount and the rest) are shared by the
 * public API, timer threads, HTTP callbacks and native event callbacks, and most methods that
 * change them are synchronized on the instance. Each ending path reports through sendStateMessage
 * and then calls resetCallState, which puts the state back to IDLE. Call logs go to a per-user
 * database, and callbacks to the app are delivered on the main thread through handler.
 */
package com.calvodor.av;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.rongke.jni.RongKeJNI;
import com.rongke.jni.videoengine.ViERenderer;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives native events through onEvent and pushed server messages through onMessageReceive. Both
 * feed the same call state that the public methods read and write.
 */
public class RKCloudAVManager implements RongKeJNI.StatusListener, RKCloud.MessageCallBack {

	/**
	 * Tag used by every log line in this class.
	 */
	private static final String logTag = RKCloudAVManager.class.getSimpleName();
	
	/**
	 * The one live manager, rebuilt by getInstance when the logged-in user changes and cleared by
	 * release.
	 */
	private static RKCloudAVManager instance;
	
	// 当前用户名称
	private static String userName; 
	
	/**
	 * Native call engine. The constructor initializes it with this instance as its status
	 * listener.
	 */
	private RongKeJNI jni = null;

	// 铃声设置
	private RingSettings ringSettings;

	// 通话状态回调
	private RKCloudAVStateCallBack stateCallBack;

	// 来电与未接来电回调
	private RKCloudAVNewCallCallBack newCallCallBack;

	/**
	 * One-shot timeouts, one per call phase. resetCallState stops any that are non-null and sets
	 * them to null, so none outlives the call it guards.
	 */
	private RegisterTimer registerTimer;
	private NewCallTimer newCallTimer;
	private DialTimer dialTimer;
	private AnswerTimer answerTimer;
	private HangupTimer hangupTimer;
	
	// 通话相关属性
	private int regId = -1; 

	private String callId; // 唯一，一次新的呼叫，callid会改变，在注册的时候需要对应的回调函数消息

	// 如果是呼叫产生的rs，则是呼叫对端的rs，如果是接听产生的，则是呼叫端的rs
	private String rs; 

	// 当呼叫端回调注册接口的时候，iaxNo会有值，挂断的时候rtp协议需要使用该参数
	private int iaxNo = -1; 

	// 呼叫的时候对端账号
	private String peerAccount;
	/**
	 * Uid of the caller on an incoming call, taken from the NCR's src. answer dials it. It stays
	 * null on outgoing calls.
	 */
	private String peerUid;

	// 通话开始的时间
	private long callStartTime = 0;

	// 通话接通的时间
	private long callAnswerTime = 0;

	// 当前通话的呼叫方向
	private int callDirection = -1;

	// 当前通话状态
	private int callState = RKCloudAVCallState.AV_CALL_STATE_IDLE;

	// 是否视频通话
	private boolean isVideoCall = false;

	// 视频通道当前是否打开
	private boolean isCurrVideoOpen = false;

	// 摄像头设置参数
	private int cameraId = -1; // 当前开启的摄像头ID
	/**
	 * 1 means portrait and 0 means landscape. resetCallState sets it back to 1.
	 */
	private int orientation = 1; // 当前手机主摄像头的方向
	/**
	 * Created by initVideoInfo once the native call number is known, and cleared by
	 * resetCallState.
	 */
	private SurfaceView localRenderer;
	private SurfaceView remoteRenderer;
	
	// 音频控制
	private AudioManager audioManager;

	// 当前支持的铃声格式
	private static List<String> ringFormats;
	/**
	 * Capture size and frame rate, shared by all instances. initCaptureParams fills them,
	 * initVideoInfo may swap width and height, and startVideo passes them to the native layer.
	 */
	private static int captureWidth;
	private static int captureHeight;
	private static int captureFrameRate;

	// 通话呼叫时间
	private long dialTime = 0; 

	// 注册超时定时器
	private final class RegisterTimer {

		/**
		 * Created only in start, so start must run before stop.
		 */
		private Timer timer = null;

		public RegisterTimer() {
		}

		/**
		 * Bounds the wait for the register event to 15 s. processRegisterEvent stops this timer
		 * when the event arrives.
		 */
		void start() {
			RKCloudLog.d(logTag, "start---registertimer schedule begin");
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A non-empty peerAccount means the call has not been reset yet. Once
					// resetCallState has run, a late firing does nothing.
					if (!TextUtils.isEmpty(peerAccount)) {
						sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
						RKCloudLog.d(logTag, "start -- registertimer call expire time, callid="+callId);
						resetCallState();
					}
				}
			}, 15000L);
			RKCloudLog.d(logTag, "start---registertimer schedule end");
		}

		void stop() {
			timer.cancel();
			RKCloudLog.d(logTag, "stop---registertimer cancle");
		}
	}

	// 发送呼叫请求的超时定时器
	private final class NewCallTimer {

		private Timer timer = null;

		public NewCallTimer() {
		}

		/**
		 * Bounds the newCall HTTP request to 15 s. The request's response callback stops it.
		 */
		void start() {
			RKCloudLog.d(logTag, "start---requestnewcalltimer schedule begin");
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(peerAccount)) {
						sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
						RKCloudLog.d(logTag, "start -- requestnewcalltimer call expire time, callid="+callId);
						resetCallState();
					}
				}
			}, 15000L);
			RKCloudLog.d(logTag, "start---requestnewcalltimer schedule end");
		}

		void stop() {
			timer.cancel();
			RKCloudLog.d(logTag, "stop---requestnewcalltimer cancle");
		}
	}

	// 呼叫定时器
	private final class DialTimer {

		private Timer timer = null;

		public DialTimer() {
		}

		/**
		 * Limits outgoing ringing to 45 s. The handler starts it when RINGBACK is delivered, and
		 * it is stopped when the call connects (activity 4).
		 */
		void start() {
			RKCloudLog.d(logTag, "start---dialtimer schedule begin");
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(peerAccount)) {
						// Sends an RMC to the callee so its side stops ringing before this side
						// reports that nobody answered.
						pushCallerRejectMessage(peerAccount, callId);
						sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLEE_NO_ANSWER);
						RKCloudLog.d(logTag, "start--dialtimer call expire time, callid="+callId);
						resetCallState();
					}
				}
			}, 45000L);
			RKCloudLog.d(logTag, "start---dialtimer schedule end");
		}

		void stop() {
			timer.cancel();
			RKCloudLog.d(logTag, "stop---dialtimer cancle");
		}
	}

	// 接听定时器
	private final class AnswerTimer {
		private Timer timer = null;

		/**
		 * The Timer is created here rather than in start, so stop also works on an instance that
		 * was never started.
		 */
		public AnswerTimer() {
			timer = new Timer();
		}

		/**
		 * Allows 45 s from answer until the connected event. There is no peerAccount check, so a
		 * firing always reports a timeout and resets.
		 */
		void start() {
			RKCloudLog.d(logTag, "start---answertimer schedule begin");
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLEE_ANSWER_TIMEOUT);
					resetCallState();
				}
			}, 45000L);
			RKCloudLog.d(logTag, "start---answertimer schedule end");
		}

		void stop() {
			timer.cancel();
			RKCloudLog.d(logTag, "stop---answertimer cancle");
		}
	}

	// 挂断定时器
	private final class HangupTimer {

		private Timer timer = null;

		/**
		 * Created on the hangup thread just before jni.hangup.
		 */
		public HangupTimer() {
			timer = new Timer();
		}

		void start() {
			RKCloudLog.d(logTag, "start---hanguptimer schedule begin");
			// 挂断后未收到状态回调时，由定时器保存通话记录并回到空闲状态
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Does nothing if a state event with activity 0 already reset the call within
					// the 2 s.
					if (callState != RKCloudAVCallState.AV_CALL_STATE_IDLE) {
						callState = RKCloudAVCallState.AV_CALL_STATE_HANGUP;
						RKCloudAVCallLog callLog = new RKCloudAVCallLog();
						callLog.realCallId = callId;
						callLog.callType = (callDirection == 0) ? RKCloudAVCallLog.INCOMING_CALL : RKCloudAVCallLog.OUTGOING_CALL;
						callLog.otherAccount = peerAccount;
						// 如果接听过，则记录通话时长，否则，通话时长为0
						callLog.callDuration = (callAnswerTime > 0) ? (int) Math.ceil((System.currentTimeMillis()-callAnswerTime)/ 1000.0) : 0;
						// The log's start time is the moment the log is written, not the
						// callStartTime field.
						callLog.callStartTime = System.currentTimeMillis();
						callLog.realCallStartTime = callAnswerTime;
						callLog.videoCall = isVideoCall;

						// 保存数据库
						saveCallLog(callLog);

						sendStateMessage(callState, RKCloudAVErrorCode.AV_NO_REASON);
						resetCallState();
					}
				}
			}, 2000L);
			RKCloudLog.d(logTag, "start---hanguptimer schedule end");
		}

		void stop() {
			timer.cancel();
			RKCloudLog.d(logTag, "stop--hanguptimer cancle");
		}
	}

	static {
		// Extensions are stored in uppercase because the ring setters compare them with the
		// uppercased suffix of the path.
		ringFormats = new ArrayList<String>();
		ringFormats.add("MP3");
		ringFormats.add("M4A");
		ringFormats.add("WAV");
		ringFormats.add("AMR");
		ringFormats.add("AWB");
		ringFormats.add("WMA");
		ringFormats.add("OGG");
	}

	/**
	 * Shared by all instances. release and the constructor close it, and every call-log method
	 * returns empty or false while it is null.
	 */
	private static CallLogDatabase m_callLogDb;
	
	/**
	 * 构造函数私有化
	 */
	private RKCloudAVManager() {
		// The native engine is initialized before anything else, with this instance as its
		// listener.
		jni = RongKeJNI.getInstance();
		jni.initialize(this, RKCloud.context);

		// set user name
		userName = (!TextUtils.isEmpty(RKCloud.getUserName())) ? RKCloud.getUserName() : "";
		// 打开数据库
		if (!TextUtils.isEmpty(userName)) {
			// The database and audioManager are set up only when a user name is present.
			// setAudioRouting relies on audioManager.
			m_callLogDb = CallLogDatabase.getInstance(RKCloud.context);
			// CallLogDatabase is a shared instance, so it is closed before the database for this user is
			// opened. For user "u1" the file is "rkcloud_avsdk_db_u1".
			m_callLogDb.close();
			m_callLogDb.open(String.format("rkcloud_avsdk_db_%s", userName));

			// Obtained only in this branch, so with no logged-in user audioManager stays null.
			audioManager = (AudioManager) RKCloud.context.getSystemService(Context.AUDIO_SERVICE);
		}

		if (!TextUtils.isEmpty(RKCloud.getUserName())) {
			// Ring settings are kept per user. Without a user they stay null, and the ring getters
			// then return "" while the setters return false.
			ringSettings = new RingSettings(RKCloud.context,RKCloud.getUserName());		
		}
		
		// 初始化部分参数
		cameraId = findCameraId();
		// Without a camera the static capture fields keep whatever values they already held.
		if (-1 != cameraId) {
			initCaptureParams();
		}

		RKCloudLog.d(logTag, "constructor created");
	}
	
	/**
	 * 根据摄像头支持的参数选择采集帧率和分辨率
	 */
	@SuppressLint("NewApi")
	private void initCaptureParams() {
		// Opens the chosen camera once to read what it supports, then releases it.
		Camera camera = null;
		try {
			// 获得Camera对象
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				// Opening by id needs API 9 or later. Older devices open the default camera.
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}

			if (null == camera) {
				return;
			}

			Camera.Parameters cameraParameters = camera.getParameters();
			// 设置支持帧率
			int frameRate = 15;
			// Smallest distance to 15 fps seen so far. It is reused below for the pixel search.
			int diffRate = Integer.MAX_VALUE;
			List<Integer> framerateLists = cameraParameters
					.getSupportedPreviewFrameRates();
			// Picks the frame rate nearest 15, and on a tie keeps the lower one. Example: [10, 20,
			// 30] gives 10 (distance 5), then 20 ties at 5 but is above 15, so 10 stays.
			for (Integer framerate : framerateLists) {
				if (Math.abs(framerate - frameRate) < diffRate) {
					diffRate = Math.abs(framerate - frameRate);
					captureFrameRate = framerate;
				} else if (Math.abs(framerate - frameRate) == diffRate) {
					if (framerate < frameRate) {
						captureFrameRate = framerate;
					}
				}
			}

			// 帧率不能大于15
			if (captureFrameRate > 15) {
				captureFrameRate = 15;
			}

			// 设置分辨率
			int requestPixels = 352 * 288;
			// Restarts the search for the preview size.
			diffRate = Integer.MAX_VALUE;

			List<Camera.Size> sizeLists = cameraParameters.getSupportedPreviewSizes();
			// Picks the size whose pixel count is nearest 352x288 = 101376, and on a tie the
			// smaller one. Example: 320x240 (76800, distance 24576) beats 640x480 (307200,
			// distance 205824).
			for (Camera.Size size : sizeLists) {
				int pixels = size.width * size.height;

				if (Math.abs(pixels - requestPixels) < diffRate) {
					diffRate = Math.abs(pixels - requestPixels);
					captureWidth = size.width;
					captureHeight = size.height;
				} else if (Math.abs(pixels - requestPixels) == diffRate) {
					if (pixels < requestPixels) {
						captureWidth = size.width;
						captureHeight = size.height;
					}
				}
			}
		} catch (Exception exception) {
			// The camera could not be read (in use by another app, say): capture at the requested
			// 352x288 and 15 fps.
			RKCloudLog.w(logTag, "initCaptureParams--exception info=" + exception.getMessage());
			captureFrameRate = 15;
			captureWidth = 352;
			captureHeight = 288;
		} finally {
			if (null != camera) {
				// Released in finally so the camera is not held open for other apps, even after an
				// exception.
				camera.release();
			}
		}

		// 最高分辨率为352x288
		if ((captureWidth * captureHeight) > (352 * 288)) {
			captureWidth = 288;
			captureHeight = 352;
		}
		
		RKCloudLog.d(logTag, String.format("capture camera info:width:%d, height:%d, framerate:%d", captureWidth, captureHeight, captureFrameRate));
	}

	/**
	 * Synchronized, so only one manager is built at a time. It builds a new manager when the
	 * current user name differs, ignoring case, from the one the old manager was built for. An
	 * empty current name keeps the old manager.
	 */
	static synchronized RKCloudAVManager getInstance() {
		if (instance == null) {
			instance = new RKCloudAVManager();
		} else if (!TextUtils.isEmpty(RKCloud.getUserName())) {
			if (!RKCloud.getUserName().equalsIgnoreCase(userName)) {
				instance = new RKCloudAVManager();
			}
		}
		return instance;
	}

	/**
	 * Closes the shared database, resets any active call, and drops the singleton.
	 */
	final void release() {
		if (null != m_callLogDb) {
			m_callLogDb.close();
			m_callLogDb = null;
		}

		resetCallState();
		// Without its database this manager can no longer keep call logs, so the next
		// getInstance builds a new one, even for the same user.
		instance = null;
	}

	/**
	 * Replaces the receiver of new-call and missed-call notifications. The handler reads this
	 * field when each message is delivered.
	 */
	final void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack) {
		this.newCallCallBack = newCallCallBack;
	}

	/**
	 * dial also replaces this field with its own callback.
	 */
	final void setStateCallBack(RKCloudAVStateCallBack stateCallBack) {
		this.stateCallBack = stateCallBack;
	}

	/**
	 * 获取外呼铃声路径
	 * 
	 */
	public String getOutCallRing() {
		// 也有可能外部并非用户登录状态，ringsettings也为空
		if (null == ringSettings)
			return "";
		return ringSettings.getOutCallRing();
	}

	/**
	 * 设置外呼铃声，仅支持ringFormats中的格式
	 */
	public boolean setOutCallRing(String path) {
		// An empty path skips the format check and is stored as is. Otherwise the text after the
		// last dot, uppercased, must be in ringFormats. Example: "ring.mp3" gives "MP3" and is
		// accepted. "ring" has no dot and is rejected. "/sd.card/ring" gives "CARD/RING" and is
		// rejected.
		RKCloudLog.d(logTag, "----------setOutCallRing--begin----------");
		
		if (null == ringSettings) {
			return false;
		}

		// 如果是为空，则不需要检测格式
		if (!TextUtils.isEmpty(path)) {
			// 获取后缀名，并判断该格式是否存在
			int index = path.lastIndexOf(".");
			if (-1 == index) {
				RKCloudLog.w(logTag, "setOutCallRing--unsupport file type.");
				return false;
			} else {
				String suffix = path.substring(index + 1).toUpperCase();
				if (!ringFormats.contains(suffix)) {
					RKCloudLog.w(logTag, "setOutCallRing--unsupport file type.");
					return false;
				}
			}
		}

		ringSettings.setOutCallRing(path);
		RKCloudLog.d(logTag, "----------setOutCallRing--end----------");
		return true;
	}

	/**
	 * 获取来电铃声路径
	 * 
	 */
	public String getInCallRing() {
		// 也有可能外部并非用户登录状态，ringsettings也为空
		if (null == ringSettings) {
			return "";
		}
		
		return ringSettings.getInCallRing();
	}

	/**
	 * 设置来电铃声路径，仅支持ringFormats中的格式
	 */
	public boolean setInCallRing(String path) {
		// Applies the same path and format rules as setOutCallRing.
		RKCloudLog.d(logTag, "----------setInCallRing--begin----------");
	
		if (null == ringSettings) {
			return false;
		}

		// 如果是为空，则不需要检测格式
		if (!TextUtils.isEmpty(path)) {
			// 获取后缀名，并判断该格式是否存在
			int index = path.lastIndexOf(".");
			if (-1 == index) {
				RKCloudLog.w(logTag, "setInCallRing--unsupport file type.");
				return false;
			} else {
				
				String suffix = path.substring(index + 1).toUpperCase();
				if (!ringFormats.contains(suffix)) {
					RKCloudLog.w(logTag, "setInCallRing--unsupport file type.");
					return false;
				}
			}
		}

		ringSettings.setInCallRing(path);
		RKCloudLog.d(logTag, "----------setInCallRing--end----------");
		return true;
	}

	/**
	 * 获取当前通话状态信息，如果当前状态为IDLE，则直接返回空置。
	 */
	public RKCloudAVCallInfo getAVCallInfo() {
		// Returns a fresh snapshot of the fields, so later changes to the call do not show in it.
		if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			return null;
		}
		RKCloudAVCallInfo callInfo = new RKCloudAVCallInfo();
		callInfo.peerAccount = peerAccount;
		// callDirection 1 marks an outgoing call. 0 (incoming) and -1 both give false.
		callInfo.isCaller = (callDirection == 1);
		callInfo.callState = callState;
		callInfo.callStartTime = callStartTime;
		callInfo.callAnswerTime = callAnswerTime;
		callInfo.isVideoCall = isVideoCall;
		callInfo.isCurrVideoOpen = isCurrVideoOpen;
		return callInfo;
	}

	/**
	 * 呼叫好友,需要传入被呼叫方用户名。
	 * @param calleeAccount 被叫号码
	 * @param isVideoCall 是否视频通话
	 * @param callBack 通话状态回调
	 */
	public synchronized void dial(String calleeAccount, boolean isVideoCall, RKCloudAVStateCallBack callBack) {
		// Synchronized with the event handlers, so a dial cannot overlap with processing of an
		// incoming NCR. Each rejection reports HANGUP with an error code through the given
		// callback on the calling thread and leaves the call state untouched.
		RKCloudLog.d(logTag, "----------dial--begin----------");
		// Rejects empty accounts and accounts longer than 50 characters. With a null callback it
		// returns without reporting anything.
		if (TextUtils.isEmpty(calleeAccount) || calleeAccount.length() > 50 || null == callBack) {
			RKCloudLog.w(logTag, "dial--callee account can not be null, and statecallback is not be null also.");
			if (null != callBack) {
				callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 3);
			}
			return;
		}

		// Lowercased with Locale.US, so stored accounts and log lookups do not depend on case or
		// on the device locale.
		String calleeAccountTemp = calleeAccount.toLowerCase(Locale.US);
		
		// 判断SDK是否已经初始化
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(logTag, "dial--SDK has not been initialized.");
			callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 4);
			return;
		}

		// 判断当前是否正在呼叫自己
		if (calleeAccountTemp.equalsIgnoreCase(RKCloud.getUserName())) {
			RKCloudLog.w(logTag, "dial--forbid dial to yourself.");
			callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CANNOT_CALL_OWN);
			return;
		}

		// 如果有呼叫正在处理，则直接返回呼叫失败
		if (callState != RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			RKCloudLog.d(logTag, String.format("dial--cur state is %d,so return", callState));
			callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 8);
			return;
		}

		// 如果有会议正在处理，也需要回调给上层，UI需要根据不同的错误码给用户提示
		int iaxNo = jni.getCurrentCallno();
		// A non-negative native call number means the native layer already holds a session, so the
		// dial is refused even though this manager is idle.
		if (iaxNo >= 0) { // 正在通话或者正在开会
			int errorCode;

			// 如果有呼叫正在处理，则直接返回呼叫失败
			if (callState != RKCloudAVCallState.AV_CALL_STATE_IDLE) {
				errorCode = 8;
				RKCloudLog.w(logTag, String.format("dial--curr time has av call, iaxNo=%d, so return.", iaxNo));
			} else {
				errorCode = 9;
				RKCloudLog.w(logTag, String.format("dial--curr time has meeting, iaxNo=%d, so return.", iaxNo));
			}
			
			callBack.onStateCallBack(RKCloudAVCallState.AV_CALL_STATE_HANGUP, errorCode);
			return;
		}

		// Points the native listener back at this instance before a new call starts.
		jni.changeListener(this, RKCloud.context);
		// State changes for this call go to the dialer's callback.
		stateCallBack = callBack;

		// 初始化与通话呼叫相关的参数
		peerAccount = calleeAccountTemp;
		this.isVideoCall = isVideoCall;
		isCurrVideoOpen = isVideoCall;
		callStartTime = System.currentTimeMillis();

		// callDirection is 1 for outgoing, 0 for incoming and -1 for no call. resetCallState and
		// the hangup paths branch on it.
		callDirection = 1;
		callState = RKCloudAVCallState.AV_CALL_STATE_PREPARING;
		// Cleared to 0 by resetCallState.
		dialTime = System.currentTimeMillis();

		// 请求注册信息，并且回调相关注册信息
		requestRs(peerAccount);
		// PREPARING is reported directly on the caller's thread. Later states come through
		// handler, so they can arrive on the main thread after this returns.
		callBack.onStateCallBack(callState, RKCloudAVErrorCode.AV_NO_REASON);
		RKCloudLog.d(logTag, "----------dial--end----------");
	}

	/**
	 * 接听电话
	 */
	public synchronized void answer() {
		// Works only on a ringing or connecting call. IDLE and ANSWER both return at once without
		// a callback.
		RKCloudLog.d(logTag, "----------answer--begin----------");

		// 判断当前接听的时间是否适当
		if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			RKCloudLog.d(logTag, "answer--current call status has been idle.");
			return;
		} else if (RKCloudAVCallState.AV_CALL_STATE_ANSWER == callState) {
			RKCloudLog.d(logTag, "answer--current call status has been answered.");
			return;
		}

		// Makes this instance the native listener again before the native dial.
		jni.changeListener(this, RKCloud.context);

		// 初始化接听定时器
		answerTimer = new AnswerTimer();
		// Stopped by the connected event (activity 4). If that event does not come within 45 s,
		// the call ends with an answer timeout.
		answerTimer.start();

		// 这里需要异步操作，否则界面会卡顿
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The state is checked again on the worker thread because a hangup or RMC may have
				// reset the call in the meantime.
				if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
					RKCloudLog.d(logTag, "answer--real--current call status has been idle.");
					return;
				} else if (-1 != iaxNo) {
					RKCloudLog.d(logTag, "answer--real--current call status has been answered.");
					return;
				}

				// The literal callId "null" sends "/nortp". Otherwise callId "abc" and peerUid
				// "42" give "[mobile@abc]42". processStateEvent parses the callId back out of this
				// form on the caller's side.
				String cmd = "null".equals(callId) ? "/nortp" : String.format("[mobile@%s]%s", callId, peerUid);
				// Answering dials the caller's uid through the caller's rs with "uid:pwd"
				// credentials. The returned call number is what hangup, mute and the video methods
				// act on.
				iaxNo = jni.dail(peerUid, rs, String.format("%s:%s", RKCloud.getUid(), RKCloud.getPwd()), cmd, "");

				// The password is masked in the log.
				RKCloudLog.d(logTag, String.format("answer--callerUid=%s,rs=%s,userinfo=%s,cmd=%s, iaxno=%s",
						peerUid, rs, RKCloud.getUid() + ":******", cmd, iaxNo));
			}
		}).start();

		RKCloudLog.d(logTag, "----------answer--end----------");
	}

	/**
	 * 结束通话
	 */
	public synchronized void hangup() {
		RKCloudLog.d(logTag, "----------hangup--begin----------");

		// With a native call open, the native hangup runs on a background thread. The activity 0
		// state event then logs and resets the call. If that event does not come, the 2 s hangup
		// timer does it instead.
		if (-1 != iaxNo) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// iaxNo is read again because a state event may have reset it before the
					// thread ran.
					if (-1 != iaxNo) {
						hangupTimer = new HangupTimer();
						hangupTimer.start();
						
						RKCloudLog.w(logTag, String.format("hangup--iaxNo=%s", iaxNo));
						jni.hangup(iaxNo);
					}
				}
			}).start();
		} else {
			// 如果callid都没有，则直接重置状态即可，不需要向服务器推送信息
			if (!TextUtils.isEmpty(callId)) {
				// Outgoing without a native call: the callee is told with an RMC only while it is
				// ringing (RINGBACK). A missed-call log is always saved as an outgoing log of 0
				// seconds.
				if (callDirection == 1) {
					if (RKCloudAVCallState.AV_CALL_STATE_RINGBACK == callState) { // 去电的响铃阶段
						pushCallerRejectMessage(peerAccount, callId);
					}

					RKCloudAVCallLog callLog = new RKCloudAVCallLog();
					callLog.realCallId = callId;
					callLog.callType = RKCloudAVCallLog.OUTGOING_CALL;
					callLog.otherAccount = peerAccount;
					callLog.callDuration = 0;
					callLog.callStartTime = callStartTime;
					callLog.realCallStartTime = 0;
					callLog.videoCall = isVideoCall;

					// 保存数据库
					saveCallLog(callLog);
				} else if (callDirection == 0 ){
					// Incoming that was never answered: the caller is sent an RJC with the reject
					// cause.
					pushCalleeRejectMessage(peerAccount, callId, RKCloudAVErrorCode.AV_CALLEE_REJECT);
					
					RKCloudAVCallLog callLog = new RKCloudAVCallLog();
					callLog.realCallId = callId;
					callLog.callType = RKCloudAVCallLog.INCOMING_CALL;
					callLog.otherAccount = peerAccount;
					callLog.callDuration = 0;
					callLog.callStartTime = callStartTime;
					callLog.realCallStartTime = 0;
					callLog.videoCall = isVideoCall;

					// 保存数据库
					saveCallLog(callLog);
				}
			}
			
			// When callDirection is -1 no state is reported, but the reset below still runs.
			if (callDirection == 1) {
				sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLER_CANCEL);
			} else if (callDirection == 0) {
				sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLEE_REJECT);
			}
			
			resetCallState();
		}
		RKCloudLog.d(logTag, "----------hangup--end----------");
	}

	/**
	 * 初始化视频渲染视图，并根据方向调整采集宽高
	 */
	public synchronized void initVideoInfo() {
		// Does nothing until a native call number exists. The remote view is handed to the native
		// layer for that call.
		RKCloudLog.d(logTag, "----------initVideoInfo--begin----------");
		
		int width;
		int height;
		if (-1 != iaxNo) {
			localRenderer = ViERenderer.CreateLocalRenderer(RKCloud.context);
			remoteRenderer = ViERenderer.CreateRemoteRenderer(RKCloud.context,false);
			// 把远端渲染视图传给RTP
			jni.AddRemoteRenderer(iaxNo, remoteRenderer);
			
			// 根据主摄像头的方向，重新设置宽高
			width = Math.min(captureWidth, captureHeight);
			height = Math.max(captureWidth, captureHeight);
			if (orientation == 1) {
				captureWidth = width;
				captureHeight = height;
			} else {
				captureWidth = height;
				captureHeight = width;
			}
		}
		RKCloudLog.d(logTag, "----------initVideoInfo--end----------");
	}

	public synchronized SurfaceView getLocalRenderer() {
		return localRenderer;
	}

	public synchronized SurfaceView getRemoteRenderer() {
		return remoteRenderer;
	}

	/**
	 * 开启视频
	 */
	public synchronized void startVideo() {
		// Only works while a native call exists. The stored capture size and rate are sent before
		// video starts.
		RKCloudLog.d(logTag, "----------startVideo--begin----------");
		
		if (-1 != iaxNo) {
			RKCloudLog.d(logTag, String.format("startVideo--capture config info: width:%d, height:%d, framerate:%d",
					captureWidth, captureHeight, captureFrameRate));
			jni.ConfigVideo(iaxNo, captureWidth, captureHeight,captureFrameRate);
			jni.StartVideo(iaxNo, 5);
		}
		RKCloudLog.d(logTag, "----------startVideo--end----------");
	}

	/**
	 * 关闭视频
	 */
	public synchronized void stopVideo() {
		// isCurrVideoOpen is cleared before the native stop. A later control event with value 4
		// then finds it false and sends no second VIDEO_STOP.
		if (-1 != iaxNo && isCurrVideoOpen) {
			isCurrVideoOpen = false;
			jni.StopVideo(iaxNo, 4);
		}
	}

	/**
	 * 设置采集视频时的横竖屏参数
	 */
	public synchronized void setOrientation(boolean isLandscape) {
		// Portrait maps to 1 (the default) and landscape to 0. initVideoInfo and setCamera read this
		// value.
		orientation = isLandscape ? 0 : 1;
	}

	/**
	 * 切换摄像头
	 */
	public synchronized void setCamera(int cameraId) {
		// Needs an active native call, a camera id of 0 or 1, and camera hardware. Otherwise it
		// only logs and returns.
		RKCloudLog.d(logTag, "----------setCamera--begin----------");
		if (-1 == iaxNo) {
			RKCloudLog.w(logTag, "setCamera--current time has not call.");
			return; // 当前没有呼叫，无需切换
		}

		if ((1 != cameraId)
				&& (0 != cameraId)) {
			RKCloudLog.w(logTag, "setCamera--param is error.");
			return;
		}

		if (!hasCameraHardware()) {
			RKCloudLog.w(logTag, "setCamera--has not camera hardware.");
			return;
		}

		RKCloudLog.d(logTag, String.format("setCamera--iaxno=%s,cameraId=%s",
                iaxNo, cameraId));
		jni.SetCamera(iaxNo, cameraId, orientation);

		// 根据方向和摄像头计算旋转角度
		int rotation = 0;
		// Example: in portrait, camera 1 is rotated 270 and camera 0 is rotated 90. In landscape
		// the rotation is 0.
		switch (orientation) {
		case 1:
			if (1 == cameraId) {
				rotation = 270;
			} else if (0 == cameraId) {
				rotation = 90;
			} else {
				rotation = 0;
			}
			break;

		case 0:
			rotation = 0;
			break;

		default:
			rotation = 0;
			break;
		}

		jni.SetRotation(rotation);
		// Stored only after the native switch was requested.
		this.cameraId = cameraId;
		RKCloudLog.d(logTag, "----------setCamera--end----------");
	}

	/**
	 * 静音接口
	 */
	public synchronized void mute(final boolean isMute) {
		// The native mute runs on a worker thread. isMute true sends 1 and false sends 0.
		RKCloudLog.d(logTag, "----------mute--begin----------");
		
		if (-1 == iaxNo) {
			return; // 无当前呼叫，静音无操作
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (-1 == iaxNo) {
					return; // 无当前呼叫，静音无操作
				}
				
				RKCloudLog.d(logTag, String.format("mute--iaxno=%s, mutestatus=%s", iaxNo, isMute));
				
				jni.mute(iaxNo, isMute ? 1 : 0);
			}
		}).start();
		RKCloudLog.d(logTag, "----------mute--end----------");
	}

	// 用于发送当前呼叫状态，外部监听
	private synchronized void sendStateMessage(int callStateTemp,
			int errorCodeTemp) {
		// The message keeps its default what of 0, so the handler treats it as a state change:
		// arg1 holds the state and arg2 the error code.
		Message msg = handler.obtainMessage();
		msg.arg1 = callStateTemp;
		msg.arg2 = errorCodeTemp;
		handler.sendMessage(msg);
	}

	// 用于发送新来电的回调
	private synchronized void sendNewCallMessage(Object isVideo) {
		// obj carries the video flag, which the handler casts to Boolean for onNewCall.
		Message msg = handler.obtainMessage();
		msg.arg1 = RKCloudAVCallState.AV_CALL_STATE_RINGIN; // 来电显示
		msg.arg2 = RKCloudAVErrorCode.AV_NO_REASON;
		msg.obj = isVideo;
		handler.sendMessage(msg);
	}

	/**
	 * 设置音频模式
	 */
	private void setAudioRouting(boolean isHandFree) {
		// true sets a call audio mode (MODE_IN_COMMUNICATION above API 10, MODE_IN_CALL below)
		// with the speaker off. false goes back to MODE_NORMAL. It needs audioManager, which the
		// constructor sets only when a user is logged in.
		if (isHandFree) { 
			audioManager.setSpeakerphoneOn(false);
			int mode = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? AudioManager.MODE_IN_COMMUNICATION
					: AudioManager.MODE_IN_CALL;
			if (audioManager.getMode() != mode) { // 如果无需改变，则无需设置
				audioManager.setMode(mode);
			}
		} else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
		}
	}

	// 发起请求网关RS
	private synchronized void requestRs(String userName) {
		// Asks the server for the relay address of the callee. The response drives the rest of the
		// dial: a status of 0 ends the call, and any other status registers with the native layer.
		RKCloudLog.d(logTag, "----------getRs--begin----------");
		
		Request request = new Request(AVRequestType.GET_RS,
							RKCloud.getAPIHost(), "/2.0/getRs.do");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("dest", userName);
		request.params = params;
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				// 通话已取消则不再处理
				if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
					RKCloudLog.w(logTag, "getRs--Call has been cancel.");
					return;
				}

				int resultCode = result.getResultCode();
				if (resultCode == 0) {
					try {
						JSONObject object = new JSONObject(result.getJsonResult());
						
						// A missing status counts as 0, which takes the cancel path.
						int status = object.has("status") ? Integer.parseInt(object.getString("status")) : 0;
						
						// 生成唯一ID
						int randomValue = new Random().nextInt(99);
						if (randomValue < 10) {
							callId = String.format("%s-%s-0%d", RKCloud.getUid(), System.currentTimeMillis(), randomValue);
						} else {
							callId = String.format("%s-%s-%d", RKCloud.getUid(), System.currentTimeMillis(), randomValue);
						}
						RKCloudLog.d(logTag, "----------mCallIdmCallIdmCallIdmCallIdmCallId---------->"+callId);
						
						if (status == 0) { // 不需要继续新呼叫，取消
							RKCloudAVCallLog callLog = new RKCloudAVCallLog();
							callLog.realCallId = callId;
							callLog.callType = RKCloudAVCallLog.OUTGOING_CALL;
							callLog.otherAccount = peerAccount;
							callLog.callDuration = 0;
							callLog.callStartTime = System.currentTimeMillis();
							callLog.realCallStartTime = 0;
							callLog.videoCall = isVideoCall;

							// 保存数据库
							saveCallLog(callLog);

							sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLEE_UNLINE);
							resetCallState();
						} else { // 需要新呼叫，发起注册请求
							
							// A missing rs is sent as "" to the native register call.
							rs = object.has("rs") ? object.getString("rs") : "";
							
							// 注册超时定时器
							registerTimer = new RegisterTimer();
							// Armed before the native register call, so even an immediate failure
							// is bounded.
							registerTimer.start();

							// 向RTP服务器注册
							regId = jni.register(callId, RKCloud.getUid(), RKCloud.getPwd(), rs);
							RKCloudLog.d(logTag, String.format(
											"getRs--register info: username=%s, useruid=%s, pwd=%s, callId=%s, rs=%s, regid=%s",
											RKCloud.getUserName(), RKCloud.getUid(), "******", callId, rs, regId));
						}
					} catch (JSONException jsonexception) {
						jsonexception.printStackTrace();
					}
				} else { // 请求出错，也需要取消通话，并且根外部类进行回调
					sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
					resetCallState();
				}
			}
		};
		RKCloud.rkCloudHttpKit.multiVoiceRequest(request); // 需要将该消息加入等待队列
		RKCloudLog.d(logTag, "----------getRs--end----------");
	}

	// 发送呼叫请求
	private synchronized void sendNewCall() {
		// Sends the call invitation to the callee. The newCall timer is armed right after the
		// request is queued and stopped by the response, whatever its result.
		RKCloudLog.d(logTag, "----------newCall--begin----------");
		Request request = new Request(AVRequestType.NEW_CALL, RKCloud.getAPIHost(), "/2.0/newCall.do");
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("rs", rs);
		params.put("dest", peerAccount);
		params.put("id", callId);
		// The video flag is sent as "1" or "0".
		params.put("isvideo", (isVideoCall) ? "1" : "0");
		request.params = params;
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				// The timer is stopped before the IDLE check, so a late response also ends the 15
				// s wait.
				if (newCallTimer != null) {
					newCallTimer.stop();
				}

				// 通话已取消则不再处理
				if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
					RKCloudLog.w(logTag, "newCall--Call has been cancel");
					return;
				}

				int resultCode = result.getResultCode();
				// Success moves the call to RINGBACK. When the handler delivers that state it
				// starts the ringback tone and the dial timer.
				if (resultCode == 0) {
					RKCloudLog.d(logTag, "newCall--send sucess.");

					// 呼叫成功,修改状态
					callState = RKCloudAVCallState.AV_CALL_STATE_RINGBACK;
					sendStateMessage(callState, RKCloudAVErrorCode.AV_NO_REASON);
				} else if (1006 == resultCode){
					sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, 5);
					resetCallState();
				} else {
					RKCloudLog.d(logTag, "newCall--send failed, errorcode="+resultCode);

					// 未发送出去 保存呼叫日志
					RKCloudAVCallLog callLog = new RKCloudAVCallLog();
					callLog.realCallId = callId;
					callLog.callType = RKCloudAVCallLog.OUTGOING_CALL;
					callLog.otherAccount = peerAccount;
					callLog.callDuration = 0;
					callLog.callStartTime = System.currentTimeMillis();
					callLog.realCallStartTime = 0;
					callLog.videoCall = isVideoCall;

					// 保存数据库
					saveCallLog(callLog);
					sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
					resetCallState();
				}
			}
		};

		RKCloud.rkCloudHttpKit.avRequest(request); // 需要将该消息加入等待队列

		newCallTimer = new NewCallTimer();
		newCallTimer.start();
		
		RKCloudLog.d(logTag, "----------newCall--end----------");
	}

	/**
	 * callState goes to IDLE first, so timers, HTTP callbacks and native events that check for
	 * IDLE ignore this call from here on. Timer.cancel may be called from a timer's own task,
	 * which happens when a timeout calls this method.
	 */
	private synchronized void resetCallState() {
		callState = RKCloudAVCallState.AV_CALL_STATE_IDLE;

		// 停止定时器
		if (registerTimer != null) {
			registerTimer.stop();
			registerTimer = null;
		}
		if (dialTimer != null) {
			dialTimer.stop();
			dialTimer = null;
		}
		if (answerTimer != null) {
			answerTimer.stop();
			answerTimer = null;
		}
		if (newCallTimer != null) {
			newCallTimer.stop();
			newCallTimer = null;
		}
		if (hangupTimer != null) {
			hangupTimer.stop();
			hangupTimer = null;
		}

		// 只有去电会注册，需要注销
		if (callDirection == 1) {
			if (-1 != regId) {
				RKCloudLog.d(logTag, "switchToIdle--outgoing call unregister. regId=" + regId);
				// regId is passed by value because the field is set to -1 further down in this
				// method.
				unregister(regId);
			}
		}

		RingPlayer.getInstance().stopPlaying();

		setAudioRouting(false); // 恢复到手机默认播放模式

		peerAccount = null;
		peerUid = null;
		callDirection = -1;
		callId = null;
		callStartTime = 0;
		callAnswerTime = 0;

		rs = null;
		iaxNo = -1;
		regId = -1;
		isVideoCall = false;
		isCurrVideoOpen = false;

		// The default camera is chosen again and the orientation set back to portrait, so the next
		// call starts from the same settings.
		cameraId = findCameraId();
		localRenderer = null;
		remoteRenderer = null;
		orientation = 1;

		dialTime = 0;
	}

	/**
	 * 判断当前手机是否有摄像头
	 */
	private static boolean hasCameraHardware() {
		// Returns false when there is no context as well as when the device reports no camera
		// feature.
		if ((null != RKCloud.context)
				&& (RKCloud.context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取摄像头的ID，如果只有一个摄像头，则返回0；多个摄像头，则返回1
	 */
	@SuppressLint("NewApi")
	private static int findCameraId() {
		// 如果没有摄像头，则返回-1
		if (hasCameraHardware()) {
			// With more than one camera it returns 1, otherwise 0, and -1 when there is no camera
			// at all.
			if (Camera.getNumberOfCameras() > 1) {
				return 1;
			}
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * 注销注册
	 */
	private synchronized void unregister(final int regId) {
		// The native unregister runs on a worker thread. regId is passed as a parameter, so the
		// value survives when the caller clears the field.
		RKCloudLog.d(logTag, "----------unRegister--begin----------");
		new Thread(new Runnable() {
			@Override
			public void run() {
				RKCloudLog.d(logTag, String.format("unRegister--regId=%s",regId));
				jni.unregister(regId);
			}
		}).start();
		
		RKCloudLog.d(logTag, "----------unRegister--end----------");
	}
	
	/**
	 * Called by the native layer. Type 0 is register, 1 is state and 4 is control. Type 3 and any
	 * other type are ignored.
	 */
	@Override
	public void onEvent(int eventType, String eventInfo) {
		RKCloudLog.i(logTag, String.format("onEvent--type=%s,json=%s", eventType, eventInfo));
		switch (eventType) {
			// 注册回调
			case 0:
				processRegisterEvent(eventInfo);
				break;
			// 状态回调
			case 1:
				processStateEvent(eventInfo);
				break;
			case 3:
				break;
			// 控制回调
			case 4:
				processControlEvent(eventInfo);
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * 处理register 注册成功以后的消息
	 */
	private synchronized void processRegisterEvent(String eventStr) {
		// Only acts on a call that is still in progress. The register timer is stopped first. A
		// reply of 0 goes on to newCall, and any other reply or parse failure ends the call with
		// AV_CALL_OTHER_FAIL.
		RKCloudLog.d(logTag, "----------processRegisterEvent--begin----------");
		
		// 判断当前呼叫是否被取消，如果被取消，则无需发送newcall
		if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			RKCloudLog.d(logTag, "processRegisterEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(logTag, new StringBuilder()
	            .append("processRegisterEvent--eventstring=")
	            .append(eventStr)
	            .toString());

		if (null != registerTimer) {
			registerTimer.stop();
			registerTimer = null;
		}

        try {
        	int reply = new JSONObject(eventStr).getInt("reply");
        	
        	RKCloudLog.d(logTag, new StringBuilder()
                .append("processRegisterEvent--register result=")
                .append(reply)
                .toString());

	        if (0 == reply) {
	            sendNewCall(); // 呼叫端注册成功后开始发起newcall
	        } else {
	        	sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
				resetCallState();
	        }
        } catch (Exception e) {
        	sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			resetCallState();
        	RKCloudLog.w(logTag, new StringBuilder()
            			.append("processRegisterEvent--exception info=")
            			.append(e.getMessage())
            			.toString());
        }
        
        RKCloudLog.d(logTag, "----------processRegisterEvent--end----------");
	}

	/**
	 * 处理状态回调，一般直接发送通知，外部可以根据通知进行内容填充。
	 */
	private synchronized void processStateEvent(String eventStr) {
		// Events for a call that has already been reset are dropped. An exception while parsing or
		// handling the event ends the call with AV_CALL_OTHER_FAIL.
		RKCloudLog.d(logTag, "----------procesStateEvent--begin----------");
		
		// 当前无通话则忽略
		if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			RKCloudLog.d(logTag, "procesStateEvent--current call status has idle.");
			return;
		}
		RKCloudLog.d(logTag, new StringBuilder()
        			.append("procesStateEvent--eventStr: ")
        			.append(eventStr)
        			.toString());
		
		// Brackets are swapped for ^ and * before parsing. Example: peername "[mobile@abc]42"
		// becomes "^mobile@abc*42", so the callId can be cut out below.
		eventStr = eventStr.replace("[", "^").replace("]", "*");
        try {
        	JSONObject jsonObject = new JSONObject(eventStr);
            int activity = jsonObject.has("activity") ? jsonObject.getInt("activity") : -1;
            // Each state event overwrites iaxNo, and an event without callNo sets it to -1.
            iaxNo = jsonObject.has("callNo") ? jsonObject.getInt("callNo") : -1;
            RKCloudLog.d(logTag, new StringBuilder()
            		.append("procesStateEvent--iaxNo=")
            		.append(iaxNo)
            		.toString());
            
            // activity 2 is the caller receiving the callee's dial-back, 4 means connected, and 0
            // means ended. Other values change nothing but iaxNo.
            switch (activity) {
            	case 2:
            		String peerName = jsonObject.has("peername") ? jsonObject.getString("peername") : "";
            		// "^mobile@abc*42" split on "*" gives "^mobile@abc", and splitting that on "@"
            		// gives "abc". A peername without "@" throws, and the catch ends the call.
            		String[] eventStrings = peerName.split("\\*");
                	String peerCallId = eventStrings[0].split("@")[1];
	            
	                // 对端callid与当前callid相同时接听
	                if (!TextUtils.isEmpty(peerCallId) && peerCallId.equals(callId)) {
	                	RKCloudLog.d(logTag, String.format("procesStateEvent--curr callid=%s, remote callId=%s", callId, peerCallId));
	
	                	new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						if (-1 != iaxNo) {
	    	    					RKCloudLog.d(logTag, String.format("procesStateEvent--answer iaxno=%s", iaxNo));
	    							jni.answer(iaxNo);
	    						}
	    					}
	    				}).start();
	                	break;
	                }
	                // A dial-back carrying another callId is dropped with no further processing.
	                return;
	            case 4:
	                // 通话已接通
	            	if (!TextUtils.isEmpty(callId)) {
	                    // The outgoing dial timer or the incoming answer timer is stopped so it
	                    // cannot end a call that is now connected.
	                    if (callDirection == 1) {
	                        if (dialTimer != null) {
	                            dialTimer.stop();
	                            dialTimer = null;
	                        }
	                    } else if (callDirection == 0) {
	                        // 停止接通定时器
	                        if (answerTimer != null) {
	                            answerTimer.stop();
	                        }
	                    }
	                    
	                    RingPlayer.getInstance().stopPlaying();
	
	                    // Audio switches to call mode at the moment of connection and goes back to
	                    // normal in resetCallState.
	                    setAudioRouting(true);
	                    callState = RKCloudAVCallState.AV_CALL_STATE_ANSWER;
	                    callAnswerTime = System.currentTimeMillis();
	                    sendStateMessage(callState, RKCloudAVErrorCode.AV_NO_REASON);
	               }
	                break;
	
	            // The call ended on the native side. The pending hangup timer is stopped so the
	            // log below is written only once.
	            case 0:
	                if (hangupTimer != null) {
	                    hangupTimer.stop();
	                }
	
	                callState = RKCloudAVCallState.AV_CALL_STATE_HANGUP;
	
	                RKCloudAVCallLog callLog = new RKCloudAVCallLog();
	                callLog.realCallId = callId;
	                callLog.callType = (callDirection == 0) ? RKCloudAVCallLog.INCOMING_CALL : RKCloudAVCallLog.OUTGOING_CALL;
	                callLog.otherAccount = peerAccount;
	                // 如果接听过，则记录通话时长，否则，通话时长为0
	                callLog.callDuration = (callAnswerTime > 0) ? (int) Math.ceil((System.currentTimeMillis() - callAnswerTime) / 1000.0) : 0;
	                callLog.callStartTime = System.currentTimeMillis();
	                callLog.realCallStartTime = callAnswerTime;
	                callLog.videoCall = isVideoCall;

	                // 保存数据库
	                saveCallLog(callLog);

	                sendStateMessage(callState, RKCloudAVErrorCode.AV_NO_REASON);
	                break;
            }

            // 通话结束后，需要释放资源
            if (callState == RKCloudAVCallState.AV_CALL_STATE_HANGUP) {
            	// Only activity 0 sets HANGUP, so only that case resets here.
            	RKCloudLog.d(logTag, "procesStateEvent--Call has been hangup. so free some contents.");
            	resetCallState();
            }
        } catch (Exception exception) {
        	RKCloudLog.d(logTag, new StringBuilder()
        			.append("procesStateEvent--exception info=")
        			.append(exception.getMessage())
        			.toString());
        	sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			resetCallState();
        }
        
        RKCloudLog.d(logTag, "----------procesStateEvent--end----------");
	}

	/**
	 * 处理控制回调，如视频打开与关闭的通知
	 */
	private synchronized void processControlEvent(String eventStr) {
		// Only events of type 1 change anything. Value 1 reports VIDEO_INIT, 2 reports VIDEO_START
		// and 4 reports VIDEO_STOP. A JSON error is only logged and the call goes on.
		RKCloudLog.d(logTag, "----------processControlEvent--begin----------");
		
		// 当前无通话则忽略
		if (callState == RKCloudAVCallState.AV_CALL_STATE_IDLE) {
			RKCloudLog.d(logTag, "procesStateEvent--current call status has idle.");
			return;
		}
		
		RKCloudLog.d(logTag, new StringBuilder()
    			.append("processControlEvent--eventStr： ")
    			.append(eventStr)
    			.toString());
		
		try {
            JSONObject object = new JSONObject(eventStr);
            
            int reason = object.getInt("type");
            int status = object.getInt("value");

        	if (1 == reason) {
                switch (status) {
                    case 1:
                        sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_INIT, RKCloudAVErrorCode.AV_NO_REASON);
                        break;
                    case 2:
                        // 判断当前视频状态，避免重复发送视频打开通知
                    	isVideoCall = true;
                        if (!isCurrVideoOpen) {
                        	isCurrVideoOpen = true;
                            sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_START, RKCloudAVErrorCode.AV_NO_REASON);
                        }
                        break;
                    case 4:
                       if (isCurrVideoOpen) {
                           isCurrVideoOpen = false;
                           sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_STOP, RKCloudAVErrorCode.AV_NO_REASON);
                       }
                        break;
                }
            }
		} catch (JSONException e) {
			RKCloudLog.e(logTag, new StringBuilder()
					.append("processControlEvent--exception info： ")
					.append(eventStr)
					.toString());
		}

		RKCloudLog.d(logTag, "----------processControlEvent--end----------");
	}

	/**
	 * 呼叫端在响铃阶段取消通话，则向被叫方推送信息
	 */
	private synchronized void pushCallerRejectMessage(String strDest, String strCallId) {
		// Tells the callee that the caller cancelled. Without a callId there is nothing to cancel,
		// so nothing is sent.
		RKCloudLog.d(logTag, "----------pushCallerRejectMessage--begin----------");
		
		if (TextUtils.isEmpty(strCallId)) {
			RKCloudLog.d(logTag, "pushCallerRejectMessage-- curr callId has null");
			return;
		}
		
		RMC rmc = new RMC();
		rmc.callId = strCallId;
		// Push message times are in seconds. Receivers multiply them by 1000 for call logs.
		rmc.time = System.currentTimeMillis() / 1000L;
		rmc.srcname = RKCloud.getUserName();
		rmc.src = RKCloud.getUid();
		rmc.isVideoCall = isVideoCall;

		sendAVPushMessage(strDest, rmc);
		RKCloudLog.d(logTag, "----------pushCallerRejectMessage--end----------");
	}

	/**
	 * 被叫方拒绝、忙碌或接听超时时，向呼叫方推送拒绝信息
	 */
	private synchronized void pushCalleeRejectMessage(String strDest, String strCallId, int nErrorCode) {
		// Unlike the caller-side message, this is sent even when strCallId is empty.
		RKCloudLog.d(logTag, "----------pushCalleeRejectMessage--begin----------");

		RJC rjc = new RJC();
		rjc.callId = strCallId;
		rjc.time = System.currentTimeMillis() / 1000L;
		rjc.srcname = RKCloud.getUserName();
		rjc.src = RKCloud.getUid();
		rjc.cause = nErrorCode;

		sendAVPushMessage(strDest, rjc);
		RKCloudLog.d(logTag, "----------pushCalleeRejectMessage--end----------");
	}

	// 发送音视频推送信息
	private synchronized void sendAVPushMessage(final String strDest, final AVPushMsg msg) {
		// Sent as a POST with the message JSON as text and its type. The response is only logged,
		// and no retry is made.
		RKCloudLog.d(logTag, "----------sendAVPushMessage--begin----------");
		Request request = new Request(AVRequestType.PUSH_MESSAGE,
							RKCloud.getAPIHost(), "/2.0/pushMessage.do");
		request.method = Request.Method.POST;
				
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("dest", strDest);
		requestParams.put("text", msg.getJson());
		requestParams.put("type", msg.getType());
		request.params = requestParams;

		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}

			@Override
			public void onThreadResponse(Result result) {
				RKCloudLog.d(logTag, String.format("SEND_AV_PUSH_MSG--result=%s, json=%s", result.getResultCode(), msg.getJson()));
			}
		};

		RKCloud.rkCloudHttpKit.avRequest(request); // 需要将该消息加入等待队列
		RKCloudLog.d(logTag, "----------sendAVPushMessage--end----------");
	}

	// 接收推送消息
	@Override
	public void onMessageReceive(ArrayList<String> receivedMsgs) {
		// Null or empty batches are ignored. The rest are copied into a new list before
		// processing.
		if ((null == receivedMsgs) || (receivedMsgs.size() <= 0)) {
			return;
		}
		
		List<String> msgs = new ArrayList<String>();
		msgs.addAll(receivedMsgs);
		
		processReceivedMsgs(msgs);
	}

	/**
	 * 处理推送消息
	 */
	private synchronized void processReceivedMsgs(List<String> receivedMsgs) {
		RKCloudLog.d(logTag, "----------processReceivedMsgs--begin----------");
		
		int index;
		for (String msg : receivedMsgs) {
			// Each message may carry a prefix before the first "{", and parsing starts there.
			// Messages without "{" and ones that fail to parse are skipped.
			index = msg.indexOf("{");
			if (index >= 0) {
				AVPushMsg pushMsg = AVPushMsg.build(msg.substring(index)); // 解析推送的消息，找到对应的type
				// 解析数据失败
				if (null == pushMsg) {
					continue;
				}

				String type = pushMsg.getType();
				RKCloudLog.d(logTag, String.format("processReceivedMsgs-- av received msg: type=%s msg=%s", type, pushMsg.getJson()));
				// NCR, RJC and RMC are handled. Other types are ignored.
				if (NCR.TYPE.equals(type)) {
					handleNcr((NCR) pushMsg);
				} else if (RJC.TYPE.equals(type)) {
					handleRjc((RJC) pushMsg);
				} else if (RMC.TYPE.equals(type)) {
					handleRmc((RMC) pushMsg);
				} 
			}
		}
		
		RKCloudLog.d(logTag, "----------processReceivedMsgs--end----------");
	}

	/**
	 * 处理服务器发过来的NCR消息
	 */
	private synchronized void handleNcr(NCR ncr) {
		// The native call number decides whether the device is busy. A local iaxNo hides the field
		// here, so the call number is read but not stored.
		RKCloudLog.d(logTag, "----------onNCR--begin----------");

		// 默认为接听状态
		boolean isInvalidCall = false;
		int iaxNo = jni.getCurrentCallno();
		// When the native layer is free but this manager still holds a call, that stale call is
		// reset before the new one is taken.
		if (iaxNo < 0) {
			if (callState != RKCloudAVCallState.AV_CALL_STATE_IDLE) {
				RKCloudLog.w(logTag, String.format("onNCR--iax is idle, but curr call state is %d, so need to reset call infos.", callState));
				resetCallState();
			}
		} else { // 正在通话或者正在开会
			
			if (callState != RKCloudAVCallState.AV_CALL_STATE_IDLE) {
				RKCloudLog.w(logTag, String.format("onNCR--curr time has av call, iaxNo=%d, so callee reject.", iaxNo));
			} else {
				RKCloudLog.w(logTag, String.format("onNCR--curr time has meeting, iaxNo=%d, so callee reject.", iaxNo));
			}
			
			// Busy: an RJC with AV_CALLEE_BUSY is sent back, a missed call is logged, and a
			// missed-call notice is posted.
			isInvalidCall = true;
		}
		
		// 如果有其他呼叫正在处理，则利用RJC向对端返回错误信息
		if (isInvalidCall) {
			pushCalleeRejectMessage(ncr.srcname, ncr.callId, RKCloudAVErrorCode.AV_CALLEE_BUSY);

			RKCloudAVCallLog callLog = new RKCloudAVCallLog();
			callLog.realCallId = ncr.callId;
			callLog.callType = RKCloudAVCallLog.MISSED_CALL;
			callLog.otherAccount = ncr.srcname;
			callLog.callDuration = 0;
			// NCR time is in seconds, so 1000 s becomes 1000000 ms.
			callLog.callStartTime = ncr.time * 1000L;
			callLog.realCallStartTime = 0;
			callLog.videoCall = ncr.isVideoCall;

			// 保存数据库
			saveCallLog(callLog);

			RKCloudLog.d(logTag, String.format("onNCR--received new call, but your busy, so reject. username=%s, callId=%s",
					ncr.srcname, ncr.callId));
			// 通知未接来电
			Message msg = handler.obtainMessage();
			// what 1 makes the handler call onMissedCall instead of the state callback.
			msg.what = 1;
			msg.obj = ncr;
			handler.sendMessage(msg);

		} else {
			// 初始化来电显示状态
			callStartTime = System.currentTimeMillis();
			callDirection = 0;
			callState = RKCloudAVCallState.AV_CALL_STATE_RINGIN;
			rs = ncr.rs;
			callId = ncr.callId;
			peerAccount = ncr.srcname;
			peerUid = ncr.src;

			isVideoCall = ncr.isVideoCall; // 设置是否是(视频/音频)电话
			isCurrVideoOpen = ncr.isVideoCall;

			// The incoming ring tone starts before the app is notified. resetCallState and the
			// connected event both stop it.
			RingPlayer.getInstance().playCallTone(2);

			// Delivered on the main thread as a RINGIN state carrying the video flag.
			sendNewCallMessage(ncr.isVideoCall);
		}
		
		RKCloudLog.d(logTag, "----------onNCR--end----------");
	}

	/**
	 * 处理服务器发过来的RJC消息
	 */
	private synchronized void handleRjc(RJC msg) {
		// Only an RJC for the current callId ends the call. Its cause becomes the error code
		// reported with HANGUP.
		RKCloudLog.d(logTag, "----------onRJC--begin----------");
		if (!msg.callId.equals(callId)) {
			RKCloudLog.d(logTag, String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", msg.callId, callId));
			return;
		}

		RKCloudAVCallLog callLog = new RKCloudAVCallLog();
		callLog.realCallId = msg.callId;
		callLog.callType = RKCloudAVCallLog.OUTGOING_CALL;
		callLog.otherAccount = msg.srcname;
		callLog.callDuration = 0;
		callLog.callStartTime = msg.time * 1000L;
		callLog.realCallStartTime = 0;
		callLog.videoCall = isVideoCall;

		// 保存数据库
		saveCallLog(callLog);

		// 保存完通话记录，需要发送状态指示UI界面更新
		sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, msg.cause);
		resetCallState();
		RKCloudLog.d(logTag, "----------onRJC--end----------");
	}

	/**
	 * 处理服务器发过来的RMC消息,需要重置call状态，同时告知用户该电话不再呼叫
	 */
	private synchronized void handleRmc(RMC msg) {
		// An RMC for the current call ends the ringing as a missed call with AV_CALLER_CANCEL. An
		// RMC for any other callId is logged as missed, and onMissedCall is called only when the
		// log was saved.
		RKCloudLog.d(logTag, "----------onRMC--begin----------");
		if (msg.callId.equals(callId)) {

			RKCloudAVCallLog callLog = new RKCloudAVCallLog();
			callLog.realCallId = msg.callId;
			callLog.callType = RKCloudAVCallLog.MISSED_CALL;
			callLog.otherAccount = msg.srcname;
			callLog.callDuration = 0;
			callLog.callStartTime = msg.time * 1000L;
			callLog.realCallStartTime = 0;
			callLog.videoCall = isVideoCall;

			// 保存数据库
			saveCallLog(callLog);

			sendStateMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALLER_CANCEL);
			resetCallState();
		} else {
			RKCloudAVCallLog callLog = new RKCloudAVCallLog();
			callLog.realCallId = msg.callId;
			callLog.callType = RKCloudAVCallLog.MISSED_CALL;
			callLog.otherAccount = msg.srcname;
			callLog.callDuration = 0;
			callLog.callStartTime = msg.time * 1000L;
			callLog.realCallStartTime = 0;
			callLog.videoCall = msg.isVideoCall;

			// 保存数据库，需要通知UI 更新界面显示
			if (saveCallLog(callLog)) {
				if (newCallCallBack != null) {
					newCallCallBack.onMissedCall(msg.srcname, msg.isVideoCall, msg.time);
				}
			}
		}
		RKCloudLog.d(logTag, "----------onRMC--end----------");
	}

	/**
	 * 获取该用户的所有通话记录
	 */
	public List<RKCloudAVCallLog> getAllCallLogs() {
		// While the database is closed this returns a new empty list instead of null.
		if (m_callLogDb == null) {
			return new ArrayList<RKCloudAVCallLog>();
		}
		return m_callLogDb.queryAllCallLogs();
	}

	/**
	 * 清空所有通话记录
	 */
	public boolean delAllCallLog() {
		if (m_callLogDb == null) {
			return false;
		}
		return m_callLogDb.deleteAllCallLogs();
	}

	/**
	 * 根据通话记录ID移除通话信息
	 */
	public boolean delCallLogById(long id) {
		if (m_callLogDb == null) {
			return false;
		}
		return m_callLogDb.deleteCallLogById(id);
	}

	/**
	 * 根据当前用户的对端移除通话信息
	 */
	public boolean delCallLogByAccount(String peerAccount) {
		if (m_callLogDb == null || TextUtils.isEmpty(peerAccount))
			return false;
		// Lowercased with Locale.US to match how dial stores accounts.
		return m_callLogDb.deleteCallLogsByAccount(peerAccount.toLowerCase(Locale.US));
	}

	/**
	 * Static, so the timer threads and the push handlers share the one open database. It returns
	 * false while the database is closed.
	 */
	private static boolean saveCallLog(RKCloudAVCallLog callLog) {
		if (m_callLogDb == null) {
			return false;
		}
		return m_callLogDb.addCallLog(callLog);
	}

	// 在主线程中分发未接来电、新来电和通话状态回调
	private Handler handler = new Handler(RKCloud.context.getMainLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// what 1 carries an NCR that was rejected because the device was busy. All
					// other messages are state messages.
					if (1 == msg.what) {
						NCR newCallMsg = (NCR) msg.obj;
						if (null != newCallCallBack && null != newCallMsg) {
							newCallCallBack
									.onMissedCall(newCallMsg.srcname,
											newCallMsg.isVideoCall, newCallMsg.time);
						}
					} else {
						// State 2 arrives after newCall succeeds. The ringback tone and the 45 s
						// dial timer start here on the main thread, not in sendNewCall, and only
						// while the call still rings.
						if (RKCloudAVCallState.AV_CALL_STATE_RINGBACK == msg.arg1 && RKCloudAVCallState.AV_CALL_STATE_RINGBACK == callState) { // 去电响铃：播放回铃音并启动呼叫定时器
							RingPlayer.getInstance().playCallTone(1);
							dialTimer = new DialTimer();
							dialTimer.start();
						} else if (RKCloudAVCallState.AV_CALL_STATE_RINGIN == msg.arg1) {
							if (null != newCallCallBack)
								newCallCallBack.onNewCall(peerAccount, (Boolean) (msg.obj));
						}
						
						// Every state message reaches the state callback, including RINGIN and
						// RINGBACK, after the branches above.
						if (null != stateCallBack) {
							stateCallBack.onStateCallBack(msg.arg1, msg.arg2);
						}
					}
					
					// Returning false lets the Handler also run its own handleMessage after this
					// callback.
					return false;
				}
			});
}
