package net.norvalin.idsignvidselfie;

/**
 * Outcome of an OCR request.
 */
enum OCRResult {
    SERVICE_FAILURE,
    OCR_SUCCESS,
    OCR_FAILURE
}
