/*
 * Passes most callbacks straight to the client delegate and drops them when no delegate is set.
 * Two callbacks chain further work. A finished resource group upload starts an "IDSignUpload"
 * operation on that group through the uploader. The result of that operation is then reported as
 * uploadResult, together with public attachments for every session group.
 */
package net.norvalin.idsignvidselfie;

/**
 * Grab data from {@link IDSignVidUploader} and map them on
 * the right fields of {@link IDSignAttachment} that is needed
 * for {@link IDSignVidUploaderDelegate}
 * Expand client methods and route them to the client delegate (if any)
 *
 */

class IVSDelegateBridge implements IDSignVidUploaderDelegate {

    /**
     * May be null; every callback checks it and does nothing without it.
     */
    IDSignVidUploaderDelegate delegate;
    /**
     * Used without a null check by the two chaining callbacks, so it must be set before a group
     * upload result arrives while a delegate is present.
     */
    IDSignVidUploader uploader;

    //----------------------------------------------------------------
    // IDSignVidUploaderDelegate callbacks
    //----------------------------------------------------------------
    @Override
    public void statusChanged(IDSignVidStatus docStatus, IDSignVidStatus faceStatus) {
        if (delegate != null)
            delegate.statusChanged(docStatus, faceStatus);
    }

    @Override
    public void sessionInitResult(boolean success, String description) {
        if (delegate != null)
            delegate.sessionInitResult(success, description);
    }

    @Override
    public void resourceGroupUploadBegin(IDSignVidUploader.IVSResourceGroup resourceGroup) {
        // Each group start is reported twice: once as the group, and once as a new attachment
        // wrapping the same group object, whose getters read directly from it.
        if(delegate!=null){
            delegate.resourceGroupUploadBegin(resourceGroup);
            IDSignAttachment att = new IDSignAttachment();
            att.resourceGroup  = resourceGroup;
            delegate.attachmentUploadBegin(att);
        }
    }

    /**
     * Left empty because the bridge builds this callback itself from resourceGroupUploadBegin;
     * incoming calls are dropped.
     */
    @Override
    public void attachmentUploadBegin(IDSignAttachment attach) {

    }


    /**
     * Not forwarded to the client delegate.
     */
    @Override
    public void resourceUploadBegin(IDSignVidUploader.IVSResource resourceGroup) {

    }

    @Override
    public void imageAcquired(IDSignAttachment attach, int partId, byte[] jpegImage) {
        if(delegate != null ){
            delegate.imageAcquired(attach, partId, jpegImage);
        }
    }

    @Override
    public void resourceGroupUploadResult(boolean success, String response, IDSignVidUploader.IVSResourceGroup
            resourceGroup) {

        // The follow-up operation runs whether the upload succeeded or failed, but only when a
        // delegate is set.
        if(delegate != null ){
            delegate.resourceGroupUploadResult(success, response, resourceGroup);
            //add documentSet to session
            uploader.performOperationOnResourceGroup("IDSignUpload", resourceGroup);
        }
    }

    @Override
    public void resourceUploadResult(boolean success, String response,
                                         IDSignVidUploader.IVSResource resource) {
        if(delegate != null ){
            delegate.resourceUploadResult(success, response, resource);
        }
    }

    @Override
    public void resourceGroupOperationResult(String operation, boolean success, String response,
                                             IDSignVidUploader.IVSResourceGroup resourceGroup) {

        if(delegate != null ){
            delegate.resourceGroupOperationResult( operation, success,  response,
                     resourceGroup);
            // operation must not be null here. Only the operation started by
            // resourceGroupUploadResult produces uploadResult, which reuses that operation's
            // success and response. The attachments it reports cover all session groups, not just
            // this one.
            if(operation.equals("IDSignUpload")){
                IDSignAttachment[] resoures = uploader.reduceToPublicAttachmentArray(uploader.sessionResourceGroups);
                delegate.uploadResult(success,response,resoures);
            }
        }
    }

    @Override
    public void resourceOperationResult(boolean success, String error, IDSignVidUploader.IVSResource resource) {

        if(delegate != null ){
            delegate.resourceOperationResult(success, error, resource);
        }
    }

    @Override
    public void obtainedAttachmentsStatus(boolean success, IDSignAttachment[] attachments, String errorDescription) {
        if(delegate != null && delegate != null){
            delegate.obtainedAttachmentsStatus(success, attachments, errorDescription);
        }
    }

    @Override
    public void uploadResult(boolean success, String errorDescription, IDSignAttachment[] attachmentStatus) {
        if(delegate != null && delegate != null){
            delegate.uploadResult(success, errorDescription, attachmentStatus);
        }
    }
}
