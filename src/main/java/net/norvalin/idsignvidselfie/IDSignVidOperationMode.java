/*
 * Lists the four modes the SDK can run in, with and without face capture.
 */
package net.norvalin.idsignvidselfie;

public enum IDSignVidOperationMode {
    FaceAndDoc,
    FaceAndDocWithComparison,
    Doc,
    DocOCR;
}
