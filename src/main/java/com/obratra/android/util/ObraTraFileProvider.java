/*
 * Subclasses FileProvider with no overrides, so all behaviour is FileProvider's own.
 */
package com.obratra.android.util;

import androidx.core.content.FileProvider;

public class ObraTraFileProvider extends FileProvider {
}
