/*
 * Runs a face liveness check from camera frames through to a result. startDetection starts a
 * thread that authenticates, loads the native model, builds the raw and preprocessed frame queues
 * and the preprocess pool, then starts the workers. Camera frames enter through offerFrame into
 * the raw queue; PreprocessWorker tasks turn them into DetectionFrames on the frame queue, and the
 * single FrameWorker runs native detection on each one, sends warnings and keeps the best distant,
 * near and eye frames by score. The volatile running flag drives both loops: startWorkers sets it,
 * and completion, failure, timeout or release clears it. Afterwards getFaceMetaData builds the
 * result from the best frames, and release stops the threads, frees the native handle and saves
 * the report that buildReport assembles from the counters and timers.
 */
package aai.liveness;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.text.TextUtils;

import ai.advance.common.camera.PreviewSize;

import com.datavisor.vangogh.face.DVTokenClient;

import util.DebugLog;
import util.DeviceProfile;
import util.JsonUtil;
import util.NativeConfig;
import util.RequestParams;
import util.StatsReporter;
import util.TimeStats;

import model.DetectionResult;
import callback.EllipseListener;
import request.RiskInfoRequest;
import core.BaseSdk;
import aai.liveness.enums.CaptureStage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活体检测
 *
 */

public final class Detector {

    /**
     * Default only; the constructor overwrites it from DeviceProfile for the current detection
     * mode. offerFrame stamps it on every RawFrame, and authenticate logs it.
     */
    public int rotation = 90;
    /**
     * application 全局context
     */
    private final Context appContext;
    /**
     * 检测回调
     */
    private DetectionListener listener;
    /**
     * 模型加载
     */
    private final AssetManager assetManager;
    /**
     * 事件日志
     */
    EventReporter logger;
    /**
     * 计数：预处理帧数
     */
    private final AtomicInteger preprocessedCount;
    /**
     * 计数：丢弃帧数
     */
    private final AtomicInteger droppedCount;
    /**
     * 计数：处理帧数
     */
    private final AtomicInteger processedCount;
    /**
     * 计数：原始跳过数
     */
    private final AtomicInteger preprocessSkipCount;
    /**
     * 计数： 处理跳过数
     */
    private final AtomicInteger detectSkipCount;
    /**
     * 时间统计：准备阶段的检测时长
     */
    private final TimeStats preCaptureTimer;
    /**
     * 时间统计：活体实际判定时长
     */
    private final TimeStats captureTimer;
    /**
     * 时间统计：取样帧的时间差
     */
    private final TimeStats frameTimer;
    /**
     * 视频录制
     */
    private final VideoRecorder videoRecorder;
    /**
     * remote result
     */
    private DetectionResult cachedResult;
    /**
     * native handle
     */
    private long nativeHandle;
    /**
     * the worker thread
     */
    private FrameWorker workerThread;
    /**
     * preprocess thread pool
     */
    private ExecutorService preprocessPool;
    /**
     * the checking callback
     */
    private DetectorCallback callback;
    /**
     * the preprocessed frames queue
     */
    private LinkedBlockingQueue<DetectionFrame> frameQueue;
    /**
     * the input frames queue
     */
    private BlockingQueue<RawFrame> rawFrameQueue;
    /**
     * best far face frame
     */
    private volatile DetectionFrame bestFarFrame;
    /**
     * best near face frame
     */
    private volatile DetectionFrame bestNearFrame;
    /**
     * best eye closed frame
     */
    private volatile DetectionFrame bestEyeFrame;
    /**
     * 当前活体检测类型，默认为眨眼
     */
    private DetectionType detectionType;
    /**
     * 椭圆配置回调
     */
    private EllipseListener ellipseListener;
    /**
     * 是否已释放
     */
    private volatile boolean released;
    /**
     * 是否运行
     */
    private volatile boolean running;
    /**
     * ms to delay start
     */
    long startDelayMs;

    /**
     * the constructor
     *
     * @param activity Android Activity
     */
    public Detector(Activity activity) {
        // The application context is what the rest of the class keeps, for the files directory,
        // the risk request and the saved report, rather than the activity itself.
        appContext = activity.getApplicationContext();
        rotation = DeviceProfile.getRotation(GuardianLivenessDetectionSDK.getDetectionMode(), activity);
        logger = new EventReporter(appContext);
        assetManager = activity.getAssets();
        preprocessedCount = new AtomicInteger(0);//初始化计数
        droppedCount = new AtomicInteger(0);
        processedCount = new AtomicInteger(0);
        preprocessSkipCount = new AtomicInteger(0);
        detectSkipCount = new AtomicInteger(0);
        preCaptureTimer = new TimeStats();
        captureTimer = new TimeStats();
        frameTimer = new TimeStats();
        videoRecorder = new VideoRecorder();

        // States are not delivered to any listener; notifyState only writes the lowercased state
        // name to the event log.
        notifyState(DetectorState.BEFORE_INIT);
    }

    /**
     * Builds the end-of-run report, then makes a blocking risk-info request and nests its
     * info.detail object under the report's info.risk. A missing key or null response throws
     * inside the try, is logged, and the report is returned without risk data.
     */
    private JSONObject buildReportJson() {
        JSONObject reportJson = buildReport(true);
        RiskInfoRequest riskInfoRequest = new RiskInfoRequest(appContext, "LIVENESS_RISK_INFO", "1.0");
        JSONObject riskInfoRepsonse = riskInfoRequest.execute();
        try {
            reportJson.getJSONObject("info").putOpt("risk", riskInfoRepsonse.getJSONObject("info").getJSONObject("detail"));
        } catch (Throwable e) {
            logError(e);
        }
        return reportJson;
    }

