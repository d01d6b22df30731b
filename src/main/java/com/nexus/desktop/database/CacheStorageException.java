package com.nexus.desktop.database;

/** Disk-level failure while reading or writing the offline cache. */
public final class CacheStorageException extends RuntimeException {

    /**
     * The cause is kept so callers can inspect the underlying disk failure.
     */
    public CacheStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
