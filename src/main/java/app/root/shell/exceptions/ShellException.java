package app.root.shell.exceptions;

/**
 * Thrown when a shell started but did not answer as it must, e.g. root access was denied.
 */
public class ShellException extends Exception {
    public ShellException(String message) {
        super(message);
    }
}
