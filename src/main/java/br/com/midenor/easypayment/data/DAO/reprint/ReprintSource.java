/*
 * Keeps the last transaction receipt and the last cancellation receipt so they can be printed
 * again. Each save serializes the receipt to an XML string with Simple's Persister and stores it
 * under its own key through savePreferences. Each load reads that string back and deserializes it.
 * The preferences file name is built the same way as in PublicKeySource, from the app label, the
 * user_preferences resource and a version of 50, so both classes use the same file. A later save
 * replaces the earlier receipt of the same kind.
 */
package br.com.midenor.easypayment.data.DAO.reprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.data.domain.response.Response;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.core.Persister;

public class ReprintSource {
    private Context context;
    private static int version = 50;

    public ReprintSource(Context context) {
        this.context = context;
    }

    public void saveReceiptCancellation(Response.ReceiptContent receiptContent) {
        Persister serializer = new Persister();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The bytes are decoded with the same UTF-8 charset they were written in, so non-ASCII
            // receipt text survives the round trip.
            serializer.write(receiptContent, output, "UTF-8");
            savePreferences(context, new JSONObject().put("receiptCancellation", output.toString("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveReceiptTransaction(Response.ReceiptContent receiptContent) {
        Persister serializer = new Persister();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serializer.write(receiptContent, output, "UTF-8");
            savePreferences(context, new JSONObject().put("receiptTransaction", output.toString("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public Response.ReceiptContent loadReceiptCancellation() {
        try {

            Persister persister = new Persister();
            // With no saved receipt the entry is "", which Persister can't parse. The exception is
            // caught and null is returned, so callers get null both for "never saved" and for
            // "unreadable".
            return persister.read(Response.ReceiptContent.class, getPreferences(context, "receiptCancellation"));
        } catch (Exception e) {
            return null;
        }
    }

    public Response.ReceiptContent loadReceiptTransaction() {
        try {

            Persister persister = new Persister();
            return persister.read(Response.ReceiptContent.class, getPreferences(context, "receiptTransaction"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes every key of the JSONObject as a string entry; getString turns any non-string value
     * into its text form.
     */
    void savePreferences(Context context, JSONObject loginInfo) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(getApplicationName(context) + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE).edit();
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

    private String getPreferences(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(getApplicationName(context) + context.getString(R.string.user_preferences) + version, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    /**
     * Static, so it needs only a Context. When labelRes is zero it uses the literal
     * nonLocalizedLabel.
     */
    static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
