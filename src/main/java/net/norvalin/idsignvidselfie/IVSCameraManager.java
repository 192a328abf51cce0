/*
 * Drives an ID-capture camera session. initializeCamera builds a text recognizer, plus a face
 * detector in the face modes, under one multi-detector that feeds a CameraSource, and it reads
 * each option or falls back to a mode default. On every frame the detector processors compute the
 * doc and face rectangles once from the camera preview size, check text blocks or faces against
 * them, and pass statuses to updateStatus. updateStatus notifies the delegate on the main looper
 * and calls takePictureIfStatusOk. Accelerometer events set a moving flag that forces doc frames
 * to MISS, and a main-looper timer can switch to manual snap mode through a dialog. The expected
 * call order is initializeCamera, then startCamera, then stopCamera.
 */
package net.norvalin.idsignvidselfie;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import net.norvalin.idsignvidselfie.camera.CameraSource;
import net.norvalin.idsignvidselfie.camera.CameraSourcePreview;
import net.norvalin.idsignvidselfie.camera.GraphicOverlay;
import net.norvalin.idsignvidselfie.utility.BitmapUtil;

/**
 * The core of iVideoSelfie SDK.
 * Use it to communicate with the SDK (initialize the camera, set detection parameters, react to events).
 * Requires CAMERA permission already granted.
 */
public class IVSCameraManager implements SensorEventListener{


    //DEFAULTS

    private Size previewSize = new Size(1280, 1024);
    /**
     * Rectangles in portrait-oriented camera preview coordinates, built by createScaledBoundaries
     * on the first frame; null before that and after resetStatus.
     */
    private Rect boundariesFace;
    private Rect boundariesDoc;

    /**
     * In the two face modes the averaged filtered acceleration may reach 0.3 before the device
     * counts as moving; in the other modes the threshold is 0.25, compared in onSensorChanged
     * against hitSum / movementSampleRate.
     */
    private double getDefaultMovementTolerance() {
        if (modeOfOperation == IDSignVidOperationMode.FaceAndDoc || modeOfOperation == IDSignVidOperationMode.FaceAndDocWithComparison) {
            return 0.3;
        }
        return 0.25;

    }

    /**
     * Number of consecutive OK doc frames needed before automatic capture; 2 in every mode.
     */
    private int getDefaultDetectionsToGo() {
        if (modeOfOperation == IDSignVidOperationMode.FaceAndDoc || modeOfOperation == IDSignVidOperationMode.FaceAndDocWithComparison) {
            return 2;
        }
        return 2;
    }

    //if != null, params-of-detection are set by the operator
    private int getDefaultTimeBeforeManualSnapMode() {
        // Seconds; the processors multiply it by 1000 for postDelayed, so 15 gives 15000 ms.
        return 15; //secs
    }

    /**
     * The manual-snap timer is armed by default only in the face modes; in the other modes it
     * needs enableManualSnapMode set to true in the options.
     */
    private boolean getDefaultMustTriggerManualSnapMode() {
        if (modeOfOperation == IDSignVidOperationMode.FaceAndDoc || modeOfOperation == IDSignVidOperationMode.FaceAndDocWithComparison) {
            return true;
        }
        return false;
    }

    //in NUMBER of DETECTIONS
    Integer detectionsToGo;
    /**
     * Set once per initializeCamera from docOption or from the mode default; onSensorChanged reads
     * it on every completed sample window.
     */
    Double movementTolerance;
    final String LOG_TAG = "IVSCameraManager";

    /**
     * Initialization state is not tracked by the manager.
     *
     * @return always false.
     */
    public boolean isInitialized() {

        return false;
    }

