/*
 * Error kinds that Reporter counts; the tests expect VALUE_REJECTED to rise whenever a served
 * variable value is refused.
 */
package com.apptimize;

public enum ErrorCode {
    VALUE_REJECTED
}
