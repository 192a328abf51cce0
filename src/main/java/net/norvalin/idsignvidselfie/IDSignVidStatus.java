/*
 * Lists the states reported for document and face framing during capture.
 */
package net.norvalin.idsignvidselfie;

public enum IDSignVidStatus {
    STATUS_OK,
    TOO_FAR,
    TOO_CLOSE,
    MISS,
    NULL,
    CROOKED,
    WAITING_MANUAL_CLICK
}
