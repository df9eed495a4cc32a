/*
 * Carries a message plus an integer code that callers can read alongside it.
 */
package app.dalranex;

public final class ProtectedAssetException extends Exception {

    public final int code;

    public ProtectedAssetException(String message, int code) {
        super(message);
        this.code = code;
    }

}
