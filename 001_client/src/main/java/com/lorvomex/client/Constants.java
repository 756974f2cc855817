package com.lorvomex.client;

/**
 * Shared lookup keys. uidKey holds a String typed as Object.
 */
public class Constants {
    /**
     * Lookup key for the user id.
     */
    public static final Object uidKey = "uid";
}
