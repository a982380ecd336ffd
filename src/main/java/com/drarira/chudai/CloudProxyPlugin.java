/*
 * Declares a Capacitor plugin that the bridge exposes to the page as CloudProxy.
 */
package com.drarira.chudai;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CloudProxy")
public class CloudProxyPlugin extends Plugin {
}
