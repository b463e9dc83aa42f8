/*
 * Empty key type compared by identity, since it inherits Object's equals and hashCode.
 */
package com.apptimize;

public class ScopeKey {
}