    /**
     * 验证成功，模型初始化并开始
     */
    private void initModelAndStart() {
        // release may already have run on another thread, so startup stops here rather than
        // loading a model that nothing will free.
        if (released) return;
        DebugLog.log("sdk auth success");
        notifyState(DetectorState.NATIVE_INIT_START);
        // Without an asset manager no model can be loaded, so startup ends after the
        // NATIVE_INIT_START state.
        if (assetManager == null) return;
        nativeHandle = NativeBridge.loadModel(assetManager);
        // A zero handle means the native load failed. That failure is reported through
        // onAuthResult, so the caller sees onAuthComplete(false) with the MODEL_ERROR code even
        // though authentication itself succeeded.
        if (nativeHandle == 0) {//模型加载失败
            notifyState(DetectorState.NATIVE_INIT_FAILED);
            onAuthResult(false, ErrorCode.MODEL_ERROR.toString(), "model error");
        } else {//模型加载成功
            // The queues are bounded by native capacities. offerFrame and PreprocessWorker compare
            // size against these same values to drop the oldest frame when a queue is full.
            rawFrameQueue = new LinkedBlockingQueue<>(NativeBridge.getRawQueueCapacity());//相机原始数据
            frameQueue = new LinkedBlockingQueue<>(NativeBridge.getFrameQueueCapacity());//预处理后的帧
            // The pool gets one thread more than the number of PreprocessWorker tasks that
            // startWorkers submits.
            preprocessPool = Executors.newFixedThreadPool(NativeBridge.getPreprocessThreads() + 1);//线程池
            notifyState(DetectorState.NATIVE_INIT_SUCCESS);
            logger.markModelLoaded();//记录模型加载状态
            onAuthResult(true, "", "");
            // An optional delay set by setStartDelay. It sleeps on the auth thread; an interrupt
            // is logged and startup carries on.
            if (startDelayMs != 0) {
                notifyState(DetectorState.WAIT_BEFORE_PREPARE);
                try {
                    Thread.sleep(startDelayMs);
                } catch (Throwable throwable) {
                    notifyState(DetectorState.WAIT_BEFORE_PREPARE_ERROR);
                    logError(throwable);
                }
            }
            // During the native prepare wait, the listener first receives a FACENOTCENTER warning
            // flagged as prepare, so the UI can prompt the user before frames are processed.
            int wait = NativeBridge.getPrepareWaitMs();
            if (wait > 0) {
                logEvent("prepare_wait_start");
                try {
                    if (listener != null) {
                        WarningInfo warningInfo = new WarningInfo(WarnCode.FACENOTCENTER);
                        warningInfo.prepare = true;//表示处于准备状态
                        listener.onWarning(warningInfo);
                    }
                    Thread.sleep(wait);
                } catch (Throwable e) {
                    logError(e);
                }
                logEvent("prepare_wait_finished");
            }
            // Runs on the auth thread only after both waits, so offerFrame keeps returning false
            // until this call sets running and creates the worker.
            startWorkers();//启动线程
        }
    }

    /**
     * log the error
     *
     * @param e the error
     */
    void logError(Throwable e) {
        // Errors may be logged early, before or while the logger is set up, so a null logger is
        // skipped.
        if (logger != null) {
            logger.logException(e);
        }
    }

