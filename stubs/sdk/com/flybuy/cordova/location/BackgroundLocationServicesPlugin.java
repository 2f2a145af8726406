package com.flybuy.cordova.location;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the outside Cordova background-location plugin of the same name. The delivery app
 * only names this type (an unused field of ConexaoBluetooth); no member of it is used.
 */
public class BackgroundLocationServicesPlugin extends CordovaPlugin {
}
