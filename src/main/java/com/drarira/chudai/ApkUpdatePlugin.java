/*
 * Declares a Capacitor plugin that the bridge exposes to the page as ApkUpdate.
 */
package com.drarira.chudai;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
}