    /**
     * Initializes the camera.
     *
     * @param operationMode        Tells how camera must handle images.
     * @param cameraSourcePreview  View used to show camera preview.
     * @param delegate             IVSCameraManagerDelegate that receives events.
     * @param aDocOption           IDSignDocOption object.
     * @return                     true on success.
     */
    public boolean initializeCamera(IDSignVidOperationMode operationMode, CameraSourcePreview cameraSourcePreview, IVSCameraManagerDelegate delegate, IDSignDocOption aDocOption) {
        // Stays false on both early exits, so a missing front camera or a non-operational detector
        // makes the method return false.
        boolean cameraInitialized = false;
        // Assigned before resetStatus and before any check, so the delegate is kept even when
        // initialization then fails.
        this.delegate = delegate;

        // Clears flags, rectangles, counters and any pending manual-snap callback left by a
        // previous session; it runs before the new mode and options are stored.
        resetStatus();

        modeOfOperation = operationMode;
        preview = cameraSourcePreview;
        docOption = aDocOption;

        MultiDetector.Builder multiDetectorBuilder = new MultiDetector.Builder();

        //init default values of detection parameters - id other values are received, they override defaults
        docDetector = initDocDetector(preview.getContext());
        // The doc detector is added in every mode, so text recognition also runs in the face
        // modes, where its processor drives the doc status and rectangle.
        multiDetectorBuilder.add(docDetector);

        // A null option means the default is used; an explicit value, including zero, is kept as
        // given.
        detectionsToGo = docOption.detectionsToGo;
        if (detectionsToGo == null) {
            detectionsToGo = getDefaultDetectionsToGo();
        }
        movementTolerance = docOption.movementTolerance != null ? docOption.movementTolerance : getDefaultMovementTolerance();
        // Defaults are 3 failed frames before a refocus request and 7 sensor events per movement
        // sample.
        failuresToRequestFocus = docOption.failuresToRequestFocus != null ? docOption.failuresToRequestFocus : FAILURES_TO_REQUEST_FOCUS_DEFAULT;
        movementSampleRate = docOption.movementSampleRate != null ? docOption.movementSampleRate : MOVEMENT_SAMPLE_RATE_DEFAULT;

        // Its sign picks the branch below: a positive value arms a timer, zero starts directly in
        // manual mode when enabled, and a negative value leaves both manual flags false as
        // resetStatus set them.
        timeBeforeManualSnapMode = docOption.timeBeforeManualSnap != null ? docOption.timeBeforeManualSnap : getDefaultTimeBeforeManualSnapMode();

        boolean enabled = docOption.enableManualSnapMode != null ? docOption.enableManualSnapMode : getDefaultMustTriggerManualSnapMode();

        // Example: timeBeforeManualSnap 15 with enabled true leaves mustTriggerManualSnapMode set,
        // and the first qualifying frame then posts switchToManualMode 15000 ms later.
        if (timeBeforeManualSnapMode > 0) {
            mustTriggerManualSnapMode = enabled;
            manualSnapMode = false;
            // One runnable instance per initialization; invalidateTimerForManualSnapMode removes
            // this same instance from the handler.
            runnableForManualSnapMode = new Runnable() {
                @Override
                public void run() {
                    switchToManualMode();
                }
            };
        }
        else if (timeBeforeManualSnapMode == 0) {
            mustTriggerManualSnapMode = false;
            // With zero delay no timer or dialog is used; when enabled is true, the processors
            // treat frames as manual from the start.
            manualSnapMode = enabled;
        }

        // Both statuses start at NULL, so the first real status differs from the stored one and
        // causes a delegate notification.
        currentDocStatus = currentFaceStatus = IDSignVidStatus.NULL;

        int facing = CameraSource.CAMERA_FACING_BACK;

        switch (modeOfOperation) {
            case Doc:
            case DocOCR:
                facing = CameraSource.CAMERA_FACING_BACK;
                // Doc modes have no face detector, so the face status is preset to OK and
                // takePictureIfStatusOk depends only on the doc status.
                currentFaceStatus = IDSignVidStatus.STATUS_OK;
                break;
            case FaceAndDoc:
            case FaceAndDocWithComparison:
                // Face modes need a front camera; without one the method returns false before any
                // camera source or overlay is built.
                if (preview.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    facing = CameraSource.CAMERA_FACING_FRONT;
                    faceDetector = initFaceDetector(preview.getContext());
                    multiDetectorBuilder.add(faceDetector);
                } else {
                    return cameraInitialized;
                }
                break;
            default:
                break;
        }

        // The multi-detector hands each frame to every detector added above, so each processor's
        // receiveDetections runs once per frame.
        Detector fullDetector = multiDetectorBuilder.build();
        Log.d(LOG_TAG, "preview window size = " + preview.getWidth() + "," + preview.getHeight());
        // Continuous-video focus is the base mode; the doc modes later add a centered focus area
        // and explicit autoFocus requests.
        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(preview.getContext(), fullDetector).setFacing(facing).setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // Exposure compensation is applied only when the options supply it.
        if (docOption.exposureCompensation != null) {
            cameraSourceBuilder.setExposureCompensation(docOption.exposureCompensation);
        }


        cameraSource = cameraSourceBuilder.build();

        // The overlay fills the whole preview and holds the rectangle graphics that the processors
        // add on their first frame.
        graphicOverlay = new GraphicOverlay(preview.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cameraSourcePreview.addView(graphicOverlay, params);


        logDEBUG("preview window size: " + cameraSourcePreview.getWidth() + "x" + cameraSourcePreview.getHeight());

        // Check that the vision detectors are operational.
        flagComputedBoundaries = false;
        // When Play Services vision is not operational, the camera source and overlay stay built
        // but the method returns false, and no accelerometer or focus callback is set up.
        if (!fullDetector.isOperational()) {

            logERROR("google play services vision is not available yet");

        } else {

            // The accelerometer is set up only on success; startCamera registers the listener only
            // if sensorMan is non-null.
            initAccelerometer(cameraSourcePreview.getContext());

            cameraInitialized = true;

            // Clearing flagIsFocusing when focusing completes lets the doc processor resume, since
            // it skips frames while focusing; success and failure are handled alike.
            autoFocusCallback = new CameraSource.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    logDEBUG(success ? "onAutoFocus success" : "onAutoFocus fail");
                    flagIsFocusing = false;
                }
            };
        }
        return cameraInitialized;
    }

    /**
     * Starts camera and registers accelerometer listener.
     *
     * @return                     true on success.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public boolean startCamera() {
        logDEBUG("starting camera...");
        boolean cameraStarted = false;
        try {
            // Requires a prior initializeCamera, since preview, cameraSource and graphicOverlay
            // all come from it.
            preview.start(cameraSource, graphicOverlay);
            cameraStarted = true;
            flagCameraIsRunning = true;
            // Registered only when an accelerometer exists; otherwise flagDeviceIsMoving stays
            // false and motion never blocks doc detection.
            if (sensorMan != null) {
                sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                logDEBUG("sensor registered");
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Unable to start camera source", e);
            // On failure the source is released and set to null, so takePicture and the teardown
            // block in stopCamera skip it until initializeCamera runs again.
            cameraSource.release();
            cameraSource = null;
            flagCameraIsRunning = false;
        }
        return cameraStarted;
    }

    /**
     * Stops camera, unregisters accelerometer listener and cancels the manual snap timer.
     */
    public void stopCamera() {
        Log.d(LOG_TAG, "stopping camera...");
        // The manual-mode dialog is dismissed so that it does not stay on screen after the preview
        // stops.
        if (alertManualMode != null && alertManualMode.isShowing()) {
            alertManualMode.dismiss();
        }
        if (sensorMan != null) {
            sensorMan.unregisterListener(this);
            logDEBUG("stopping | sensor unregistered");
        }
        // The preview is torn down only when a camera source exists; after a failed start
        // cameraSource is null and this block is skipped.
        if (cameraSource != null) {
            logDEBUG("stopping | camera source != null");

            graphicOverlay.clear();
            logDEBUG("stopping | graphic overlay cleared");

            // Cleared before the preview stops, so takePicture and the refocus path in the doc
            // processor stop issuing camera calls.
            flagCameraIsRunning = false;
            preview.stop();
            logDEBUG("stopping | preview Stoped");
            preview.release();

            logDEBUG("stopping | preview released");

            // Cleared so that the processors resume status updates and a later session can capture
            // again.
            flagImageCaptured = false;
        }
        // Removes a pending switch to manual mode, so the dialog cannot appear after the camera
        // has stopped.
        invalidateTimerForManualSnapMode();
        logDEBUG("stopping | timer invalidated");
    }

    //variables that contain current status.
    private IDSignVidStatus currentDocStatus;
    private IDSignVidStatus currentFaceStatus;


    /**
     * Returns per-session state to its starting values, cancels the manual-snap timer and drops
     * the dialog reference.
     */
    private void resetStatus() {
        flagImageCaptured = false;
        flagComputedBoundaries = false;
        flagAddedGraphicDoc = false;
        flagAddedGraphicFace = false;
        boundariesDoc = boundariesFace = null;
        flagDeviceIsMoving = false;
        counterStatusDoc = 0;
        counterRequestFocus = 0;
        flagCenteredAutofocusEnabled = false;
        manualSnapMode = false;
        manualSnapMode = false;
        mustTriggerManualSnapMode = false;
        isSwitchingToManualSnapMode = false;
        flagIsFocusing = false;
        flagCameraIsRunning = false;
        invalidateTimerForManualSnapMode();
        alertManualMode = null;
    }
    /**
     * Does nothing until a processor has created the handler, and it removes only the current
     * runnable instance.
     */
    private void invalidateTimerForManualSnapMode() {
        if (handlerForManualSnapMode != null) {
            if (runnableForManualSnapMode != null) {
                handlerForManualSnapMode.removeCallbacks(runnableForManualSnapMode);
            }
        }
    }

    //the callback invoked when an autofocus request completes
    CameraSource.AutoFocusCallback autoFocusCallback;

    //delegate that receives notifications
    public IVSCameraManagerDelegate delegate;

    //settings received from caller app at initialization
    private IDSignDocOption docOption;
    /**
     * Set in initializeCamera; it selects the camera facing, the detectors, the rectangle layout,
     * the option defaults and the crop behaviour.
     */
    IDSignVidOperationMode modeOfOperation;

    //the param that defines how strict is the autofocus: minimum number of failures to repeat autofocus request
    Integer failuresToRequestFocus;
    //the param that defines how much precisely movement is detected: how many sensor-pulses until the calculation of movement
    Integer movementSampleRate;


    //the panel that shows the camera preview with the overlaid detection areas
    CameraSourcePreview preview;
    //the camera that feeds the detectors and takes the picture
    CameraSource cameraSource;
    private Sensor accelerometer;
    /**
     * Set to null when no accelerometer exists; startCamera and stopCamera test this before they
     * register or unregister the listener.
     */
    private SensorManager sensorMan;

    //the scaled faceRect and docRect determined by preview window size
    private Size cameraSourceSizeCorrected;

    //detection processors for face and doc
    FaceDetector faceDetector;

    private Integer timeBeforeManualSnapMode;

    /**
     * When set, automatic capture is disabled and the picture is taken through takePictureManually().
     */
    private Boolean manualSnapMode = false;
    /**
     * Cleared as soon as a processor posts the timer, so the timer is posted at most once per
     * session.
     */
    private Boolean mustTriggerManualSnapMode = false;
    /**
     * True while the manual-mode dialog is showing; the processors then skip detection and apply
     * the manual colors.
     */
    private boolean isSwitchingToManualSnapMode  = false;

    /**
     * Bound to the main looper, so switchToManualMode builds and shows its dialog from the UI
     * thread.
     */
    private Handler handlerForManualSnapMode;
    private Runnable runnableForManualSnapMode;
    /**
     * Kept so that stopCamera can dismiss the dialog.
     */
    private AlertDialog alertManualMode;


    TextRecognizer docDetector;
    //handler for incoming notification about detection status for doc areas
    private class DocDetectorProcessor implements Detector.Processor<TextBlock> {

        @Override
        public void release() {
            // Clears the whole overlay, including the face graphic.
            graphicOverlay.clear();
        }

        @Override
        public void receiveDetections(Detector.Detections<TextBlock> detections) {
            // Computed lazily from cameraSource.getPreviewSize(); whichever processor receives a
            // frame first does this, and the flag prevents a second computation.
            if (!flagComputedBoundaries) {
                createScaledBoundaries();
                flagComputedBoundaries = true;
            }
            // The graphic is added once per session in the idle color; later frames only change
            // its color.
            if (!flagAddedGraphicDoc) {
                //create the doc area graphic and add it to the overlay
                graphicDoc = new DetectionAreaGraphic(graphicOverlay, boundariesDoc);
                graphicDoc.setRectColor(colorBoundariesDoc);
                graphicOverlay.add(graphicDoc);
                flagAddedGraphicDoc = true;
            }

            // While the dialog is showing or manual mode is on, automatic detection and capture
            // are skipped.
            if (!manualSnapMode && !isSwitchingToManualSnapMode) {
                // In doc modes the timer starts on the first doc frame; in the face modes the face
                // processor starts it on the first OK face instead.
                if (mustTriggerManualSnapMode && (modeOfOperation == IDSignVidOperationMode.Doc || modeOfOperation == IDSignVidOperationMode.DocOCR)) {
                    mustTriggerManualSnapMode = false;
                    handlerForManualSnapMode = new Handler(Looper.getMainLooper());
                    handlerForManualSnapMode.postDelayed(runnableForManualSnapMode, timeBeforeManualSnapMode * 1000);
                }

                // Frames that arrive during an autofocus request are dropped without a status
                // update.
                if (!flagIsFocusing) {
                    detections.getDetectedItems();
                    IDSignVidStatus newDocStatus = detectDoc(detections);

                    // Once a capture is requested, later frames only clear the overlay.
                    if (flagImageCaptured) {
                        graphicOverlay.clear();

                    } else {
                        if (newDocStatus == IDSignVidStatus.STATUS_OK) {
                            // Counts consecutive OK doc frames. Example: with detectionsToGo 2,
                            // the first OK frame makes 1 and no capture, and the second makes 2
                            // and triggers takePicture, provided the face status is also OK.
                            counterStatusDoc++;
                            graphicDoc.setRectColor(colorDocOk);
                            Log.d("TIMECHECK", "set color OK");
                            // An OK frame restarts the count of failed frames before the next
                            // refocus.
                            counterRequestFocus = 0;
                        } else {



                            graphicDoc.setRectColor(colorBoundariesDoc);


                            // Only the doc modes enable centered autofocus, and only when
                            // setFocusAreas accepted the area.
                            if (flagCenteredAutofocusEnabled) // re-request autofocus after repeated failed detections
                            {
                                counterRequestFocus++;
                                // Example: with failuresToRequestFocus 3, every third consecutive
                                // non-OK frame requests focus, and flagIsFocusing then suspends
                                // detection until the callback fires.
                                if (counterRequestFocus >= failuresToRequestFocus && flagCameraIsRunning) //force again focus
                                {
                                    counterRequestFocus = 0;
                                    flagIsFocusing = true;
                                    logDEBUG("requesting focus");
                                    cameraSource.autoFocus(autoFocusCallback);
                                }
                            }
                        }
                        // The face status passed here is the stored one from the face processor's
                        // last frame, so both processors share currentFaceStatus and
                        // currentDocStatus.
                        updateStatus(currentFaceStatus, newDocStatus);
                    } //(!flagImageCaptured)
                }
            } //(!manualSnapMode && !isSwitchingToManualSnapMode)
            else
            {
                // Manual colors are applied on every frame while switching or in manual mode.
                graphicDoc.setRectColor(colorDocManualSnap);
                if (manualSnapMode) {
                    // Face status is NULL in doc modes and WAITING_MANUAL_CLICK in face modes,
                    // with doc status WAITING_MANUAL_CLICK; the delegate hears only of changes,
                    // and nothing is sent while the dialog is showing.
                    updateStatus((modeOfOperation != IDSignVidOperationMode.FaceAndDoc && modeOfOperation != IDSignVidOperationMode.FaceAndDocWithComparison) ? IDSignVidStatus.NULL : IDSignVidStatus.WAITING_MANUAL_CLICK, IDSignVidStatus.WAITING_MANUAL_CLICK);
                }
            }
        }
    }

    /**
     * Builds a default text recognizer whose frames go to DocDetectorProcessor.
     */
    private TextRecognizer initDocDetector(Context context) {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        textRecognizer.setProcessor(new DocDetectorProcessor());
        return textRecognizer;
    }

    private class FaceDetectorProcessor implements Detector.Processor<Face> {

        @Override
        public void release() {
            graphicOverlay.clear();
        }

        @Override
        public void receiveDetections(Detector.Detections<Face> detections) {
            if (!flagComputedBoundaries) {
                createScaledBoundaries();
                flagComputedBoundaries = true;
            }
            if (!flagAddedGraphicFace) {
                // In the face modes boundariesFace is the whole preview inset by half a margin,
                // not a square around the face.
                graphicFace = new DetectionAreaGraphic(graphicOverlay, boundariesFace);
                graphicFace.setRectColor(colorBoundariesFace);
                graphicOverlay.add(graphicFace);
                flagAddedGraphicFace = true;
            }
            if (!manualSnapMode && !isSwitchingToManualSnapMode) {
                detections.getDetectedItems();
                IDSignVidStatus newFaceStatus = detectFace(detections);

                if (flagImageCaptured) {
                    graphicOverlay.clear();

                } else {

                    if (newFaceStatus == IDSignVidStatus.STATUS_OK) {
                        // In the face modes the manual-snap timer starts on the first OK face
                        // rather than on the first frame.
                        if (mustTriggerManualSnapMode) {
                            mustTriggerManualSnapMode = false;
                            handlerForManualSnapMode = new Handler(Looper.getMainLooper());
                            handlerForManualSnapMode.postDelayed(runnableForManualSnapMode, timeBeforeManualSnapMode * 1000);
                        }
                        graphicFace.setRectColor(colorFaceOk);
                    } else {
                        //es. mette rosso i rettangoli
                        graphicFace.setRectColor(colorBoundariesFace);
                    }
                    // The doc status is reused from the doc processor's last frame, so a capture
                    // needs both processors' latest results to be OK.
                    updateStatus(newFaceStatus, currentDocStatus);
                }
            } //(!manualSnapMode && !isSwitchingToManualSnapMode)
            else
            {
                // Unlike the doc processor, this one sends no status update in manual mode.
                graphicFace.setRectColor(colorFaceManualSnap);
            }
        }
    }

    private FaceDetector initFaceDetector(Context context) {
        // Uses a default face detector whose frames go to FaceDetectorProcessor.
        FaceDetector detector = new FaceDetector.Builder(context).build();
        detector.setProcessor(new FaceDetectorProcessor());
        return detector;
    }

    //ACCELEROMETER
    private float mGravity[];
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    /**
     * Consecutive OK doc frames; reset by resetStatus and by takePictureIfStatusOk on any non-OK
     * status.
     */
    private int counterStatusDoc;
    private int counterRequestFocus;
    private boolean flagDeviceIsMoving;
    /**
     * Accumulators for one movement sample window in onSensorChanged; reset after each window is
     * evaluated.
     */
    private int hitCount = 0;
    private double hitSum = 0;
    private double hitResult = 0;
    private final int MOVEMENT_SAMPLE_RATE_DEFAULT = 7;
    private final int FAILURES_TO_REQUEST_FOCUS_DEFAULT = 3;

    /**
     * True while the autofocus is running, false otherwise. Allows to avoid to take picture while focus is on.
     */
    private boolean flagIsFocusing = false;
    /**
     * Set by createScaledBoundaries: true only in the doc modes and only when the centered focus
     * area was accepted.
     */
    private boolean flagCenteredAutofocusEnabled;
    //true between a successful start of the preview and its stop
    private boolean flagCameraIsRunning = false;

    /**
     * Sets sensorMan back to null when there is no accelerometer, so later calls skip sensor
     * registration.
     */
    private void initAccelerometer(Context context) {
        //ACCELEROMETER
        sensorMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Do we have accelerometer?
        if (accelerometer != null) {
            mAccel = 0.00f;
            // Starting both magnitudes at standard gravity makes the first delta close to zero for
            // a device at rest.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
            logDEBUG("movement sensor available");
        } else {
            sensorMan = null;
            logERROR("movement sensor unavailable");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Many sensors return 3 values, one for each axis.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector including gravity, about 9.81 at rest in any
            // orientation.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // mAccel loses 10% per event and adds the latest change, so one jolt of 1.0 fades as
            // 1.0, 0.9, 0.81, while steady shaking keeps it high.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter.
            //at the end of the sampling period, we have an average value to compare with TOLERANCE.

            if (hitCount < movementSampleRate) {
                hitCount++;
                hitSum += Math.abs(mAccel);
            } else {
                hitResult = hitSum / movementSampleRate;
                if (hitResult > movementTolerance) {
                    flagDeviceIsMoving = true;
                } else {
                    flagDeviceIsMoving = false;
                }
                // The moving flag keeps its value until the next window ends.
                hitCount = 0;
                hitSum = 0;
                hitResult = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void logDEBUG(String msg) {
        Log.d(LOG_TAG, msg);
    }

    private void logERROR(String msg) {
        Log.e(LOG_TAG, msg);
    }
    //updates the status. Uses the delegate to notify status.
    private void updateStatus(final IDSignVidStatus newFaceStatus, final IDSignVidStatus newDocStatus) {
        // When a delegate exists and both statuses are null, it is told (null, null); the stored
        // statuses stay unchanged and no capture is attempted.
        if (newFaceStatus == null && newDocStatus == null && delegate != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.statusChanged(null, null);
                }
            });
        } else {
            // In doc modes the delegate always receives a null face status, while
            // currentFaceStatus keeps the given value for the capture check.
            final IDSignVidStatus finalFaceStatus = (modeOfOperation == IDSignVidOperationMode.Doc || modeOfOperation == IDSignVidOperationMode.DocOCR) ? null :  newFaceStatus;

            // The delegate is notified only when either status differs from the stored one, and
            // the comparison happens before the stored values are overwritten.
            if ((newFaceStatus != currentFaceStatus || newDocStatus != currentDocStatus) && delegate != null) {
                // Posted to the main looper so that delegate callbacks run on the UI thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.statusChanged(finalFaceStatus, newDocStatus);
                    }
                });
            }
            currentFaceStatus = newFaceStatus;
            currentDocStatus = newDocStatus;
            // Capture is checked on every update, not only on changes, because the OK-frame
            // counter keeps growing while the status stays OK.
            takePictureIfStatusOk();
        }
    }

    //holds the coordinates of the face and doc bounding boxes
    private DetectionAreaGraphic graphicDoc;
    private DetectionAreaGraphic graphicFace;

    private final double scaleOuterDoc = 0.95;
    private final double scaleToleranceDoc = 0.2;

    /**
     * Reset by resetStatus and initializeCamera, so each session recomputes its rectangles from
     * its own preview size.
     */
    private boolean flagComputedBoundaries;

    /**
     * Set when automatic capture is requested; the processors then stop updating status until
     * resetStatus or stopCamera clears it.
     */
    private boolean flagImageCaptured;

    //preview Doc/Face
    private boolean flagAddedGraphicDoc;
    private boolean flagAddedGraphicFace;

    private GraphicOverlay graphicOverlay;

    //computes the face and doc areas from the camera preview size
    private void createScaledBoundaries() {
        Size cameraSourceSize = cameraSource.getPreviewSize();
        logDEBUG("preview size = " + cameraSourceSize.getWidth() + "," + cameraSourceSize.getHeight());

        // The shorter side becomes the width and the longer side the height, so rectangles are
        // laid out for portrait. Example: 1280x720 gives w 720 and h 1280.
        int w = Math.min(cameraSourceSize.getWidth(), cameraSourceSize.getHeight());
        int h = Math.max(cameraSourceSize.getWidth(), cameraSourceSize.getHeight());

        //adapt to portrait mode
        cameraSourceSizeCorrected = new Size(w, h);

        switch (modeOfOperation) {
            case FaceAndDoc:
            case FaceAndDocWithComparison:
                double scaledMarginHW = 0.95;
                // The margin is a third of 5% of the width: w 720 gives marginHW 12.
                double marginHW = w * (1.0 - scaledMarginHW) / 3.0;

                //fw    =   width of the face square
                //dw    =   width of the document rectangle

                double dw = Math.min(w - 2.0 * marginHW, (h - 3.0 * marginHW) * docOption.aspectRatio / (docOption.aspectRatio + 1.0));
                // dw is the smaller of the width minus two margins and the share of the height
                // minus three margins left for a doc beside a square face as wide as it. Example:
                // w 720, h 1280, margin 12, ratio 1.5 gives min(696, 746.4) = 696, so dh is 464.
                double dh = dw / docOption.aspectRatio;
                double fw = dw;
                double fh = fw;

                // The face square sits above the doc, and the pair is centered vertically with one
                // margin between them. Example: fy = (1280 - 696 - 464 - 12) / 2 = 54, dy = 54 +
                // 696 + 12 = 762, dx = fx = 12.
                double fx = (w - fw) / 2.0;
                double fy = (h - fh - dh - marginHW) / 2.0;
                double dx = (w - dw) / 2.0;
                double dy = fy + fw + marginHW;

                double dxTol = dw * scaleToleranceDoc;
                double dyTol = dh * scaleToleranceDoc;

                // The face boundary actually used is the whole preview inset by half a margin on
                // each side (6 for margin 12), not the computed square.
                Rect outerBorder = new Rect(0, 0, w, h);
                outerBorder.inset((int) marginHW / 2, (int) marginHW / 2);

                boundariesFace = outerBorder;
                logDEBUG("boudaries FACE created: " + boundariesFace);

                // Doubles are truncated to ints; the example gives Rect(12, 762, 708, 1226).
                boundariesDoc = new Rect((int) dx, (int) dy, (int) (dx + dw), (int) (dy + dh));
                logDEBUG("boudaries DOC created: " + boundariesDoc);

                // The face modes never request centered refocus.
                flagCenteredAutofocusEnabled = false;

                break;
            case DocOCR:
            case Doc:
                double scaledMarginDocOCR = 0.95;
                // The margin is half of 5% of the width: w 720 gives 18.
                double marginDocOCR = w * (1.0 - scaledMarginDocOCR) / 2.0;
                double ar = docOption.aspectRatio;

                // The widest rectangle with ratio ar that fits inside the margins, centered.
                // Example: w 720, h 1280, ar 1.5 gives min(684, 1866) = 684, a height of 456, x 18
                // and y 412.
                double wDocOCR = Math.min(w - 2.0 * marginDocOCR, (h - 2.0 * marginDocOCR) * ar);
                double hDocOCR = wDocOCR / ar;
                double xDocOCR = (w - wDocOCR) / 2.0;
                double yDocOCR = (h - hDocOCR) / 2.0;

                boundariesDoc = new Rect((int) xDocOCR, (int) yDocOCR, (int) (xDocOCR + wDocOCR), (int) (yDocOCR + hDocOCR));
                logDEBUG("boudaries DOC created: " + boundariesDoc);

                // Refocusing after failed frames is enabled only if the camera source accepts this
                // centered area.
                if (!cameraSource.setFocusAreas(new Rect(-100, -100, 100, 100))) {
                    logERROR("Can't set focus area");
                    flagCenteredAutofocusEnabled = false;
                } else {
                    flagCenteredAutofocusEnabled = true;
                }

                break;
            default:
                break;
        }
    }

    private void drawPreviewMask() {
        //TODO: implement this. OPTIONAL!!!
    }

    //takes the picture only when manual snap mode is active
    public boolean takePictureManually() {
        // Returns true once a capture is requested; takePicture still does nothing when the camera
        // is not running.
        boolean snapped = false;
        if (manualSnapMode) {
            takePicture();
            snapped = true;
        }
        return snapped;
    }

    private void takePicture() {
        // Ignored once the camera source is released or the preview has stopped.
        if(cameraSource != null && flagCameraIsRunning) {
            cameraSource.takePicture(new CameraSource.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            }, new CameraSource.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes) {
                    Log.d("TIMECHECK", "picture taken");
                    // The camera is stopped before processing, so the sensor, the timer and the
                    // preview are shut down before the image is cropped.
                    stopCamera();
                    // Only the doc rectangle is passed; the face rectangle is never used for
                    // cropping.
                    processCapturedImage(bytes, boundariesDoc, null);
                }
            });
        }
    }

    //crops and re-encodes the captured image, then passes it to the delegate
    private void processCapturedImage(byte[] image, Rect boundariesDoc, Rect boundariesFace) {
        logDEBUG("processImage");
        switch (modeOfOperation) {
            case FaceAndDoc:
            case FaceAndDocWithComparison: {
                // The face modes keep the full reoriented frame without cropping.
                Bitmap croppedBitmap = croppedReorientedBitmap(image, null, null);
                ByteArrayOutputStream outCrop = new ByteArrayOutputStream();
                croppedBitmap.compress(compressionFormat, compressionQuality, outCrop);
                byte[] imageCrop = outCrop.toByteArray();
                imageProcessed(imageCrop, null);
                break;
            }
            case Doc:
            case DocOCR: {
                // cameraSourceSizeCorrected is set only by createScaledBoundaries; without it, the
                // raw bytes go to the delegate with the doc rectangle under the key docRect.
                if (cameraSourceSizeCorrected != null) {

                    Bitmap croppedBitmap = croppedReorientedBitmap(image, boundariesDoc, cameraSourceSizeCorrected);
                    ByteArrayOutputStream outCrop = new ByteArrayOutputStream();
                    croppedBitmap.compress(compressionFormat, compressionQuality, outCrop);
                    byte[] imageCrop = outCrop.toByteArray();
                    imageProcessed(imageCrop, null);
                } else {
                    Hashtable<String, Object> data = new Hashtable<>();
                    data.put("docRect", boundariesDoc);

                    imageProcessed(image, data);
                }

                break;
            }
            default:
                break;
        }
    }
    /**
     * Format used to compress the processed image.
     */
    public Bitmap.CompressFormat compressionFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Quality used to compress the processed image.
     */
    public int compressionQuality = 80;

    /**
     * Growth applied to each side of the crop, as a fraction of the rectangle's width and height.
     */
    private final static Double BORDERS_INCREASE = 0.05;

    private Bitmap croppedReorientedBitmap(byte[] image, Rect cardRect, Size imageSize) {

        Bitmap croppedBitmap = null;

        if (cardRect != null && imageSize != null) {
            // A negative inset widens the rectangle in place: 5% of 684 is 34 and 5% of 456 is 22,
            // so (18, 412, 702, 868) becomes (-16, 390, 736, 890).
            cardRect.inset((int) (-BORDERS_INCREASE * cardRect.width()), (int) (-BORDERS_INCREASE * cardRect.height()));
            // Left and top become fractions of the portrait size, clamped at 0, while the width
            // and height fractions are not clamped. Example with 720x1280: left 0, top 390/1280 ≈
            // 0.305, width 752/720 ≈ 1.044.
            double maxX = Math.max(0, (double)cardRect.left / imageSize.getWidth());
            double maxY = Math.max(0, (double)cardRect.top / imageSize.getHeight());
            double wRatio = (double)(cardRect.right - cardRect.left) / imageSize.getWidth();
            double hRatio = (double)(cardRect.bottom - cardRect.top) / imageSize.getHeight();

            croppedBitmap = BitmapUtil.orientedBitmapFromByteArray(preview.getContext(), image, false, 0, 0, maxX, maxY, wRatio, hRatio);
        }
        else {
                // Without a rectangle or a size, BitmapUtil only reorients the image with no crop
                // fractions.
                croppedBitmap = BitmapUtil.orientedBitmapFromByteArray(preview.getContext(), image, false, 0, 0);
            }
        return croppedBitmap;
    }
    private void imageProcessed(byte[] croppedImage, Dictionary<String, Object> aData) {
        // The bytes go to the delegate directly rather than through the main looper as status
        // updates do.
        delegate.imageProcessed(croppedImage, aData);
    }

    //returns STATUS_OK if at least MIN_TEXTBLOCKS text blocks lie inside the doc area.
    private IDSignVidStatus detectDoc(Detector.Detections<TextBlock> detections) {
        IDSignVidStatus status;
        // While the device is moving every frame is MISS, which also resets the OK-frame counter
        // through takePictureIfStatusOk.
        if (flagDeviceIsMoving) {
            logDEBUG("device is moving too fast, ignoring detection!");
            status = IDSignVidStatus.MISS;
        } else {
            int countTextBlocks = 0;
            final SparseArray<TextBlock> items = detections.getDetectedItems();
            for (int i = 0; i < items.size(); i++)
            {
                TextBlock item = items.valueAt(i);

                // Blocks without a value are skipped; a block counts when graphicDoc.contains
                // accepts its bounding box.
                if(item != null && item.getValue() != null) {
                    RectF textRect = new RectF(item.getBoundingBox());
                    if (graphicDoc.contains(textRect)) {
                        countTextBlocks++;
                    }
                }
            }
            // Example: three blocks with two inside the area reach MIN_TEXTBLOCKS 2 and give
            // STATUS_OK.
            if (countTextBlocks >= MIN_TEXTBLOCKS) {
                Log.d("TIMECHECK", "detector ritorna STATUS_OK");
                status = IDSignVidStatus.STATUS_OK;
            } else {
                status = IDSignVidStatus.MISS;
            }
        }

        return status;
    }

    private static final int MIN_TEXTBLOCKS = 2;


    private IDSignVidStatus detectFace(Detector.Detections<Face> detections) {
        // Stays NULL until both graphics exist, which in the face modes requires each processor to
        // have received a frame.
        IDSignVidStatus status = IDSignVidStatus.NULL;
        if (graphicFace != null && graphicDoc != null) {

            final SparseArray<Face> items = detections.getDetectedItems();
            for (int i = 0; i < items.size(); i++) {
                Face item = items.valueAt(i);
                if (item != null) {
                    logDEBUG("face detected at position: " + item.getPosition());
                    // The face's center point; the y position is truncated to an int before half
                    // the height is added.
                    float faceCenterX = (item.getPosition().x + item.getWidth() / 2);
                    float faceCenterY = ((int) item.getPosition().y + item.getHeight() / 2);

                    // 1: face center must be inside face square.
                    // 2: face center must be outside doc rect.
                    if (graphicFace.contains(faceCenterX, faceCenterY) && !graphicDoc.contains(faceCenterX, faceCenterY)) {
                        // The first face that meets both rules decides, and the remaining faces
                        // are not checked.
                        return IDSignVidStatus.STATUS_OK;
                    }
                }
            }

            // No face, or no face in the right place, gives MISS.
            status = IDSignVidStatus.MISS;
        }
        return status;

    }

    //input: none
    //output: none
    //takes the picture once both statuses stayed OK for enough detections
    private void takePictureIfStatusOk() {
        // In doc modes the face status stays OK from initialization, so only the doc status
        // matters here.
        if (currentDocStatus == IDSignVidStatus.STATUS_OK && currentFaceStatus == IDSignVidStatus.STATUS_OK) {
            if (counterStatusDoc >= detectionsToGo) {
                // Set before the picture request so that later frames do not trigger another
                // capture.
                flagImageCaptured = true;

                Log.d("TIMECHECK", "richiesto takePicture");
                takePicture();
            }
        } else {
            // Any non-OK status restarts the count of consecutive OK frames.
            counterStatusDoc = 0;
        }
    }

    //Manual Snap methods

    private void switchToManualMode() {
        // Set first so that the processors stop detecting while the dialog is showing.
        isSwitchingToManualSnapMode = true;
        if (graphicFace != null) {
            graphicFace.setRectColor(colorFaceManualSnap);
        }
        graphicDoc.setRectColor(colorDocManualSnap);

        // The dialog uses the preview's context and offers only a continue button; because
        // setCancelable is false, that button is the only way to close it.
        AlertDialog.Builder alert = new AlertDialog.Builder(preview.getContext());
        alert.setTitle(R.string.ivs_manual_mode_title)
                .setMessage(R.string.ivs_manual_mode_message)
                .setNegativeButton(R.string.ivs_alert_button_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            // Continue leaves the switching state and enters manual mode, and the
                            // status update tells the delegate that a manual click is awaited.
                            isSwitchingToManualSnapMode = false;
                            manualSnapMode = true;

                                updateStatus((modeOfOperation != IDSignVidOperationMode.FaceAndDoc && modeOfOperation != IDSignVidOperationMode.FaceAndDocWithComparison) ? IDSignVidStatus.NULL : IDSignVidStatus.WAITING_MANUAL_CLICK, IDSignVidStatus.WAITING_MANUAL_CLICK);

                            }
                        });
        alert.setCancelable(false);
        alertManualMode = alert.create();
        alertManualMode.show();
    }

    // Colors

    /**
     * Changes the color of the doc bounding box until timer to trigger ManualSnapMode is running.
     */
    public int colorBoundariesDoc = Color.WHITE;

    /**
     * Changes the color of the face bounding box until timer to trigger ManualSnapMode is running.
     */
    public int colorBoundariesFace = Color.RED;

    /**
     * Changes the color of the doc bounding box when it's OK. Nothing happens if manualSnapMode is ON.
     */
    public int colorDocOk = Color.GREEN;

    /**
     * Changes the color of the face bounding box when it's OK. Nothing happens if manualSnapMode is ON.
     */
    public int colorFaceOk = Color.GREEN;

    /**
     * Changes the color of the doc bounding box when timer to trigger ManualSnapMode fires.
     */
    public int colorDocManualSnap = Color.BLACK;

    /**
     * Changes the color of the face bounding box when timer to trigger ManualSnapMode fires.
     */
    public int colorFaceManualSnap = Color.BLACK;
}
