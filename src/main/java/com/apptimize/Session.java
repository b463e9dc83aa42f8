/*
 * Empty session type that RuntimeState holds and returns unchanged.
 */
package com.apptimize;

public class Session {
}
