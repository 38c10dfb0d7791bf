/*
 * Checked exception for scan failures, with the message also kept in a public field.
 */
package app.scan;

public final class ScanException extends Exception {
    public final String message;

    public ScanException(String message) {
        super(message);
        this.message = message;
    }
}
