/*
 * Keeps terminal and user settings as string values in one private SharedPreferences file and
 * rebuilds a UserResponse from them. Reads and writes all build the file name from the application
 * label, the user_preferences string resource and version, so getPreferences and savePreferences
 * reach the same file. updateUserResponse writes each field as a one-key JSONObject through
 * savePreferences, getUserResponse reads the fields back, and deleteAllTables overwrites most of
 * them with empty strings. No database is used.
 */
package br.com.midenor.easypayment.data.DAO.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.data.domain.response.UserResponse;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSource {

    private Context context;
    /**
     * This value is part of the preference file name, so changing it sends all reads and writes to
     * a different file, and values saved under the old number are no longer seen.
     */
    private static int version = 50;

    public UserSource(Context context) {
        this.context = context;
    }


    /**
     * Some keys come from string resources and others are literals, and each must match the key
     * that updateUserResponse writes. A field that was never saved comes back as "".
     */
    public UserResponse getUserResponse() {
        UserResponse response = new UserResponse();
        response.setTerminalAdress(getPreferences(context, context.getString(R.string.terminal_address)));
        response.setTerminalLogicalNumber(getPreferences(context, context.getString(R.string.terminal_logical_number)));
        response.setTimeStamp(getPreferences(context, "time_stamp"));
        response.setTimeStampCapk(getPreferences(context, "time_stamp_capk"));
        response.setTimeStampAID(getPreferences(context, "time_stamp_aid"));
        response.setDateTableLoad(getPreferences(context, context.getString(R.string.date_table_load)));
        response.setTerminalSerialNumber(getPreferences(context, context.getString(R.string.terminal_serial_number)));
        response.setUserRegister(getPreferences(context, "user_register"));
        response.setUserEnviroment(getPreferences(context, "user_enviroment"));
        response.setTimeZone(getPreferences(context, "user_time_zone"));
        response.setFirmWare(getPreferences(context, "user_firmware"));
        response.setLibraryVersion(getPreferences(context, "user_library_version"));
        response.setMakerTerminal(getPreferences(context, "user_maker_terminal"));
        response.setModelOfTerminal(getPreferences(context, "user_model_terminal"));
        response.setTimeStampBc(getPreferences(context, "user_time_stamp_bc"));
        response.setTradingName(getPreferences(context, "trading_name"));
        // Count is parsed only when a value is stored: a stored "3" gives setCount(3), while the
        // "" written by deleteAllTables leaves count unset.
        if(!getPreferences(context, "user_count").isEmpty()){
            response.setCount(Integer.parseInt(getPreferences(context, "user_count")));
        }
        response.setCodBranch(getPreferences(context, "cod_branch"));

        return response;
    }

    /**
     * Each key gets its own savePreferences call and editor. A JSONException stops the remaining
     * writes, but the writes already applied stay saved.
     */
    public void updateUserResponse(UserResponse response) {
        try {
            savePreferences(context, new JSONObject().put("cod_branch", response.getCodBranch()));
            savePreferences(context, new JSONObject().put("time_stamp", response.getTimeStamp()));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_address), response.getTerminalAdress()));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_logical_number), response.getTerminalLogicalNumber()));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_serial_number), response.getTerminalSerialNumber()));
            savePreferences(context, new JSONObject().put(context.getString(R.string.date_table_load), response.getDateTableLoad()));
            savePreferences(context, new JSONObject().put("time_stamp_capk", response.getTimeStampCapk()));
            savePreferences(context, new JSONObject().put("time_stamp_aid", response.getTimeStampAID()));
            savePreferences(context, new JSONObject().put("user_register", response.getUserRegister()));
            savePreferences(context, new JSONObject().put("user_enviroment", response.getUserEnviroment()));
            savePreferences(context, new JSONObject().put("user_time_zone", response.getTimeZone()));
            savePreferences(context, new JSONObject().put("trading_name", response.getTradingName()));
            savePreferences(context, new JSONObject().put("user_firmware", response.getFirmWare()));
            savePreferences(context, new JSONObject().put("user_library_version", response.getLibraryVersion()));
            savePreferences(context, new JSONObject().put("user_maker_terminal", response.getMakerTerminal()));
            savePreferences(context, new JSONObject().put("user_model_terminal", response.getModelOfTerminal()));
            // Count is put as a number, and savePreferences stores it through getString, so 3
            // becomes "3", which getUserResponse parses back.
            savePreferences(context, new JSONObject().put("user_count", response.getCount()));
            savePreferences(context, new JSONObject().put("user_time_stamp_bc", response.getTimeStampBc()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key in jsonObject is stored as a string, because getString turns non-string values
     * into text. apply() updates the in-memory preferences at once and writes them to disk in the
     * background.
     */
    void savePreferences(Context context, JSONObject jsonObject) {
        try {
            // Set up.
            final SharedPreferences.Editor editor = context.getSharedPreferences(getApplicationName(context) + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE).edit();
            final Iterator<String> keys = jsonObject.keys();

            // Iterate over all keys from the JSON object.
            while (keys.hasNext()) {
                final String key = keys.next();
                final String entry = jsonObject.getString(key);

                editor.putString(key, entry);
            }

            // No errors, save it.
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the same file name that savePreferences builds, with "" as the default for any
     * absent key.
     */
    private String getPreferences(Context context, String id) {
        // Setup preferences.
        final SharedPreferences prefs = context.getSharedPreferences(getApplicationName(context) + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE);

        // Return value, even if it's empty.
        return prefs.getString(id, "");
    }

    static String getApplicationName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
        // otherwise the label resource is resolved in the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Writes "" over each key instead of removing it, so later reads see the same "" an absent key
     * gives. cod_branch and trading_name are not among these keys, so getUserResponse still
     * returns their saved values. Any exception is printed and stops the remaining writes.
     */
    public void deleteAllTables() {
        try {
            savePreferences(context, new JSONObject().put("time_stamp", ""));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_address), ""));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_logical_number), ""));
            savePreferences(context, new JSONObject().put(context.getString(R.string.terminal_serial_number), ""));
            savePreferences(context, new JSONObject().put(context.getString(R.string.date_table_load), ""));
            savePreferences(context, new JSONObject().put("time_stamp_capk", ""));
            savePreferences(context, new JSONObject().put("time_stamp_aid", ""));
            savePreferences(context, new JSONObject().put("user_register", ""));
            savePreferences(context, new JSONObject().put("user_enviroment", ""));
            savePreferences(context, new JSONObject().put("user_firmware", ""));
            savePreferences(context, new JSONObject().put("user_library_version", ""));
            savePreferences(context, new JSONObject().put("user_maker_terminal", ""));
            savePreferences(context, new JSONObject().put("user_model_terminal", ""));
            savePreferences(context, new JSONObject().put("user_count", ""));
            savePreferences(context, new JSONObject().put("user_time_zone", ""));
            savePreferences(context, new JSONObject().put("user_time_stamp_bc", ""));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
