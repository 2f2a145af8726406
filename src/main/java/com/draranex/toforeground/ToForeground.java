/*
 * Launches an activity named from the first argument and the action string as a new task, then
 * reports success, or the exception's text, to the JavaScript callback.
 */
package com.draranex.toforeground;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ToForeground extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try {
			
            Intent it = new Intent(Intent.ACTION_MAIN);

            String pkg = args.getString(0);
            Activity owner = this.cordova.getActivity();

            // Package "a.b" with action "Main" targets class "a.b.Main" inside package "a.b".
            it.setComponent(new ComponentName(pkg, pkg + "." + action));
            // NEW_TASK is required because the start comes from the application context, not from
            // an activity.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.getApplicationContext().startActivity(it);
			
			callbackContext.success();
			return true;
		} catch (Exception e) {
			callbackContext.error(e.toString());
			return false;
		}
	}
}
