/*
 * Checked exception that carries only a message string.
 */
package net.norvalin.idsignvidselfie;

public class DocumentDetectorException extends Exception{
    public DocumentDetectorException(String message) {
        super(message);
    }
}
