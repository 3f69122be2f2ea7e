/*
 * Abstract, empty base type that declares no fields or methods of its own.
 */
package com.obratra.android.io.Response;

public abstract class ResponseBase {
}
