// Stand-in for firebase-database (not served by any registry here): thrown synchronously for invalid
// paths, invalid values and failed conversions in DataSnapshot.getValue(Class).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
