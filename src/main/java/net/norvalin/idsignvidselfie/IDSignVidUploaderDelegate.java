/*
 * Callback interface through which the uploader reports capture status, session start, and the
 * start and result of group, attachment and resource uploads. It also reports operations run on
 * groups and resources, acquired JPEG images, and the final status of all attachments.
 */
package net.norvalin.idsignvidselfie;

public interface IDSignVidUploaderDelegate {

    void statusChanged  (IDSignVidStatus docStatus, IDSignVidStatus faceStatus);
    void sessionInitResult(boolean success, String description);

    void resourceGroupUploadBegin(IDSignVidUploader.IVSResourceGroup resourceGroup);
    void attachmentUploadBegin(IDSignAttachment attach);
    void resourceUploadBegin(IDSignVidUploader.IVSResource resource);
    /**
     * partId is an index into the attachment's parts description array.
     */
    void imageAcquired(IDSignAttachment attach, int partId, byte[] jpegImage);

    /**
     * @param resourceGroup This is not a deep copy of the session resource group
     */
    void resourceGroupUploadResult(boolean success, String response ,IDSignVidUploader.IVSResourceGroup resourceGroup);
    void resourceUploadResult(boolean success, String response ,IDSignVidUploader.IVSResource resource);
    /**
     * operation names the server-side action that was run; the bridge reacts specially to
     * "IDSignUpload".
     */
    void resourceGroupOperationResult(String operation, boolean success, String response, IDSignVidUploader.IVSResourceGroup resourceGroup);
    void resourceOperationResult(boolean success, String response, IDSignVidUploader.IVSResource resource);

    void obtainedAttachmentsStatus(boolean success, IDSignAttachment[] attachments, String errorDescription);
    void uploadResult(boolean success, String errorDescription, IDSignAttachment[] attachmentStatus);
}
