/*
 * Declares a Capacitor plugin that the bridge exposes to the page as GrFileStore.
 */
package com.drarira.chudai;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GrFileStore")
public class GrFileStorePlugin extends Plugin {
}
