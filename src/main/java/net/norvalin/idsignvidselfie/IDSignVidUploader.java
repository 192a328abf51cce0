/*
 * Drives capture against the hub. initSession fetches the session's resource groups over REST and
 * keeps them in sessionResourceGroups. acquireAttachment then walks one group's parts, sharing
 * currentAttachment and currentPart across callbacks. The path runs through an optional type
 * dialog, the camera, a confirm dialog in imageProcessed, a multipart upload, and an announce
 * dialog before each further part. Failures and cancels stop the camera and report uploadResult.
 * performOperationOnResourceGroup posts a named operation and refreshes the group's isLoaded.
 */
package net.norvalin.idsignvidselfie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import net.norvalin.idsignvidselfie.camera.CameraSourcePreview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;

/**
 * The session with the hub: reads the session's resource groups (the documents to acquire),
 * acquires each part of a document with the camera, shows it for confirmation on the activity and
 * uploads it, then asks the hub to close the upload of the group. Every step is reported to the
 * delegate.
 */
public class IDSignVidUploader implements IVSCameraManagerDelegate {
    private static final String TAG = "IVSUploader";

    private final String hubUrl;
    private final Activity activity;
    private final IVSDelegateBridge bridge = new IVSDelegateBridge();
    private String sessionId;
    /**
     * Stays null until initSession parses a reply, so reduceToPublicAttachmentArray returns null
     * before then.
     */
    IVSResourceGroup[] sessionResourceGroups;

    /**
     * Non-null only while a camera runs for the current part. It is cleared when a picture arrives
     * or the acquisition ends.
     */
    private IVSCameraManager cameraManager;
    private CameraSourcePreview preview;
    private IDSignAttachment currentAttachment;
    /**
     * An index into currentAttachment.resourceGroup.resources. acquireAttachment resets it to 0,
     * and it advances only after a successful upload.
     */
    private int currentPart;

    IDSignVidUploader(String hubUrl, Activity ctx) {
        this.hubUrl = hubUrl;
        this.activity = ctx;
        bridge.uploader = this;
    }

    public void setDelegate(IDSignVidUploaderDelegate d) {
        bridge.delegate = d;
    }

    /** A document of the session, as the hub describes it. */
    public static class IVSResourceGroup {
        String id;
        String name;
        String userId;
        boolean isLoaded;
        boolean isOptional;
        String[] allowedTypes;
        IVSResource[] resources;
        private String type;

        String currentTypeName() {
            return type;
        }

        void setType(String type) {
            this.type = type;
        }

        static IVSResourceGroup fromJson(JSONObject json) throws JSONException {
            IVSResourceGroup group = new IVSResourceGroup();
            group.id = json.getString("id");
            group.name = json.getString("name");
            // userId falls back to "" and the two flags to false when missing. id, name and
            // resources use get and throw, which fails the whole session read.
            group.userId = json.optString("userId");
            group.isLoaded = json.optBoolean("isLoaded");
            group.isOptional = json.optBoolean("isOptional");
            JSONArray types = json.optJSONArray("allowedTypes");
            // allowedTypes stays null when the key is absent.
            if (types != null) {
                group.allowedTypes = new String[types.length()];
                for (int i = 0; i < types.length(); i++) {
                    group.allowedTypes[i] = types.getString(i);
                }
            }
            // isNull is checked first because optString would turn a JSON null into the text
            // "null". A missing key also leaves type null.
            group.type = json.isNull("currentType") ? null : json.optString("currentType", null);
            JSONArray parts = json.getJSONArray("resources");
            group.resources = new IVSResource[parts.length()];
            for (int i = 0; i < parts.length(); i++) {
                // Each part needs both an id and a description, and a missing one throws.
                group.resources[i] = new IVSResource(parts.getJSONObject(i).getString("id"),
                        parts.getJSONObject(i).getString("description"));
            }
            return group;
        }
    }

    /** One part of a document, such as its front or its back. */
    public static class IVSResource {
        final String id;
        String description;

        IVSResource(String id, String description) {
            this.id = id;
            this.description = description;
        }
    }

    private String sessionPath() {
        // Every hub path is built from sessionId, so initSession must run before any other hub
        // call.
        return "/api/sessions/" + sessionId + "/resourcegroups";
    }

    private RestTask hubTask(String path, RestTask.RestMethod method, RestTask.ConnectionResultHandler handler) {
        RestTask task = new RestTask(hubUrl, path, method, handler);
        // The token is read each time a task is created, so a changed token affects only later
        // tasks.
        task.setAuthorizationToken(IDSignVidLoader.token);
        return task;
    }

