/*
 * Connects a Cordova JavaScript layer to an ID-document and selfie capture SDK, showing native
 * dialogs and a camera overlay on top of the web page. execute runs each action on the UI thread.
 * init licenses the SDK, and the loader callbacks then obtain the shared uploader, retrying every
 * 5 seconds while the vision module is not operational. initSession stores the session and
 * codiceFiscale and starts the session, and the attachment list that comes back is shown as a
 * picker. Picking an attachment opens the camera overlay, and status changes, acquired images and
 * upload results arrive through the delegate methods, each answered on the single stored
 * callbackContext. The calls must come in order: init, then initSession, then the picker flow.
 */
package com.renvovia.plugins.idsignvidselfiewrapper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixranor.nowbanking.MobileBankingContent;
import it.ixranor.nowbanking.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.norvalin.idsignvidselfie.IDSignAttachment;
import net.norvalin.idsignvidselfie.IDSignVidLoader;
import net.norvalin.idsignvidselfie.IDSignVidStatus;
import net.norvalin.idsignvidselfie.IDSignVidUploader;
import net.norvalin.idsignvidselfie.IDSignVidUploaderDelegate;
import net.norvalin.idsignvidselfie.camera.CameraSourcePreview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDSignVidSelfieWrapper extends CordovaPlugin implements IDSignVidUploaderDelegate, IDSignVidLoader.InitListener {

    /**
     * Context of the most recent execute call; SDK callbacks, timer retries and dialog buttons all
     * answer through it, so each new action changes where pending results go.
     */
    CallbackContext callbackContext;
    /**
     * Shared uploader, set in onSuccess or by a timer retry and cleared when the flow ends (exit,
     * suspend, session or license failure), after which initSession needs a fresh successful init.
     */
    public static IDSignVidUploader instance;
    /**
     * Camera overlay, inflated once by initLayout, shown by acquireAttachment and hidden again by
     * every uploadResult.
     */
    RelativeLayout camera;
    String storedSessionID;
    String codiceFiscale;
    /**
     * isFirstAccess is cleared at the first picker display; isAllCompletedFirst records whether
     * every attachment was already done at that moment, which makes uploadResult ask the user
     * instead of finishing at once.
     */
    boolean isFirstAccess;
    boolean isAllCompletedFirst;
    boolean isCartaConto = false;
    /**
     * Set by takePictureManuallySDK so the next imageAcquired reports "manu"; reset whenever the
     * picker opens.
     */
    boolean isTakePictureManuallySDK;
    /**
     * Set when a status reports a manual shot; the next picker display clears it and sends "Reset
     * footer" to the JavaScript side.
     */
    boolean isWaitingManualClick;
    /**
     * Retry counter for waitForGooglePlayServices; with MaxTimeout 24 and a 5000 ms delay,
     * retrying stops after 24 scheduled attempts, about two minutes.
     */
    int timeout = 0;
    final int MaxTimeout = 24;

    /**
     * Page metrics supplied by init in page units; initLayout multiplies them by pixelRatio to get
     * device pixels.
     */
    float height = 0;
    float footerHeight = 0;
    float headerHeight = 0;
    float titleHeight = 0;
    float pageWidth = 0;
    float pixelRatio = 0;
    float titleLeft = 0;
    /**
     * Minimum free space in megabytes, compared with getAvailableInternalMemorySize by
     * deviceHasLowStorage.
     */
    long visionModuleSpaceRequired = 500;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        // Stored before any work so that asynchronous results of this action reach this callback.
        this.callbackContext = callback;
        MobileBankingContent activity = (MobileBankingContent) cordova;
        // Every action touches dialogs or views, so it runs on the UI thread; execute returns true
        // at once and results arrive later through the callback.
        activity.runOnUiThread(new Runnable() {
                                  @Override
                                   public void run() {
                                       try {
                                            if (action.equals("init")) {
                                               isTakePictureManuallySDK = false;
                                               isWaitingManualClick = false;
                                               timeout = 0;
                                               // Argument positions for init: 0 key, 1 URL, 2
                                               // height, 3 footer height, 6 header height, 7 title
                                               // height, 8 page width, 9 pixel ratio, 10 title
                                               // left, 11 the isCartaConto flag; indices 4 and 5
                                               // are not read.
                                               String userKey = args.getString(0);
                                               String allegatoVideoServicesURL = args.getString(1);

                                               // A value that is not numeric throws
                                               // NumberFormatException, which the catch below
                                               // reports as a JSON error.
                                               height = Float.parseFloat(args.getString(2));
                                               footerHeight = Float.parseFloat(args.getString(3));
                                               headerHeight = Float.parseFloat(args.getString(6));
                                               titleHeight = Float.parseFloat(args.getString(7));
                                               pageWidth = Float.parseFloat(args.getString(8));
                                               pixelRatio = Float.parseFloat(args.getString(9));
                                               titleLeft = Float.parseFloat(args.getString(10));

                                               // Boolean.parseBoolean gives true only for "true" in
                                               // any letter case; any other text gives false.
                                               isCartaConto = Boolean.parseBoolean(args.getString(11));
                                               init(userKey, allegatoVideoServicesURL);
                                           } else if (action.equals("initSession")) {
                                               // Arguments are the session ID and codiceFiscale;
                                               // the uploader must already exist from a successful
                                               // init.
                                               getAttachmentsStatus(args.getString(0), args.getString(1));
                                           } else if (action.equals("takePictureManuallySDK")) {
                                               takePictureManuallySDK();
                                           } else if (action.equals("fakeCallToRemoveFooter")) {
                                               fakeCallToRemoveFooter();
                                           } else if (action.equals("callToSetLog")) {
                                               callToSetLog();
                                           } else if (action.equals("checkVision")) {
                                               // An unrecognised action sends no result at all.
                                               checkVision();
                                           }
                                       }
                                       catch (Exception ex){
                                           // Error payload carrying the message and the printed
                                           // stack trace; if building it fails, a plain string
                                           // with the message is sent instead.
                                           JSONObject exception = new JSONObject();
                                           String exceptionMessage = ex.getMessage();
                                           try {
                                               exception.put("ExceptionMessage", exceptionMessage);
                                               StringWriter sw = new StringWriter();
                                               PrintWriter pw = new PrintWriter(sw);
                                               ex.printStackTrace(pw);
                                               String exceptionStackTrace = sw.toString();
                                               exception.put("ExceptionStackTrace", exceptionStackTrace);
                                               callback.error(exception);
                                           }
                                           catch (Exception ex1){
                                               callback.error("Exception: " + exceptionMessage);
                                           }
                                       }
                                   }
                               });
        return true;
    }

    private void checkVision()
    {
        // "UpdateGPS" when Play Services is unavailable; "NoVisionStorage" only when the vision
        // module is not operational and storage is low; "OK" otherwise, including a
        // non-operational module with enough space.
        String res = "OK";
        if (!IDSignVidLoader.isGooglePlayServicesAvailable(cordova.getActivity()))
            res = "UpdateGPS";
        else
        {
            boolean deviceHasLowStorage = deviceHasLowStorage();
            if (!IDSignVidLoader.isMobileVisionOperational(cordova.getActivity())) {
                if (deviceHasLowStorage)
                    res = "NoVisionStorage";
            }
        }

        this.callbackContext.success(res);
    }

    private void init(String userKey, String allegatoVideoServicesURL) {
        // Reset so the next picker display recomputes isAllCompletedFirst for this new flow.
        isFirstAccess = true;
        isAllCompletedFirst = false;
        // Asynchronous; the loader reports back through onSuccess or onFailure on this object.
        IDSignVidLoader.initWithLicense(userKey, allegatoVideoServicesURL, this);
    }

    @Override
    public void onFailure(String errorDescription) {
        this.callbackContext.error(errorDescription);
        instance = null;
    }

    private boolean deviceHasLowStorage()
    {
        boolean deviceStorageLow = false;
        // registerReceiver with a null receiver returns the current sticky broadcast for the
        // action, so a non-null intent means the system low-storage state is in effect.
        IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        Intent lowstorageIntent = cordova.getActivity().registerReceiver(null, lowstorageFilter);
        if(lowstorageIntent != null) // it's LOW
            deviceStorageLow = true;

        boolean _isEnoughSpaceFree = false;
        // Free space is only measured when the system flag is not already set.
        if(!deviceStorageLow) {
            long freeSpace = getAvailableInternalMemorySize();
            if(freeSpace >= visionModuleSpaceRequired)
                _isEnoughSpaceFree = true;
        }
        // True when the flag is set or less than 500 MB is free; for example, 300 MB free gives
        // true and 800 MB free gives false.
        return deviceStorageLow || !_isEnoughSpaceFree;
    }

    /**
     * Returns whole free megabytes on the data partition, truncated; for example, 4096 blocks of
     * 4096 bytes is 16,777,216 bytes, which divided by 1,048,576 gives 16.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;
        long space = 0;

        long MEGABYTE =  1024 * 1024;
        blockSize = stat.getBlockSizeLong();
        availableBlocks = stat.getAvailableBlocksLong();

        space = availableBlocks * blockSize;
        return space/MEGABYTE;
    }

    /**
     * Same calculation as getAvailableInternalMemorySize, using the total block count instead of
     * the available blocks.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long totalBlocks = 0;
        long space = 0;

        long MEGABYTE =  1024 * 1024;
        blockSize = stat.getBlockSizeLong();
        totalBlocks = stat.getBlockCountLong();

        space = totalBlocks * blockSize;
        return space/MEGABYTE;
    }

    @Override
    public void onSuccess() {
        try {
                // getUploaderInstance may throw; success is sent only after the delegate is set,
                // so no SDK callback can arrive before the wrapper is registered.
                instance = IDSignVidLoader.getUploaderInstance(cordova.getActivity());
                instance.setDelegate(this);
                this.callbackContext.success();
        } catch (IDSignVidLoader.ModuleNotOperationalException ex) {
            // A non-operational module with enough space starts the timed retry chain; without
            // enough space the flow ends with "NotEnoughSpace".
            boolean deviceHasLowStorage = deviceHasLowStorage();
            if (!deviceHasLowStorage)
                waitForGooglePlayServices();
            else
                this.callbackContext.error("NotEnoughSpace");
        } catch (IDSignVidLoader.GooglePlayServicesNotAvailableException e) {
            this.callbackContext.error("GPSError");
        } catch (IDSignVidLoader.HardwareRequirementsNotMetException e) {
            this.callbackContext.error("HardwareRequirementsNotMetException");
        } catch (IDSignVidLoader.SDKNotInitializedException e) {
            this.callbackContext.error("SDKNotInitializedException");
        } catch (NoClassDefFoundError e) {
            this.callbackContext.error("NoClassDefFoundError");
        }
    }

    /**
     * Each call schedules one attempt 5 seconds later and increments timeout; a failed attempt
     * calls this method again, so attempts chain. Once timeout reaches 24 the error message
     * reports the count, for example "After 24 Tries".
     */
    private void waitForGooglePlayServices(){
        final CordovaInterface cord = this.cordova;
        if (timeout < MaxTimeout) {
            final Timer time = new Timer();
            final IDSignVidSelfieWrapper wrapper = this;
            time.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Each retry has its own timer, whose thread ends once this single run is done.
                    time.cancel();
                    try {
                        // Runs on the Timer's own thread, not the UI thread.
                        instance = IDSignVidLoader.getUploaderInstance(cord.getActivity());
                        instance.setDelegate(wrapper);
                        callbackContext.success();
                    } catch (IDSignVidLoader.HardwareRequirementsNotMetException |
                            IDSignVidLoader.SDKNotInitializedException e) {
                        // Ignored
                    } catch (IDSignVidLoader.GooglePlayServicesNotAvailableException e) {
                        callbackContext.error("GPSError");
                    } catch (IDSignVidLoader.ModuleNotOperationalException e) {
                        boolean deviceHasLowStorage = deviceHasLowStorage();
                        if (!deviceHasLowStorage)
                            waitForGooglePlayServices();
                        else
                            callbackContext.error("NotEnoughSpace");
                    }
                }
            }, 5000);
            // Incremented after scheduling, so the counter equals the number of attempts already
            // scheduled.
            timeout ++;
        } else {
            this.callbackContext.error("Exception Google Play Services Vision After " + timeout + " Tries");
        }
    }

    /**
     * True only when every attachment reports done; an empty array gives true.
     */
    private boolean isProcessFullyCompleted(IDSignAttachment[] attachmentsStatus) {
        boolean res = true;
        for(int i = 0; i < attachmentsStatus.length; i++){
            if (!attachmentsStatus[i].isStatus()) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Like isProcessFullyCompleted, but only required attachments must be done; optional ones that
     * are still pending are ignored, and an empty array gives true.
     */
    private boolean isProcessCompleted(IDSignAttachment[] attachmentsStatus) {
        boolean res = true;
        for(int i = 0; i < attachmentsStatus.length; i++){
            if (attachmentsStatus[i].isRequired() && !attachmentsStatus[i].isStatus()) {
                res = false;
                break;
            }
        }
        return res;
    }

    @Override
    public void uploadResult(final boolean success, String errorDescription, final IDSignAttachment[] rawAttachments) {
        // Restricted to attachments whose user ID matches codiceFiscale before any completion
        // check, so initSession must have set it.
        final IDSignAttachment[] attachmentsStatus = getFilteredAttachments(rawAttachments);
        camera.setVisibility(View.GONE);
        if(success) {
            // Finishes directly with "true" only when everything is done now but was not done at
            // the first display. Otherwise a dialog asks the user: suspend returns
            // isProcessCompleted as text, continue reopens the picker. For example, with one
            // required attachment done and one optional attachment pending, suspend returns
            // "true".
            if(isProcessFullyCompleted(attachmentsStatus) && !isAllCompletedFirst) {
                callbackContext.success(Boolean.toString(true));
                instance = null;
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                builder.setCancelable(false);
                builder.setTitle("Allegato acquisito");
                builder.setMessage(R.string.attachmentUploaded);
                builder.setNegativeButton("Sospendi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callbackContext.success(Boolean.toString(isProcessCompleted(attachmentsStatus)));
                        instance = null;
                    }
                });
                builder.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showAttachmentPicker(attachmentsStatus);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            // Nasconde i campi di stato
            hideLabels();
            // After a failed upload the picker reopens with the same filtered list.
            showAttachmentPicker(attachmentsStatus);
        }
    }

    @Override
    public void resourceUploadBegin(IDSignVidUploader.IVSResource resource) {
        // Callback non utilizzato.
    }

    @Override
    public void resourceUploadResult(boolean success, String errorDescription, IDSignVidUploader.IVSResource resource) {
        // Callback non utilizzato.
    }

    @Override
    public void resourceGroupUploadBegin(IDSignVidUploader.IVSResourceGroup resourceGroup) {
        // Callback non utilizzato.
    }

    @Override
    public void resourceGroupUploadResult(boolean success, String errorDescription, IDSignVidUploader.IVSResourceGroup resourceGroup) {
        // Callback non utilizzato.
    }

    @Override
    public void resourceOperationResult(boolean success, String errorDescription,
                                        IDSignVidUploader.IVSResource resource) {
        // Callback non utilizzato.
    }

    @Override
    public void resourceGroupOperationResult(String operation, boolean success, String errorDescription,
                                             IDSignVidUploader.IVSResourceGroup resourceGroup) {
        // Callback non utilizzato.
    }

    /**
     * Maps a status to its label, and any unlisted status gives an empty string; statusChanged
     * detects manual mode by comparing against the "Scatto manuale" text, so both places must keep
     * the same wording.
     */
    private String getMessageByIDSignVidStatus(IDSignVidStatus status){
        String s = "";
        switch (status) {
            case STATUS_OK:
                s = "Ok";
                break;
            case MISS:
                s = "Non rilevato";
                break;
            case CROOKED:
                s = "Non allineato";
                break;
            case TOO_FAR:
                s = "Troppo lontano";
                break;
            case TOO_CLOSE:
                s = "Troppo vicino";
                break;
            case WAITING_MANUAL_CLICK:
                s = "Scatto manuale";
                break;
            default:
                break;
        }
        return s;
    }

    //implements IDSignVidUploaderDelegate
    public void statusChanged(IDSignVidStatus faceStatus, IDSignVidStatus docStatus){
        // A manual-shot status on either the document or the face takes priority; the labels are
        // hidden and the JavaScript side receives "Scatto manuale" instead of a label update.
        if ((docStatus != null && (getMessageByIDSignVidStatus(docStatus).equals("Scatto manuale"))) ||
                (faceStatus != null && (getMessageByIDSignVidStatus(faceStatus).equals("Scatto manuale")))){
            isWaitingManualClick = true;
            hideLabels();
            this.callbackContext.success("Scatto manuale");
        }
        else{
            // A null docStatus leaves the document label as it was, while a null faceStatus hides
            // the face label.
            TextView textViewDocStatus = (TextView) cordova.getActivity().findViewById(R.id.docStatusLabel);
            if (docStatus != null) {
                textViewDocStatus.setText("Stato documento: " + getMessageByIDSignVidStatus(docStatus));
                textViewDocStatus.setVisibility(View.VISIBLE);
            }
            TextView textViewFaceStatus = (TextView)cordova.getActivity().findViewById(R.id.faceStatusLabel);
            if (faceStatus != null) {
                textViewFaceStatus.setText("Stato volto: " +  getMessageByIDSignVidStatus(faceStatus));
                textViewFaceStatus.setVisibility(View.VISIBLE);
            }
            else
                textViewFaceStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public void obtainedAttachmentsStatus(boolean success, IDSignAttachment[] attachments, String errorDescription) {
        // When success is false nothing is shown or sent from here.
        if (success) {
            // A null list opens the error dialog, whose only button ends the flow with
            // "Documentazione mancante".
            if(attachments == null) {
                showAttachmentsError();
            }
            else
                showAttachmentPicker(attachments);
        }
    }

    /**
     * Keeps the attachments whose user ID equals codiceFiscale, ignoring letter case through
     * toLowerCase, so "ab12" matches "AB12"; codiceFiscale must already be set by initSession.
     */
    IDSignAttachment[] getFilteredAttachments(IDSignAttachment[] attachments) {
        List<IDSignAttachment> subList = new ArrayList<>();
        for (int i=0; i < attachments.length; i++) {
            IDSignAttachment thisAttachment = attachments[i];
            if(codiceFiscale.toLowerCase().equals(thisAttachment.getUserID().toLowerCase())) {
                subList.add(thisAttachment);
            }
        }
        return subList.toArray(new IDSignAttachment[subList.size()]);
    }

    void showAttachmentPicker(final IDSignAttachment[] rawAttachments) {
        // Manual flags are reset on each display, and "Reset footer" is sent once for each pending
        // manual shot.
        isTakePictureManuallySDK = false;
        if (isWaitingManualClick) {
            isWaitingManualClick = false;
            this.callbackContext.success("Reset footer");
        }

        final IDSignAttachment[] attachments = getFilteredAttachments(rawAttachments);
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setCancelable(false);
        builder.setTitle("Fotografa i documenti indicati e scatta un Selfie con uno di essi");
        // The explanatory message appears only when no attachment matches codiceFiscale; the list
        // and the buttons are built anyway.
        if (attachments == null || attachments.length == 0) {
            builder.setMessage(R.string.alertCodiceFiscaleIdConSelfie);
        }

        String docNames[];
        boolean checks[];
        // Parallel arrays passed to CustomAdapter: the name with " (opzionale)" added for optional
        // attachments, and the checked state taken from isStatus.
        docNames = new String[attachments.length];
        checks = new boolean[attachments.length];
        for(int i = 0; i < attachments.length; i++) {
            IDSignAttachment thisAttachment = attachments[i];
            String attDesc = thisAttachment.isRequired() ? "" : " (opzionale)";
            docNames[i] = thisAttachment.getName() + attDesc;
            checks[i] = thisAttachment.isStatus();
        }
        CustomAdapter newAdapter = new CustomAdapter(cordova.getActivity(), docNames, checks);
        builder.setAdapter(newAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                attachments[which].setSelectedType(null);
                acquireAttachment(attachments[which]);
            }
        });

        // Only the first display of a flow decides isAllCompletedFirst.
        if (isFirstAccess) {
            if(isProcessFullyCompleted(attachments))
                isAllCompletedFirst = true;
            isFirstAccess = false;
        }

        String leftButtonText = "Esci";
        // "Esci" is set as the positive button; it reports whether all required attachments are
        // done and then clears the uploader.
        builder.setPositiveButton(leftButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                callbackContext.success(Boolean.toString(isProcessCompleted(attachments)));
                instance = null;
            }
        });
        // "Aiuto" opens the help dialog, whose OK button reopens this picker with the same list.
        builder.setNegativeButton("Aiuto", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                showAiuto(attachments);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAttachmentsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setCancelable(false);
        builder.setTitle("Attenzione");
        builder.setMessage(R.string.alertDocumentazioneIdConSelfie);
        builder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                callbackContext.error("Documentazione mancante");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAiuto(final IDSignAttachment[] attachments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setCancelable(false);
        builder.setTitle("Aiuto");
        // Help text chosen by the flag passed as init argument 11.
        if(isCartaConto)
            builder.setMessage(R.string.alertHelpACSCartaConto);
        else
            builder.setMessage(R.string.alertHelpACSContoAdesso);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                showAttachmentPicker(attachments);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requires a non-null uploader from init; only a session failure is reported, through
     * sessionInitResult.
     */
    private void getAttachmentsStatus(String sessionID, String codiceFiscale) {
        storedSessionID = sessionID;
        this.codiceFiscale = codiceFiscale;
        instance.initSession(storedSessionID);
    }

    /**
     * The close button is square, with a side of one fourteenth of the given width; a width of
     * 1080 gives 77.
     */
    private void addCloseButton(float cropWidthDP){
        CameraSourcePreview cameraPreview = (CameraSourcePreview)cordova.getActivity().findViewById(R.id.camera_preview);
        int closeButtonWidth = (int) (cropWidthDP / 14);
        Button b = new Button(cordova.getActivity());
        b.setBackgroundResource(R.drawable.close);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideLabels();
                instance.cancelAcquisition();
            }
        });
        cameraPreview.addCornerView(b, closeButtonWidth, closeButtonWidth);
    }

    /**
     * Runs only while camera is null, using the metrics stored by init. For example, with height
     * 700, header 60, footer 80, ratio 3 and textHeight 65, the available height is
     * (700-60-80)*3-130 = 1550, the crop width is 360*3 = 1080 for a page width of 360, and the
     * preview top is 180+65 = 245.
     */
    private void initLayout() {
        if (camera == null) {
            try {
                camera = (RelativeLayout) cordova.getActivity().getLayoutInflater().inflate( R.layout.camera_view, null);
                camera.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
                cordova.getActivity().addContentView(camera, lp);

                TextView docTextView = (TextView)cordova.getActivity().findViewById(R.id.docStatusLabel);
                // Temporary text so that measure returns the height of one line; the text is
                // cleared after layout.
                docTextView.setText("init");
                docTextView.measure(0, 0);
                float textHeight = docTextView.getMeasuredHeight() + 15;
                float availableHeight = (height - headerHeight - footerHeight)*pixelRatio - 2* textHeight;
                float cropWidthPX = pageWidth * pixelRatio;

                addCloseButton(cropWidthPX);
                RelativeLayout cameraSourcePreview = (RelativeLayout)cordova.getActivity().findViewById(R.id.container);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)cropWidthPX, (int)availableHeight);
                layoutParams.topMargin = (int)(headerHeight*pixelRatio + textHeight);
                cameraSourcePreview.setLayoutParams(layoutParams);

                docTextView.setText("");
                docTextView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams docTextViewLayout = new RelativeLayout.LayoutParams(-1,-1);
                // Places the document label above the preview; with the numbers above, its top is
                // 180-65+40 = 155, while the face label sits at 180+15 = 195.
                docTextViewLayout.topMargin = (int)(headerHeight*pixelRatio -textHeight) + 40;
                docTextViewLayout.leftMargin = (int)(titleLeft*pixelRatio);
                docTextView.setLayoutParams(docTextViewLayout);

                TextView faceTextView = (TextView)cordova.getActivity().findViewById(R.id.faceStatusLabel);
                faceTextView.setVisibility(View.VISIBLE);
                faceTextView.setTextColor(Color.BLACK);
                RelativeLayout.LayoutParams faceTextViewLayout = new RelativeLayout.LayoutParams(-1,-1);
                faceTextViewLayout.topMargin = (int)(headerHeight*pixelRatio) + 15;
                faceTextViewLayout.leftMargin = (int)(titleLeft*pixelRatio);
                faceTextView.setLayoutParams(faceTextViewLayout);
            }
            catch (Exception ex)
            {
                // Layout failures are only printed and are not reported to the JavaScript side.
                ex.printStackTrace();
            }
        }
    }

    private void acquireAttachment(IDSignAttachment attachment) {
            initLayout();
            // The overlay is shown with the labels hidden until statusChanged fills them in.
            camera.setVisibility(View.VISIBLE);
            hideLabels();
            CameraSourcePreview cameraSourcePreview = (CameraSourcePreview)cordova.getActivity().findViewById(R.id.camera_preview);
            instance.acquireAttachment(attachment, cameraSourcePreview);
    }

    public void takePictureManuallySDK() {
        // Set before the SDK call so the resulting imageAcquired reports "manu".
        isTakePictureManuallySDK = true;
        instance.takePictureManually();
    }

    /**
     * These actions do nothing, so execute returns true and no result is sent for them.
     */
    public void fakeCallToRemoveFooter(){
    }

    public void callToSetLog(){
    }

    @Override
    public void sessionInitResult(boolean succeded, String error) {
        // Only failure is reported here; failure also clears the uploader.
        if (!succeded) {
            this.callbackContext.error("GetAttachmentStatus Failed: " + error);
            instance = null;
        }
    }

    @Override
    public void attachmentUploadBegin(IDSignAttachment attachment) {
    }

    private void hideLabels(){
            TextView textViewDocStatus = (TextView) cordova.getActivity().findViewById(R.id.docStatusLabel);
            textViewDocStatus.setVisibility(View.GONE);
            TextView textViewFaceStatus = (TextView) cordova.getActivity().findViewById(R.id.faceStatusLabel);
            textViewFaceStatus.setVisibility(View.GONE);
    }

    @Override
    public void imageAcquired(IDSignAttachment attachment, int partIndex, byte[] bytes) {
        // Sends [attachment name, description of part partIndex, "auto" or "manu"]; the image
        // bytes are not passed to the JavaScript side.
        hideLabels();
        JSONArray pluginParam = new JSONArray();
        String documentName = attachment.getName();
        String documentType = attachment.getPartsDescription()[partIndex];
        String cameraType = "auto";
        if (isTakePictureManuallySDK)
            cameraType = "manu";
        pluginParam.put(documentName);
        pluginParam.put(documentType);
        pluginParam.put(cameraType);
        this.callbackContext.success(pluginParam);
    }
}