    /**
     * join the worker thread
     */
    private void joinWorker() {
        // Blocks until FrameWorker.run returns, which needs running to be false or the type to be
        // DONE. release clears running before calling this so the join ends.
        try {
            if (workerThread != null) {
                workerThread.join();
                workerThread = null;
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * stop preprocess pool
     */
    private void shutdownPool() {
        // shutdown does not interrupt running tasks; PreprocessWorker loops end on their own once
        // running is false.
        try {
            if (preprocessPool != null) {
                preprocessPool.shutdown();
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * start the worker threads
     */
    private void startWorkers() {
        // Only one FrameWorker is ever created. A repeat call skips that block and only submits
        // more preprocess tasks.
        if (released) return;
        if (workerThread == null) {//线程是否创建
            if (videoRecorder.isSupported()) {//支持视频录制
                startVideoRecording();//开启视频录制
            }
            try {
                // running must be true before either loop starts, because both FrameWorker.run and
                // PreprocessWorker.run exit as soon as they see it false.
                running = true;//线程正在运行
                workerThread = new FrameWorker();//帧处理
                workerThread.start();
                notifyState(DetectorState.DETECTOR_STARTED);
            } catch (Throwable e) {
                notifyState(DetectorState.DETECTOR_START_ERROR);
                logError(e);
            }
        }
        try {
            // release can run at the same time on another thread, so released and the pool state
            // are checked again before each submit to avoid a RejectedExecutionException on a shut
            // pool.
            if (released || preprocessPool.isShutdown()) return;
            for (int i = 0; i < NativeBridge.getPreprocessThreads(); i++) {
                if (released || preprocessPool.isShutdown()) {
                    return;
                }
                // PreprocessWorker is a Thread but is passed to the pool as a Runnable, so its run
                // executes on a pool thread and its thread name is not used.
                preprocessPool.submit(new PreprocessWorker());//提交任务
            }
            notifyState(DetectorState.PRE_PROCESS_WORKER_STARTED);
        } catch (Throwable e) {
            notifyState(DetectorState.PRE_PROCESS_WORKER_START_ERROR);
            logError(e);
        }
    }

    /**
     * Records 300x300 video to an mp4 in the app files directory, named with the current
     * millisecond time. A false return is not logged as started, and exceptions are only logged.
     */
    private void startVideoRecording() {
        try {
            boolean ok = videoRecorder
                    .start(300, 300,
                            appContext.getFilesDir() + File.separator
                                    + "aai_liveness_" + System.currentTimeMillis() + ".mp4");
            if (ok) {
                logEvent("video_recorder_started");
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Called from getFaceMetaData only after it has checked that bestFarFrame and bestNearFrame
     * are set. bestEyeFrame can still be null, in which case the blink crop is sent as null.
     */
    private DetectionResult fetchResult() {
        List<String> collectImages = new ArrayList<>();
        if (workerThread != null) {
            collectImages = workerThread.collectFaceImages();
        }
        String fullFrontFace = bestFarFrame.getRegion(FaceRegion.FULL_FACE);
        // Building the report includes the blocking risk-info request, so this call and
        // ResultBuilder.build both run on the caller's thread.
        JSONObject reportData = buildReportJson();
        String blinkFace = (bestEyeFrame == null) ? null : bestEyeFrame.getRegion(FaceRegion.BLINK);

        String horizontalFace = bestFarFrame.getRegion(FaceRegion.FAR);
        String faceWarp = bestNearFrame.getRegion(FaceRegion.NEAR);
        logger.beginFaceMetaRequest();
        DetectionResult result = ResultBuilder.build(
                horizontalFace,
                faceWarp,
                blinkFace,
                fullFrontFace,
                collectImages,
                reportData, SdkEnv.getConfig());
        logger.endFaceMetaRequest();
        // Only a successful result is cached, so a later getFaceMetaData returns it at once, while
        // after a failure the next call builds and sends again.
        if (result.success) {
            notifyState(DetectorState.GET_FACE_META_DATA_SUCCESS);
            cachedResult = result;
            ErrorReporter.reportFaceResult(horizontalFace, faceWarp, bestFarFrame == null ? null : bestFarFrame.getRegion(FaceRegion.ORIGINAL), LivenessJNI.O00000(), result);
            ErrorReporter.reportBlink(blinkFace);
            ErrorReporter.reportFullFace(fullFrontFace);
        } else {
            notifyState(DetectorState.GET_FACE_META_DATA_FAILED);
            logger.reportFetchFailure("transactionId:" + result.transactionId + ",code:" + result.code + ",message:" + result.message + ",data:" + result.data);
            ErrorReporter.reportFaceResult(null, null, null, null, result);
        }
        // Failures are also recorded under the code prefixed with CHECKING_; for example a result
        // code of NETWORK becomes CHECKING_NETWORK.
        if (!result.success) {
            ErrorReporter.reportError("CHECKING_" + result.code);
        }
        logger.reportResult(result);
        return result;
    }

    /**
     * the frame worker
     */
    class FrameWorker extends Thread {

        /**
         * Scores of the current best frames. They return to 0 whenever their frame is reset, so
         * any positive score from a later frame replaces the reset one.
         */
        double bestNearScore;

        double bestDistantScore;

        double bestEyeScore;

        private long startTime;

        private FrameTracker frameTracker;

        /**
         * Set when native reports NEAR_FACE_CALIBRATE. If a later frame drops back to
         * DISTANT_FACE_CALIBRATE, handleCaptureStage treats it as a rollback and clears both
         * captures.
         */
        private volatile boolean nearCalibrating = false;

        /**
         * Latest face-comparison crop for each action type. The worker thread writes them;
         * collectFaceImages reads them on the thread that fetches the result.
         */
        private volatile String faceCompareBlink, faceCompareMouth, faceComparePosYaw;

        /**
         * Becomes true when the FINAL stage finishes prepare. From then on the loop uses the
         * detect timeout, sends time-left callbacks, records the capture timer and stores
         * comparison crops.
         */
        private volatile boolean captured;

        /**
         * Holds the ordinal of the last native stage. Preprocess threads read it to decide whether
         * to crop an audit image, which is why it is volatile.
         */
        volatile int stage;

        boolean auditEnabled = false;

        /**
         * Makes the first-frame states fire once, on the first frame actually taken from the
         * queue.
         */
        private boolean started = false;

        /**
         * the constructor
         */
        FrameWorker() {
            super("liveness_worker");
        }

        /**
         * collect the face images
         *
         * @return the images
         */
        private List<String> collectFaceImages() {
            // Reads the fields through workerThread rather than this. The list is empty when
            // collection is disabled; otherwise it holds the blink, mouth and yaw crops in that
            // order, skipping null ones.
            List<String> result = new ArrayList<>();
            try {
                if (!NativeBridge.isCollectEnabled()) return result;
                if (workerThread.faceCompareBlink != null) {
                    result.add(workerThread.faceCompareBlink);
                }
                if (workerThread.faceCompareMouth != null) {
                    result.add(workerThread.faceCompareMouth);
                }
                if (workerThread.faceComparePosYaw != null) {
                    result.add(workerThread.faceComparePosYaw);
                }
            } catch (Throwable e) {
                logError(e);
            }
            return result;
        }

        /**
         * detect current frame
         *
         * @param detectionFrame the detection frame
         * @return the frame level result
         */
        private FrameResult detectFrame(DetectionFrame detectionFrame) {
            // processTimeMs covers only the native detect call, whose string result is parsed into
            // the FrameResult. The preview size is pushed to the recorder on every frame.
            long start = System.currentTimeMillis();
            String deviceOrientation = NativeBridge.detectFrame(nativeHandle, detectionFrame.data, detectionFrame.width, detectionFrame.height, detectionType.mInterValue);
            videoRecorder.setPreviewSize(new PreviewSize(detectionFrame.previewWidth, detectionFrame.previewHeight));
            FrameResult result = new FrameResult();
            result.processTimeMs = ((int) (System.currentTimeMillis() - start));
            result.parse(deviceOrientation);
            result.frameBytes = detectionFrame.frameBytes;
            // Attaches the face info to the frame itself, so the frame kept as a best frame
            // carries the face info found for it.
            detectionFrame.faceInfo = result.faceInfo;
            if (NativeBridge.isCollectEnabled()) {
                // Comparison crops are taken only after prepare and only when a face was detected.
                // Each new frame overwrites the crop for the current type, so the latest matching
                // frame wins.
                if (result.faceInfo != null && result.faceDetected && detectionType != null && captured) {
                    String compareFace = detectionFrame.getRegion(FaceRegion.FACE_COMPARISON);
                    switch (detectionType) {
                        case BLINK: {
                            faceCompareBlink = compareFace;
                            break;
                        }
                        case MOUTH: {
                            faceCompareMouth = compareFace;
                            break;
                        }
                        case POS_YAW: {
                            faceComparePosYaw = compareFace;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * handle the capture stage
         *
         * @param detectionFrame the frame
         * @param frameResult    the result
         */
        private void handleCaptureStage(DetectionFrame detectionFrame, FrameResult frameResult) {
            // Steps run in a set order: record the stage, detect a rollback, reset a capture on
            // recalibration, pick an eye frame, and only then pick best frames. An early return
            // skips everything after it for this frame.
            if (frameResult.stage != null) {
                stage = frameResult.stage.ordinal();
            }
            if (frameResult.stage == CaptureStage.NEAR_FACE_CALIBRATE) {
                nearCalibrating = true;
            }
            // Example: frames report NEAR_FACE_CALIBRATE and then DISTANT_FACE_CALIBRATE; the
            // second frame clears both the far and near captures, tags the reason with ROLL_BACK_
            // and the warn code, and logs the rollback.
            if (nearCalibrating
                    && frameResult.stage == CaptureStage.DISTANT_FACE_CALIBRATE) {
                //回滚
                resetFarCapture("ROLL_BACK_" + frameResult.warnCode);
                logger.logRollBack(frameResult.warnCode);
                return;
            }
            // Going back into distant calibration after a far frame was picked drops it.
            // resetFarCapture also clears the near frame, because a near frame is only valid after
            // a far one.
            if (frameResult.stage == CaptureStage.DISTANT_FACE_CALIBRATE
                    && bestFarFrame != null) {
                resetFarCapture(frameResult.warnCode);
                return;
            }
            // Going back into near calibration drops only the near frame; the far frame stays.
            if (frameResult.stage == CaptureStage.NEAR_FACE_CALIBRATE
                    && bestNearFrame != null) {
                resetNearCapture(frameResult.warnCode);
                return;
            }
            //选择闭眼
            if (frameResult.eyeCheck) {
                if ((frameResult.stage == CaptureStage.NEAR_FACE_CAPTURE ||
                        frameResult.stage == CaptureStage.DISTANT_FACE_CAPTURE ||
                        frameResult.stage == CaptureStage.BLINK_DETECTION)
                        && NativeBridge.isEyeClosedEnabled()) {
                    if (frameResult.eyeOpenScore > 0) {
                        if (frameResult.eyeOpenScore > bestEyeScore) {
                            if (bestEyeFrame == null) {
                                logger.logFirstCapture(frameResult.stage);
                            }
                            bestEyeScore = frameResult.eyeOpenScore;
                            bestEyeFrame = detectionFrame;
                            notifyStateWith(DetectorState.EYE_CLOSED_FACE_CAPTURED_CHANGED, frameResult.eyeOpenScore);
                            logger.putField("eye_closed_captured_stage",frameResult.stage);
                        }
                    }
                }
            }
            //选择帧
            if (frameResult.stage == CaptureStage.DISTANT_FACE_CAPTURE) {
                if (frameResult.faceInfo == null) return;
                float score = frameResult.faceInfo.score;
                if (score > 0) {
                    if (bestFarFrame == null) {
                        logger.logFirstCapture(frameResult.stage);
                    }
                    if (score > bestDistantScore) {
                        bestDistantScore = score;
                        bestFarFrame = detectionFrame;
                        notifyStateWith(DetectorState.DISTANT_FACE_CAPTURED_CHANGED, score);
                    }
                }
            } else if (frameResult.stage == CaptureStage.NEAR_FACE_CAPTURE) {
                if (frameResult.faceInfo == null) return;
                float score = frameResult.faceInfo.score;
                if (score > bestNearScore && score > 0) {
                    if (bestNearFrame == null) {
                        logger.logFirstCapture(frameResult.stage);
                    }
                    bestNearScore = score;
                    bestNearFrame = detectionFrame;
                    notifyStateWith(DetectorState.NEAR_FACE_CAPTURED_CHANGED, score);
                }
            } else {
                // In every other stage the ellipse config is fetched from native for each frame.
                // The first FINAL frame before capture ends the prepare step, and finishPrepare
                // sets captured so this happens only once.
                if (ellipseListener != null) {
                    String config = LivenessJNI.getEllipseConfig(nativeHandle);
                    ellipseListener.onEllipseConfig(config);
                }
                if (!captured && frameResult.stage == CaptureStage.FINAL) {
                    finishPrepare();
                }
            }
        }

        /**
         * dispatch the warning info
         *
         * @param detectionFrame the detection frame
         * @param frameResult    the result
         */
        private void dispatchWarning(DetectionFrame detectionFrame, FrameResult frameResult) {
            // The listener gets a warning on every frame. During BLINK_DETECTION an OK is shown as
            // PLEASE_BLINK, but the switch below still acts on the original code.
            WarnCode warnCode = frameResult.warnCode;
            if (frameResult.stage == CaptureStage.BLINK_DETECTION
                    && frameResult.warnCode == WarnCode.OK) {
                warnCode = WarnCode.PLEASE_BLINK;
            }
            WarningInfo info = new WarningInfo(warnCode);
            info.faceInfo = frameResult.faceInfo;
            info.extra = frameResult.extra;
            if (listener != null) {
                listener.onWarning(info);
            }
            // In audit mode every frame ends the stage here, and the failure and action handling
            // is skipped.
            if (tryFinishAudit(detectionFrame, info)) return;
            // A switch on a null enum throws NullPointerException, so frames with no warn code
            // take no action.
            if (frameResult.warnCode == null) return;
            switch (frameResult.warnCode) {
                case ERROR_FACEMISSING: {
                    failDetection(DetectionFailedType.FACEMISSING);
                    break;
                }
                case ERROR_MULTIPLEFACES: {
                    failDetection(DetectionFailedType.MULTIPLEFACE);
                    break;
                }
                // The listener picks the next action type. If it returns DONE, finishStage stops
                // the run; otherwise the stage timer restarts for the new action. With no listener
                // the type stays the same and only the timer restarts.
                case OK_ACTIONDONE: {//动作通过
                    if (detectionType != null) {
                        logEvent(detectionType.name().toLowerCase() + "_finished");
                    }
                    if (listener != null) {
                        detectionType = listener.selectNextType(info);
                    }
                    finishStage(detectionFrame);
                    break;
                }
                case ERROR_MUCHMOTION: {//运动过多
                    failDetection(DetectionFailedType.MUCHMOTION);
                    break;
                }
            }
        }

        /**
         * reset the far capture
         *
         * @param reason the reason
         */
        private void resetFarCapture(Object reason) {
            // Clears the distant capture and then the near one, because the near capture depends
            // on the distant one.
            resetDistantCapture(reason);
            resetNearCapture(reason);
            onCaptureReset(reason);
        }

        /**
         * reset the distant capture
         *
         * @param reason the reason
         */
        private void resetDistantCapture(Object reason) {
            // Clearing nearCalibrating here means a rollback fires only once for each near
            // calibration.
            nearCalibrating = false;
            bestDistantScore = 0;
            bestFarFrame = null;
            logger.logResetDistant(reason);
            onCaptureReset(reason);
        }

        /**
         * hook invoked after a capture reset, does nothing
         *
         * @param reason the reason
         */
        private void onCaptureReset(Object reason) {}

        /**
         * reset the near capture
         *
         * @param reason the reason
         */
        private void resetNearCapture(Object reason) {
            bestNearScore = 0;
            bestNearFrame = null;
            logger.logResetNear(reason);
            onCaptureReset(reason);
        }

        /**
         * try to finish by audit mode
         *
         * @param detectionFrame the frame to audit
         * @param info           the warning info
         * @return true if the audit mode enabled
         */
        private boolean tryFinishAudit(DetectionFrame detectionFrame, WarningInfo info) {
            // When enabled, the current frame becomes bestFarFrame and its FAR crop is submitted
            // to native with empty fields. The type defaults to DONE, so without a listener
            // finishStage ends the run. Returns false when disabled so dispatchWarning carries on.
            if (auditEnabled) {
                bestFarFrame = detectionFrame;
                NativeBridge.submitAuditResult(detectionFrame.getRegion(FaceRegion.FAR),
                        "", "", "",
                        new ArrayList<>(), "1", new JSONObject(), new JSONArray());
                if (detectionType != null) {
                    logEvent(detectionType.name().toLowerCase() + "_finished");
                }
                detectionType = DetectionType.DONE;
                if (listener != null) {
                    detectionType = listener.selectNextType(info);
                }
            } else {
                return false;
            }
            finishStage(detectionFrame);
            return true;
        }

        /**
         * finish the current stage
         *
         * @param detectionFrame the frame
         */
        private void finishStage(DetectionFrame detectionFrame) {
            // On DONE, running is cleared and the run loop stops after the current frame. Any
            // other type restarts startTime, which gives the next action the full detect timeout.
            logger.logStageFinish();
            logger.logStageType(detectionType);
            if (detectionType == DetectionType.DONE) {
                logger.logDetectionDone();
                running = false;
            } else {
                startStageTimer();
            }
        }

        /**
         * fail the detection
         *
         * @param failedType the fail type
         */
        private void failDetection(DetectionFailedType failedType) {
            // Clearing running does not stop the current frame at once: handleCaptureStage still
            // runs for it, and then the loop breaks on the running check.
            ErrorReporter.reportFailure(failedType);
            logger.logFailure(failedType, captured);
            if (listener != null) {
                listener.onFailed(failedType);
            }
            running = false;
        }

        /**
         * start the timer before stage
         * 启动活体阶段
         */
        private void startStageTimer() {
            // startTime is the base for both the time-left value and the timeout check in run, so
            // each action stage is timed on its own.
            startTime = System.currentTimeMillis();//当前时间
            logger.logStageStart(startTime);
            if (detectionType != null) {
                logEvent(detectionType.name().toLowerCase() + "_start");
            }
        }

        /**
         * finish the prepare stage
         */
        private void finishPrepare() {
            // captured flips here, which switches the loop from the request timeout to the detect
            // timeout.
            captured = true;
            if (listener != null) {
                listener.onPrepared();
            }
            logger.logPrepareFinished();//准备结束
            notifyState(DetectorState.PREPARE_FINISHED);
            // canCompleteOnPrepare returns true in this class, so finishing prepare ends the run
            // and the listener's choice is only stored in detectionType.
            if (canCompleteOnPrepare()) {
                logger.logDetectionDone();
                running = false;
                if (listener != null) {
                    detectionType = listener.selectNextType(new WarningInfo(WarnCode.OK));
                }
            } else {
                logger.logStageType(detectionType);
                startStageTimer();
            }
        }

        /**
         * report某些帧数据
         *
         * @param detectionFrame the frame
         * @param frameResult    the result
         */
        private void reportFrame(DetectionFrame detectionFrame, FrameResult frameResult) {
            // Audit frame logging happens only after capture; every frame is logged with the
            // captured flag.
            if (captured) {
                logger.logAuditFrame(detectionFrame, frameResult);
            }
            logger.logFrame(detectionFrame, frameResult, captured);
        }

        @Override
        public void run() {
            // The timeout clock starts when the thread starts, before any frame arrives, so time
            // spent waiting for the first frame counts toward the request timeout.
            startTime = System.currentTimeMillis();
            frameTracker = new FrameTracker();
            while (running) {
                try {
                    if (detectionType == DetectionType.DONE) {
                        break;
                    }
                    long frameStart = System.currentTimeMillis();
                    // The 30 ms poll keeps the loop rechecking running and DONE even when no
                    // frames arrive. Each empty poll counts as a detect skip.
                    DetectionFrame detectionFrame = frameQueue.poll(30, TimeUnit.MILLISECONDS);
                    if (detectionFrame == null) {
                        detectSkipCount.incrementAndGet();
                        continue;
                    }
                    if (!started) {
                        started = true;
                        notifyState(DetectorState.FIRST_FRAME_START_DETECT);
                        logger.logFirstFrame();
                        notifyState(DetectorState.PREPARE_START);
                    }
                    if (captured && listener != null) {
                        // Example: startTime 1000, detect timeout 10000 and now 4000 give 7000 ms
                        // left. The value can go below zero just before the timeout check below
                        // fails the run.
                        listener.onTimeLeft(startTime + getDetectTimeout() - System.currentTimeMillis());
                    }
                    //识别当前取样帧
                    FrameResult frameResult = detectFrame(detectionFrame);
                    if (captured) {
                        captureTimer.record(frameResult.processTimeMs);
                    } else {
                        preCaptureTimer.record(frameResult.processTimeMs);
                    }
                    frameTracker.track(detectionFrame, frameResult);
                    int processedCount = Detector.this.processedCount.incrementAndGet();
                    // report
                    reportFrame(detectionFrame, frameResult);
                    logger.logProcessedCount(processedCount);//记录当前帧数
                    int frameCost = (int) (System.currentTimeMillis() - frameStart);
                    logger.logFrameTimes(frameResult.processTimeMs, processedCount, frameCost);//记录帧耗时
                    // dispatch warning事件
                    dispatchWarning(detectionFrame, frameResult);
                    // capture最优帧
                    handleCaptureStage(detectionFrame, frameResult);
                    frameTimer.mark();
                    if (!running) break;
                    long elapsed = (System.currentTimeMillis() - startTime);
                    // Before capture the limit is the SDK request timeout, after it the detect
                    // timeout. Example: not captured, request timeout 20000 and 20001 ms elapsed
                    // leads to failDetection(TIMEOUT), which clears running and ends the loop.
                    if (elapsed < (captured ? getDetectTimeout() : GuardianLivenessDetectionSDK.requestTimeout)) {
                        continue;
                    }
                    // time out
                    failDetection(DetectionFailedType.TIMEOUT);
                } catch (Throwable e) {
                    // An exception in one frame is logged and the loop goes on to the next frame;
                    // running is not changed.
                    logError(e);
                }
            }
        }

    }

    /**
     * the preprocess worker
     */
    class PreprocessWorker extends Thread {

        /**
         * the constructor
         */
        PreprocessWorker() {
            super("preprocess_camera_image");
        }

        @Override
        public void run() {
            super.run();
            //是否启用审计图像
            try {
                // The audit setting is read once when each task starts; later changes do not
                // affect a running task.
                boolean auditEnabled = GuardianLivenessDetectionSDK.listener != null
                        && GuardianLivenessDetectionSDK.listener.isEnabled();
                // Exits once running is cleared by completion, failure or release. Until startup
                // creates the raw queue, the loop spins on the null check.
                while (Detector.this.running) {
                    if (rawFrameQueue == null) continue;
                    RawFrame rawFrame = rawFrameQueue.poll(30, TimeUnit.MILLISECONDS);
                    if (rawFrame == null) {
                        preprocessSkipCount.incrementAndGet();
                        continue;
                    }
                    DetectionFrame detectionFrame = new DetectionFrame(rawFrame);
                    detectionFrame.prepare();
                    // Audit images are cropped only while the FrameWorker's last reported stage is
                    // near calibration; the stage is compared by enum ordinal.
                    if (auditEnabled && Detector.this.workerThread != null
                            && Detector.this.workerThread.stage == CaptureStage.NEAR_FACE_CALIBRATE.ordinal()) {//近距校准阶段保存审计图像
                        detectionFrame.auditImage = detectionFrame.getRegion(FaceRegion.AUDIT);
                    }
                    // The same incremented count is used for both the received and the
                    // preprocessed log entries for this frame.
                    int preprocessedCount = Detector.this.preprocessedCount.incrementAndGet();
                    logger.logFrameReceived(preprocessedCount);
                    logger.logFramePreprocessed(detectionFrame.frameBytes, preprocessedCount);
                    if (videoRecorder.isRecording()) {//录制中则附加视频帧
                        detectionFrame.attachVideo(videoRecorder.getLatestFrame());
                    }
                    if (frameQueue != null) {
                        //队列已满时丢弃最旧的帧
                        if (frameQueue.size() == NativeBridge.getFrameQueueCapacity()) {
                            droppedCount.incrementAndGet();
                            frameQueue.poll();
                        }
                        frameQueue.offer(detectionFrame);
                    }
                }
            } catch (Throwable throwable) {
                logError(throwable);
            }
        }

    }

    /**
     * notify the state
     *
     * @param state the state
     */
    private void notifyState(DetectorState state) {
        // State names are lowercased before logging; for example AUTH_START is logged as
        // auth_start.
        notifyStateWith(state, null);
    }

    /**
     * notify the state with extra
     *
     * @param state  the state
     * @param params the extra params
     */
    private void notifyStateWith(DetectorState state, Object params) {
        logger.logState(state.name().toLowerCase(), params);
    }

    /**
     * log the event
     *
     * @param event event description
     */
    private void logEvent(String event) {
        logEventWith(event, null);
    }

    /**
     * log the event with params
     *
     * @param event  the event
     * @param params the params
     */
    private void logEventWith(String event, Object params) {
        // Events and states go through the same logger call, so both appear in one timeline in the
        // report.
        logger.logState(event, params);
    }

    /**
     * 验证结果通知
     *
     * @param success 是否验证成功
     * @param error   如果验证失败，错误信息
     * @param code    验证失败时的错误描述
     */
    private void onAuthResult(boolean success, String error, String code) {
        // A failure with error NO_RESPONSE is reported as a bad network; any other error is
        // reported as AUTH_ followed by the error string. The second argument carries the code and
        // the third the message, as authenticate passes them.
        if (!success) {
            if ("NO_RESPONSE".equals(error)) {
                ErrorReporter.reportErrorCode(ErrorCode.AUTH_BAD_NETWORK);
            } else {
                ErrorReporter.reportError("AUTH_" + error);
            }
            ErrorReporter.reportAuthMessage(code);
        }
        if (callback != null) {
            callback.onAuthComplete(success, error, code);
        }
    }

    /**
     * build the report logJSON
     * 汇聚报告JSON
     *
     * @param isOnEnd true when building for the result request
     * @return the report logJSON
     */
    private JSONObject buildReport(boolean isOnEnd) {
        // Snapshots every timer and counter into the logger before serializing. true, used by
        // fetchResult, calls beginReport; false, used by release, calls endReport.
        logger.setFrameTimeStats(frameTimer.snapshot());
        logger.setPreCaptureStats(preCaptureTimer.snapshot());
        logger.setCaptureStats(captureTimer.snapshot());
        logger.setFrameCounts(
                preprocessedCount.get(),
                droppedCount.get(),
                processedCount.get());
        logger.setSkipCounts(preprocessSkipCount.get(), detectSkipCount.get());
        logger.putField("video_info", videoRecorder.getInfo());
        if (isOnEnd) {
            logger.beginReport();
        } else {
            logger.endReport();
        }
        return logger.toJson();
    }

    /**
     * 验证签名:发起验证请求
     */
    private void authenticate() {
        // Runs on the thread started by startDetection. The native token request blocks, and
        // newlines are stripped from the response before it is parsed as a DetectionResult.
        logger.beginAuth();
        notifyState(DetectorState.AUTH_START);
        logger.setRotation(rotation);
        DebugLog.log("auth checking");
        if (callback != null)
            callback.onAuthStart();

        String info = NativeBridge.requestAuthToken(RequestParams.buildParams());
        if (!TextUtils.isEmpty(info)) {
            info = info.replace("\n", "");//去掉换行
        }
        DetectionResult result = JsonUtil.fromJson(info, DetectionResult.class);
        if (result.success) {
            StatsReporter.report(BaseSdk.getInstance(), "l", String.valueOf(NativeBridge.getSdkCode()));
        }
        if (result.success) {
            notifyState(DetectorState.AUTH_SUCCESS);
            logger.logAuthResult(result.success, result.message);
            // initModelAndStart runs the full startup, including both sleeps and starting the
            // workers, on this thread. initTokenClient therefore runs only after detection has
            // begun.
            initModelAndStart();//验证通过初始化native model
            initTokenClient();
        } else {//验证失败
            notifyState(DetectorState.AUTH_FAILED);
            logger.logAuthResult(result.success, result.message);
            logger.logAuthResponse(info);
            // Without a callback the failure is only written to the debug log; no face result or
            // auth error is reported.
            if (callback != null) {
                ErrorReporter.reportFaceResult(null, null, null, null,result);
                onAuthResult(false, result.code, result.message + "-" + result.transactionId);
            } else {
                DebugLog.log(" sdk auth failed ");
            }
        }
    }

    /**
     * 按配置初始化设备token
     */
    private void initTokenClient() {
        // An empty config skips token setup. The JSON keys are read as they stand; a missing
        // boolean throws a JSONException, which is logged. A token from a result with code 0 goes
        // to native, with null passed as an empty string.
        String config = NativeBridge.getTokenConfig();
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(config);
            if (object.getBoolean("a")) {
                DVTokenClient client = GuardianLivenessDetectionSDK.getDVTokenClient();
                if (client != null) {
                    client.setDVCustomDomain(JsonUtil.getString(object, "d"));
                    client.initToken(JsonUtil.getString(object, "b"), JsonUtil.getString(object, "c"), null,
                            new DVTokenClient.InitResultListener() {
                        @Override
                        public void onResult(String token, int code) {
                            if (code == 0) {
                                LivenessJNI.OoOoOoo(token == null ? "" : token);
                            }
                        }
                    });
                }
            }
        } catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * The value is read again on every call, so a change to the SDK's detect timeout affects a run
     * that is already in progress.
     */
    static long getDetectTimeout() {
        return readDetectTimeoutConfig();
    }

    private static long readDetectTimeoutConfig() {
        return GuardianLivenessDetectionSDK.detectTimeout;
    }

    /**
     * 释放检测器资源
     */
    public synchronized void release() {
        // synchronized plus the released flag make a second call return at once. An error code
        // still UNDEFINED at this point is recorded as the user giving up.
        if (released) return;
        if (ErrorCode.UNDEFINED.name().equals(ErrorReporter.getErrorCode())) {
            ErrorReporter.reportErrorCode(ErrorCode.USER_GIVE_UP);
            logger.logUserAction("user_give_up");
        }
        notifyState(DetectorState.DETECTOR_RELEASE_START);
        // Set early so that startup steps running on the auth thread see it and stop before
        // creating more work.
        released = true;
        try {
            ErrorReporter.reportSession(logger.getReportLog());
            if (workerThread != null) {
                // running still true means the user left mid-detection; this is recorded with
                // whether capture had already happened.
                if (running) {
                    ErrorReporter.reportErrorCode(ErrorCode.USER_GIVE_UP);
                    logger.logCaptured(workerThread.captured);
                }
                running = false;
            }
            // Order matters: running is cleared first so both loops can exit, the worker is joined
            // before the native model is freed so no detect call can use the freed handle, and
            // nulling the raw queue makes offerFrame return false.
            shutdownPool();//1,shutdown the preprocess pool
            joinWorker();//2,join the worker thread
            if (callback != null) {
                callback = null;
            }
            if (nativeHandle != 0) {//3,释放native模型
                NativeBridge.releaseModel(nativeHandle);
                nativeHandle = 0;
            }
            rawFrameQueue = null;//4,清空原始帧队列
        } catch (Throwable error) {
            logError(error);
        }
        notifyState(DetectorState.DETECTOR_RELEASE_FINISHED);
        //5,非离线模式下保存并上传报告
        if (!NativeBridge.isOfflineMode()) {
            LocalLogStore.save(buildReport(false).toString(), appContext);
            LogUploader.upload(appContext);
        }
    }

    public void setDetectionListener(DetectionListener listener) {
        this.listener = listener;
    }

    /**
     * Read by initModelAndStart on the auth thread, so it must be set before authentication
     * finishes to take effect.
     */
    void setStartDelay(long ms) {
        startDelayMs = ms;
    }

    void setEllipseListener(EllipseListener listener) {
        ellipseListener = listener;
    }

    void setVerbose(boolean verbose) {
        logger.setVerbose(verbose);
    }

    /**
     * 启动验证请求
     *
     * @param type     the detection type
     * @param callback the callback
     */
    public void startDetection(DetectionType type, DetectorCallback callback) {
        // Detection always starts with BLINK, set on the new thread just before authentication.
        SdkEnv.init();
        this.callback = callback;
        // Returns after the ALREADY_INIT report, so no second auth thread starts.
        if (workerThread != null) {
            onAuthResult(false, ErrorCode.ALREADY_INIT.toString(), "already init");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                notifyState(DetectorState.INIT);
                detectionType = DetectionType.BLINK;//默认眨眼
                authenticate();
            }
        }.start();
    }

    /**
     * 放入相机帧
     *
     * @param byteImage   图片数据
     * @param sampleSize 预览尺寸
     * @return 是否放入队列
     */
    public boolean offerFrame(byte[] byteImage, Camera.Size sampleSize) {
        // Frames are refused until startWorkers has run and after the run stops or release clears
        // the queue; a false return is the caller's signal.
        if (rawFrameQueue == null || workerThread == null || !running) {
            return false;
        }
        try {
            // Same drop-oldest rule as the frame queue: at capacity the oldest raw frame is
            // removed and logged before the new one is added.
            if (rawFrameQueue.size() == NativeBridge.getRawQueueCapacity()) {
                rawFrameQueue.poll();
                logger.logDroppedFrame();
            }
            //create frame data
            RawFrame rawFrame = new RawFrame(byteImage,
                    sampleSize.width, sampleSize.height, rotation,
                    GuardianLivenessDetectionSDK.getDetectionMode() != NativeConfig.getDefaultMode());
            boolean ok = rawFrameQueue.offer(rawFrame);
            logger.logFrameSize(sampleSize);
            logger.logOfferDone();
            return ok;
        } catch (Throwable e) {
            logError(e);
        }
        return false;
    }

    void stopVideoRecording() {
        // Stops only an active recording; failures are logged and not passed to the caller.
        if (videoRecorder.isSupported()
                && videoRecorder.isRecording()) {
            try {
                videoRecorder.stop();
                logEvent("video_recorder_stopped");
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * Always true here, which makes finishPrepare end detection as soon as prepare finishes.
     */
    boolean canCompleteOnPrepare() {
        return true;
    }

    public DetectionResult getFaceMetaData() {
        // The first successful result is cached and returned on later calls. A NO_BEST_IMAGE
        // result is not cached, so a later call checks the frames again.
        if (cachedResult != null) {//已有结果直接返回
            return cachedResult;
        }
        notifyState(DetectorState.GET_FACE_META_DATA_START);
        logger.beginFaceMetaRequest();
        DetectionResult result = new DetectionResult();
        if (bestFarFrame == null || bestNearFrame == null) {//没有最优帧
            result.code = "NO_BEST_IMAGE";
            result.message = "not get best image(sdk message)";
            ErrorReporter.reportErrorCode(ErrorCode.NO_UPLOAD_IMAGE);
            logEvent(DetectorState.GET_FACE_META_DATA_FAILED.name().toLowerCase() + "_no_best_image");
            logger.endFaceMetaRequest();
            logger.reportResult(result);
            return result;
        }
        // In offline mode success is set without any request, and the best-frame crops are only
        // passed to the error reporter.
        if (NativeBridge.isOfflineMode()) {//离线模式
            logEvent(DetectorState.GET_FACE_META_DATA_SUCCESS.name().toLowerCase() + "_offline");
            result.success = true;
            cachedResult = result;
            ErrorReporter.reportFaceResult(bestFarFrame.getRegion(FaceRegion.FAR), bestNearFrame.getRegion(FaceRegion.NEAR), bestFarFrame == null ? null : bestFarFrame.getRegion(FaceRegion.ORIGINAL), "", result);
            ErrorReporter.reportFullFace(bestFarFrame.getRegion(FaceRegion.FULL_FACE));
            ErrorReporter.reportBlink(bestEyeFrame == null ? null : bestEyeFrame.getRegion(FaceRegion.BLINK));
            return result;
        }
        // Both best frames are known to be non-null at this point, which fetchResult depends on.
        return fetchResult();
    }

    public enum DetectionType {
        NONE(0),
        BLINK(1),
        MOUTH(2),
        POS_YAW(3),
        DONE(6),
        AIMLESS(5);
        /**
         * The int value, not the ordinal, is what detectFrame passes to native detection; the
         * declaration order does not follow the values.
         */
        private int mInterValue;

        DetectionType(int i) {
            mInterValue = i;
        }
    }

    /**
     * 检测的回调接口
     */
    public interface DetectionListener {

        /**
         * the detection type selection
         * 检测类型的select
         * @param info the warning info
         */
        DetectionType selectNextType(WarningInfo info);

        /**
         * select the warning
         * @param warningInfo the warning
         */
        void onWarning(WarningInfo warningInfo);

        /**
         * 准备阶段完成
         */
        void onPrepared();

        /**
         * the fail to detection
         * @param type the fail type
         */
        void onFailed(DetectionFailedType type);

        /**
         * 检测剩余的时间
         *
         * @param ms 剩余毫秒数
         */
        void onTimeLeft(long ms);
    }

    /**
     * 检测提示码
     */
    public enum WarnCode {
        /**
         * In dispatchWarning only ERROR_FACEMISSING, ERROR_MULTIPLEFACES, ERROR_MUCHMOTION and
         * OK_ACTIONDONE change the flow. The others are only passed on to the listener, apart from
         * the OK to PLEASE_BLINK mapping.
         */
        FACEMISSING,
        FACELARGE,
        FACESMALL,
        FACENOTCENTER,
        FACENOTFRONTAL,
        FACENOTSTILL,
        CHECK_FACE_FRONTAL,
        WARN_MULTIPLEFACES,
        WARN_EYE_OCCLUSION,
        WARN_MOUTH_OCCLUSION,
        FACECAPTURE,
        FACEINACTION,
        OK_ACTIONDONE,
        /**
         * 多人脸
         */
        ERROR_MULTIPLEFACES,
        /**
         * 人脸缺失
         */
        ERROR_FACEMISSING,
        /**
         * 过多运动
         */
        ERROR_MUCHMOTION,
        /**
         * 计数
         */
        OK_COUNTING,
        OK_DEFAULT,
        WARN_MOTION,
        WARN_LARGE_YAW,
        WARN_MOUTH_OCCLUSION_IN_MOTION,
        WARN_FACE_BIAS_RIGHT,
        WARN_FACE_BIAS_LEFT,
        WARN_FACE_BIAS_BOTTOM,
        /**
         * 人脸偏移
         */
        WARN_FACE_BIAS_UP,
        /**
         * 光线不足
         */
        WARN_WEAKLIGHT,
        /**
         * 强光源
         */
        WARN_TOOLIGHT,
        OK,
        PLEASE_BLINK,
        /**
         * 移动太快
         */
        MOVE_TOO_FAST,
    }

    /**
     * 检测失败的类型
     */
    public enum DetectionFailedType {
        /**
         * dispatchWarning maps the three warn errors to FACEMISSING, MULTIPLEFACE and MUCHMOTION,
         * and the run loop raises TIMEOUT.
         */
        TIMEOUT,
        WEAKLIGHT,
        STRONGLIGHT,
        FACEMISSING,
        MULTIPLEFACE,
        MUCHMOTION,
    }

    /**
     * 验证回调的接口
     */
    public interface DetectorCallback {
        /**
         * auth start callback control by {@link #startDetection(DetectionType, DetectorCallback)}
         */
        void onAuthStart();

        /**
         * auth complete callback control by {@link #startDetection(DetectionType, DetectorCallback)}
         *
         * @param success true if auth success
         * @param error   if auth failed, is the error code
         * @param code    if auth failed, is the error message
         */
        void onAuthComplete(boolean success, String error, String code);
    }

}