    /**
     * Reads the session's resource groups from the hub; the result comes through
     * sessionInitResult and obtainedAttachmentsStatus.
     */
    public void initSession(String sessionId) {
        this.sessionId = sessionId;
        hubTask(sessionPath(), RestTask.RestMethod.GET, new RestTask.ConnectionResultHandler() {
            @Override
            public void taskCompleted(String result, int responseCode) {
                try {
                    // A non-200 status is turned into a JSONException so it takes the same failure
                    // path as unparsable JSON. Its "http status N" message reaches the delegate.
                    if (responseCode != 200) {
                        throw new JSONException("http status " + responseCode);
                    }
                    JSONArray groups = new JSONArray(result);
                    IVSResourceGroup[] read = new IVSResourceGroup[groups.length()];
                    for (int i = 0; i < groups.length(); i++) {
                        read[i] = IVSResourceGroup.fromJson(groups.getJSONObject(i));
                    }
                    // Assigned only after every group has parsed, so a failure partway keeps the
                    // previous groups.
                    sessionResourceGroups = read;
                    bridge.sessionInitResult(true, null);
                    // Both callbacks fire in this order on success and on failure.
                    bridge.obtainedAttachmentsStatus(true, reduceToPublicAttachmentArray(sessionResourceGroups), null);
                } catch (JSONException e) {
                    bridge.sessionInitResult(false, e.getMessage());
                    bridge.obtainedAttachmentsStatus(false, null, e.getMessage());
                }
            }

            @Override
            public void taskCanceled(String error, Exception exception) {
                bridge.sessionInitResult(false, error);
                bridge.obtainedAttachmentsStatus(false, null, error);
            }
        }).execute();
    }

    /**
     * Builds fresh IDSignAttachment wrappers on every call, so attachments from two calls are
     * distinct objects over the same groups. Null in gives null out, and an empty array gives an
     * empty one.
     */
    IDSignAttachment[] reduceToPublicAttachmentArray(IVSResourceGroup[] groups) {
        if (groups == null) {
            return null;
        }
        IDSignAttachment[] attachments = new IDSignAttachment[groups.length];
        for (int i = 0; i < groups.length; i++) {
            attachments[i] = new IDSignAttachment();
            attachments[i].resourceGroup = groups[i];
        }
        return attachments;
    }

    /**
     * Asks the hub to run the operation on the group; the hub answers with the group's new state.
     */
    void performOperationOnResourceGroup(final String operation, final IVSResourceGroup group) {
        hubTask(sessionPath() + "/" + group.id + "/operations/" + operation, RestTask.RestMethod.POST,
                new RestTask.ConnectionResultHandler() {
                    @Override
                    public void taskCompleted(String result, int responseCode) {
                        // Success needs status 200 and a JSON body. A body that fails to parse
                        // counts as failure, but it is still passed on, and a missing isLoaded
                        // becomes false.
                        boolean success = responseCode == 200;
                        if (success) {
                            try {
                                group.isLoaded = new JSONObject(result).optBoolean("isLoaded");
                            } catch (JSONException e) {
                                success = false;
                            }
                        }
                        // isLoaded is updated before this call, so the delegate sees the group's
                        // new state.
                        bridge.resourceGroupOperationResult(operation, success, result, group);
                    }

                    @Override
                    public void taskCanceled(String error, Exception exception) {
                        bridge.resourceGroupOperationResult(operation, false, error, group);
                    }
                }).execute();
    }

