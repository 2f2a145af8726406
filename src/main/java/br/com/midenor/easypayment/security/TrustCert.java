/*
 * Builds an OkHttpClient whose TLS connections trust the certificates in a keystore bundled as a
 * raw resource, choosing both the resource and the TLS protocol by Android API level. The keystore
 * feeds a trust manager factory, whose managers initialize an SSLContext, and that context's
 * socket factory is installed on the client.
 */
package br.com.midenor.easypayment.security;

import android.content.Context;
import android.os.Build;

import br.com.midenor.easypayment.R;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrustCert {

    /**
     * Always returns a client; if any keystore, I/O or TLS step throws, the trace is printed and
     * the client keeps its default socket factory.
     */
    public static OkHttpClient trustcert(Context context){
        OkHttpClient client = new OkHttpClient();
        try {
            InputStream clientKeyStore;

            // API 16 ou superior usa o certificado novo.
            if (Build.VERSION.SDK_INT >= 16) {

                clientKeyStore = context.getResources().openRawResource(
                        R.raw.novo);

            } else {
                // API 15 ou inferior usa o certificado novov1.
                clientKeyStore = context.getResources().openRawResource(
                        R.raw.novov1);
            }

            String password = "KEYSTORE_PASSWORD";

            // This property is process-wide, so it is visible to all code running in the app.
            System.setProperty("javax.net.ssl.keyStorePassword",
                    password);

            KeyStore clientStore;

            // The resource must be in the platform's default keystore format, or load throws.
            clientStore = KeyStore.getInstance(KeyStore.getDefaultType());

            clientStore.load(clientKeyStore,
                    password.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory

                    .getInstance("X509");

            tmf.init(clientStore);

            // TLSv1.2 exists from API 16 on; below it the older keystore goes with plain TLS.
            SSLContext ctx = SSLContext.getInstance(Build.VERSION.SDK_INT >= 16 ? "TLSv1.2" : "TLS");

            // Null key managers mean no client certificate is offered; null randomness selects the
            // default source.
            ctx.init(null, tmf.getTrustManagers(), null);

            client.setSslSocketFactory(ctx.getSocketFactory());


        } catch (KeyStoreException | IOException
                | NoSuchAlgorithmException
                | KeyManagementException e) {


            e.printStackTrace();

        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return client;
    }
    }
