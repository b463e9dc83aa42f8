/*
 * Abstract base for code tests, where baseline is the one variant every subclass must supply and
 * the fallback runTest uses.
 */
package com.apptimize;

/**
 * A test in code: its variants are the subclass's public methods without arguments.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
