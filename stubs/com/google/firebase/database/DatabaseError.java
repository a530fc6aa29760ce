// Stand-in for firebase-database (not served by any registry here): an error with code, message and
// details. The in-memory tree never fails on its own; fromCode lets a test build one.
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    public static final int DISCONNECTED = -4;
    public static final int NETWORK_ERROR = -24;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details == null ? "" : details;
    }

    public static DatabaseError fromCode(int code) {
        String message;
        switch (code) {
            case PERMISSION_DENIED:
                message = "Client doesn't have permission to access the desired data.";
                break;
            case DISCONNECTED:
                message = "The operation had to be aborted due to a network disconnect.";
                break;
            case NETWORK_ERROR:
                message = "The operation could not be performed due to a network error.";
                break;
            // Codes not listed here, including some the real class defines, get a generic message;
            // the real fromCode throws IllegalArgumentException for a code it does not define.
            default:
                message = "An unknown error occurred.";
                break;
        }
        return new DatabaseError(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
