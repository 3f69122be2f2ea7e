/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.obratra.android.activity;

public abstract class EmptyActivityBase {
}
