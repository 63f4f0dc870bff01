/*
 * Checked exception that carries only a detail message; BabyInfo throws it when stored data cannot
 * be parsed.
 */
package com.calromex.moabebe.exception;

public class UserDataException extends Exception {
    public UserDataException(String detailMessage) {
        super(detailMessage);
    }
}
