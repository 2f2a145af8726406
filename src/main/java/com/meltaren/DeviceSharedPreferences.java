/*
 * Declares an empty class with no fields or methods.
 */
package com.meltaren;

public class DeviceSharedPreferences {

}
