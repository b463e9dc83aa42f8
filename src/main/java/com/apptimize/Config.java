/*
 * Empty configuration type, passed to the ApptimizeCore constructor and holding no state of its
 * own.
 */
package com.apptimize;

public class Config {
}
