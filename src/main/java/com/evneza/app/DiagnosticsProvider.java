/*
 * Reuses FileProvider unchanged under its own class, adding no behaviour.
 */
package com.evneza.app;

import androidx.core.content.FileProvider;

public final class DiagnosticsProvider extends FileProvider {
}
