/*
 * Callback interface a camera manager uses to hand over each processed JPEG with a dictionary of
 * extra info, and to report document and face status changes.
 */
package net.norvalin.idsignvidselfie;

import java.util.Dictionary;

public interface IVSCameraManagerDelegate    {

    void imageProcessed(byte[] jpegImage, Dictionary<String,Object> info);
    void  statusChanged  (IDSignVidStatus docStatus, IDSignVidStatus faceStatus );
}
