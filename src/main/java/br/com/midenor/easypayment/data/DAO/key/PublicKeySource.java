/*
 * Stores a public key and its version as two string entries in a private SharedPreferences file
 * and reads them back. save packs both fields into a JSONObject for savePreferences, which copies
 * each entry into the file. load reads each entry separately. The file name joins the app label,
 * the user_preferences string resource and version, so reads find saved data only while all three
 * stay the same.
 */
package br.com.midenor.easypayment.data.DAO.key;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.data.domain.response.server.PublicKey;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicKeySource {
    private Context context;
    /**
     * Part of the preferences file name; changing it sends every read and write to a different
     * file.
     */
    private int version = 50;

    public PublicKeySource(Context context) {
        this.context = context;
    }

    public PublicKey load() {
        // A missing entry reads as the empty string, so on a fresh install load returns a
        // PublicKey with "" in both fields.
        String value = getPreferences("public_key");
        String version = getPreferences("public_key_version");

        PublicKey retorno = new PublicKey();
        retorno.value = value;
        retorno.version = version;
        return retorno;
    }

    public void save(PublicKey publicKey) {
        try {
            // JSONObject.put with a null value drops that key, so a null field leaves its stored
            // entry unchanged.
            savePreferences(new JSONObject().put("public_key", publicKey.value).put("public_key_version", publicKey.version));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void savePreferences(JSONObject loginInfo) {
        try {
            Context context = this.context;
            SharedPreferences.Editor editor = context.getSharedPreferences(getApplicationName() + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE).edit();
            Iterator<String> iterator = loginInfo.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = loginInfo.getString(key);
                editor.putString(key, value);
            }
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getPreferences(String name) {
        Context context = this.context;
        SharedPreferences prefs = context.getSharedPreferences(getApplicationName() + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    public String getApplicationName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is zero when the label is a literal rather than a resource, so
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
