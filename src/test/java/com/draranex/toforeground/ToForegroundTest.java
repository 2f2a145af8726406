/*
 * Checks a Cordova plugin that starts an activity named by the action, inside the package given as
 * the argument. execute builds the plugin on a real set-up Activity and runs it with a recording
 * callback. Each test checks the boolean return and the status of the first result sent, and on
 * success also the component of the next started activity. An activity that cannot be found must
 * give an error result whose message names ActivityNotFoundException.
 */
package com.draranex.toforeground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToForegroundTest {
    private final List<PluginResult> sent = new ArrayList<>();
    /**
     * sendPluginResult is overridden, so results are kept in sent in order.
     */
    private final CallbackContext callback = new CallbackContext("ToForeground1", null) {
        @Override public void sendPluginResult(PluginResult result) { sent.add(result); }
    };

    private boolean execute(String activity) throws Exception {
        ToForeground plugin = new ToForeground();
        // The package argument and the action name form the class name
        // com.example.usbtest.MainActivity checked below.
        plugin.privateInitialize("ToForeground", new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get()), null, null);
        return plugin.execute(activity, new JSONArray("[\"com.example.usbtest\"]"), callback);
    }

    @Test
    public void startsTheNamedActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(execute("MainActivity"));
        assertEquals(PluginResult.Status.OK.ordinal(), sent.get(0).getStatus());
        assertEquals("com.example.usbtest.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportsAnActivityItCannotStart() throws Exception {
        // checkActivities makes starting an unknown activity throw, and the plugin must report
        // that as an error result and return false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(execute("Nenhuma"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), sent.get(0).getStatus());
        assertTrue(sent.get(0).getMessage(), sent.get(0).getMessage().contains("ActivityNotFoundException"));
    }
}
