/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.obratra.android.objects;

public abstract class ObjectsPlaceholderH
{
}
