/*
 * Categories that ContentFragment.getError assigns to Retrofit failures.
 */
package com.melnetor.inteliscope;

public enum ErrorType {
        UNKNOWN, NO_CONNECTION, ACCEESS_DENIED, NOT_CONFIRMED_EMAIL, INVALID_FIELDS, USER_NOT_FOUND
    }