    /**
     * Acquires the parts of the attachment one after the other on the preview, once its type is
     * chosen where the group allows types; each picture confirmed by the user is reported through
     * imageAcquired and uploaded.
     */
    public void acquireAttachment(final IDSignAttachment a, CameraSourcePreview p) {
        currentAttachment = a;
        currentPart = 0;
        preview = p;
        final String[] types = a.getTypesDescription();
        // With no allowed types, or a type already chosen, no dialog is shown and the first part
        // starts at once.
        if (types == null || types.length == 0 || a.getSelectedType() != null) {
            acquirePart();
            return;
        }
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.ivs_alert_choose_part_type_title)
                .setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the list shown, so the chosen type is the description at
                        // that position.
                        a.setSelectedType(types[which]);
                        acquirePart();
                    }
                })
                .setNegativeButton(R.string.ivs_alert_button_cancel, cancel())
                .show();
    }

    private DialogInterface.OnClickListener cancel() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling from any dialog stops a running camera and reports failure with
                // "acquisition canceled".
                cancelAcquisition();
            }
        };
    }

    /** Tells which part comes next, then starts the camera for it. */
    private void announcePart() {
        // Runs after uploadPart has advanced currentPart, so this is the next part.
        IVSResource part = currentAttachment.resourceGroup.resources[currentPart];
        String message = activity.getString(R.string.ivs_alert_next_part_acquisition_message, part.description
                + activity.getString(R.string.ivs_document_part_name_suffix, currentAttachment.resourceGroup.name));
        if (isSelfie(part)) {
            message += " " + activity.getString(R.string.ivs_alert_acquiring_selfie_extra_text);
        }
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.ivs_alert_next_part_acquisition_title)
                .setMessage(message)
                .setPositiveButton(R.string.ivs_alert_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acquirePart();
                    }
                })
                .show();
    }

    private static boolean isSelfie(IVSResource part) {
        // Matching ignores case, so a description like "Selfie with ID" switches to
        // face-and-document mode.
        return part.description.toLowerCase().contains("selfie");
    }

    private void acquirePart() {
        boolean selfie = isSelfie(currentAttachment.resourceGroup.resources[currentPart]);
        // Every part uses the same option, with manual snapping enabled.
        IDSignDocOption option = IDSignDocOption.eletronicIdentityCart();
        option.enableManualSnapMode = true;
        // A new manager is created for each attempt, including Redo.
        cameraManager = new IVSCameraManager();
        // If initialisation fails, startCamera is not called. Either failure ends the acquisition.
        if (!cameraManager.initializeCamera(selfie ? IDSignVidOperationMode.FaceAndDoc : IDSignVidOperationMode.Doc,
                preview, this, option) || !cameraManager.startCamera()) {
            endAcquisition(false, "camera not available");
        }
    }

    public void cancelAcquisition() {
        endAcquisition(false, "acquisition canceled");
    }

    private void endAcquisition(boolean success, String description) {
        if (cameraManager != null) {
            cameraManager.stopCamera();
            cameraManager = null;
        }
        // In the shown code this runs only on failure or cancel. Finishing the last part reports
        // resourceGroupUploadResult instead.
        bridge.uploadResult(success, description, reduceToPublicAttachmentArray(sessionResourceGroups));
    }

    public void takePictureManually() {
        // Does nothing when no camera is running, for example while the confirm dialog is open.
        if (cameraManager != null) {
            cameraManager.takePictureManually();
        }
    }

    @Override
    public void statusChanged(IDSignVidStatus docStatus, IDSignVidStatus faceStatus) {
        bridge.statusChanged(docStatus, faceStatus);
    }

    /** Shows the picture: Continue hands it on and uploads it, Redo takes the part again. */
    @Override
    public void imageProcessed(final byte[] jpegImage, Dictionary<String, Object> info) {
        // The manager is dropped once the picture arrives, so a later cancel does not call
        // stopCamera on it.
        cameraManager = null;
        // With two parts and currentPart 1, 1 + 1 == 2 is true, which selects the final "confirm"
        // texts instead of "confirm and next".
        boolean last = currentPart + 1 == currentAttachment.resourceGroup.resources.length;
        View view = activity.getLayoutInflater().inflate(R.layout.alert_with_image, null);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length));
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(view)
                .setTitle(last ? R.string.ivs_alert_confirm_part_acquisition_title : R.string.ivs_alert_confirm_and_next_part_acquisition_title)
                .setMessage(last ? R.string.ivs_alert_confirm_part_acquisition_message : R.string.ivs_alert_confirm_and_next_part_acquisition_message)
                .setPositiveButton(R.string.ivs_alert_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delegate gets the picture and part index before the upload starts.
                        bridge.imageAcquired(currentAttachment, currentPart, jpegImage);
                        uploadPart(jpegImage);
                    }
                })
                .setNeutralButton(R.string.ivs_alert_button_redo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Redo takes the same part again, since currentPart has not changed.
                        acquirePart();
                    }
                })
                .setNegativeButton(R.string.ivs_alert_button_cancel, cancel())
                .show();
    }

    /** Sends the picture of the current part to the hub as a multipart form. */
    private void uploadPart(byte[] jpegImage) {
        final IVSResourceGroup group = currentAttachment.resourceGroup;
        final IVSResource part = group.resources[currentPart];
        if (currentPart == 0) {
            // Reported only for the group's first part.
            bridge.resourceGroupUploadBegin(group);
        }
        bridge.resourceUploadBegin(part);
        RestTask task = hubTask(sessionPath() + "/" + group.id + "/resources/" + part.id, RestTask.RestMethod.POST,
                new RestTask.ConnectionResultHandler() {
                    @Override
                    public void taskCompleted(String result, int responseCode) {
                        boolean success = responseCode == 200;
                        bridge.resourceUploadResult(success, result, part);
                        if (!success) {
                            endAcquisition(false, "http status " + responseCode);
                        } else if (++currentPart < group.resources.length) {
                            announcePart();
                        } else {
                            bridge.resourceGroupUploadResult(true, result, group);
                        }
                    }

                    @Override
                    public void taskCanceled(String error, Exception exception) {
                        Log.e(TAG, "upload failed: " + error, exception);
                        bridge.resourceUploadResult(false, error, part);
                        // A transport failure ends the acquisition with the task's error text.
                        endAcquisition(false, error);
                    }
                });
        // The type field is sent before the file, and only when the group has a current type.
        if (group.currentTypeName() != null) {
            task.addMultipartEntry(new RestTask.MultipartEntry(new ArrayList<>(Arrays.asList(
                    "Content-Disposition: form-data; name=\"type\"")), group.currentTypeName().getBytes(StandardCharsets.UTF_8)));
        }
        // The file name is the part id followed by ".jpg".
        task.addMultipartEntry(new RestTask.MultipartEntry(new ArrayList<>(Arrays.asList(
                "Content-Disposition: form-data; name=\"file\"; filename=\"" + part.id + ".jpg\"",
                "Content-Type: image/jpeg")), jpegImage));
        task.execute();
    }
}
