/*
 * Lists the five outcomes a face comparison can report, from service failure to wrong face counts.
 */
package net.norvalin.idsignvidselfie;

enum FaceCompareResult {
    SERVICE_FAILURE,
    COMPARE_SUCCESS,
    COMPARE_FAILURE,
    TOO_MANY_FACES,
    TOO_FEW_FACES
}
