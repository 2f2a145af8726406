/*
 * Sends XML requests to a payment web service over HTTPS and returns the parsed reply. The caller
 * sets the request with setRequest and its class with setClass, then runs doInBackground. On first
 * use, doInBackground builds a shared Retrofit client and then calls receiveObject. That method
 * picks the endpoint from the class, starts the asynchronous call and spins until a callback
 * stores the result in the response field. getObject then returns that result, or throws when it
 * is null. Serialization uses Simple XML with a custom transform for enums, and the HTTP client
 * uses a TLSv1.2 socket factory.
 */
package br.com.midenor.easypayment.data.gateway;

import android.content.Context;
import android.util.Log;

import br.com.midenor.easypayment.BuildConfig;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.Request;
import br.com.midenor.easypayment.data.domain.response.Response;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;

import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.converter.SimpleXMLConverter;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

/**
 * initialDataInfo and typeOfServiceGateway, used below, are inherited from GateWayBase, which the
 * constructor fills through super.
 */
public class GateWayXml extends GateWayBase {

    /**
     * Request class given to setClass. receiveObject compares it with equals against each request
     * type and casts request to it, so it must match request's runtime type. Otherwise the
     * ClassCastException is caught and printed, and response stays unchanged.
     */
    private Class clas;
    private Object request;
    /**
     * Static, so one client is shared by every instance. It is built once from the URL of the
     * first instance that runs doInBackground, and later instances reuse it whatever their own
     * URL.
     */
    private static XMLClient mXMLClient;
    /**
     * Written by the Retrofit callbacks and read after the wait loop. Each callback sets the
     * AtomicBoolean after assigning this field, which makes the value visible to the waiting
     * thread.
     */
    private Object response;

    public void setClass(Class clas) {
        this.clas = clas;
    }

    @Override
    protected Object doInBackground(Object...params) {

        try {
            // A URL set on initialDataInfo takes precedence; when it is null, the address of the
            // configured environment enum is used.
            if (mXMLClient == null){
                if(initialDataInfo.getUrlEnvironment() == null)
                    mXMLClient = setupXMLClient(initialDataInfo.getEnvironmentOfTkpp().getEnviromentAddress());
                else
                    mXMLClient = setupXMLClient(initialDataInfo.getUrlEnvironment());
            }
            // Only a default branch exists, so every TypeOfServiceGateway value ends in
            // receiveObject.
            switch(typeOfServiceGateway){
                default:
                    receiveObject();
                    break;
            }
        } catch (Exception e) {
            // Key store, TLS or client setup errors land here. The method then returns response
            // unchanged, which is null on a fresh instance.
            e.printStackTrace();
        }
        return response;
    }

    private void receiveObject(){
        // Cleared by whichever callback runs; the loop at the end of the try spins until then.
        final AtomicBoolean wait = new AtomicBoolean(true);
        Log.e("TAG", "receiveObject");
        try{
            // clas must equal one of the six request classes below, or no call starts, nothing
            // clears wait, and the loop below does not return. A null clas throws here and jumps
            // straight to the catch.
            if(clas.equals(Request.RequestInitialization.class)) {
                mXMLClient.makeInitialization((Request.RequestInitialization) request, new Callback<Response.ResponseInitialization>() {
                    @Override
                    public void success(Response.ResponseInitialization responseInitialization, retrofit.client.Response rsp) {
                        // response must be assigned before wait.set(false), so the waiting thread
                        // sees the reply once the flag reads false.
                        response = responseInitialization;
                        wait.set(false);

                    }

                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        // Network, HTTP and XML parse failures all leave response null, which
                        // getObject turns into a TransactionException.
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestTableLoad.class)){
                mXMLClient.makeTableLoad((Request.RequestTableLoad)request, new Callback<Response.ResponseTableLoad>() {
                    @Override
                    public void success(Response.ResponseTableLoad responseTableLoad, retrofit.client.Response rsp) {
                        response = responseTableLoad;
                        wait.set(false);

                    }

                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestTransaction.class)){
                mXMLClient.makeTransaction((Request.RequestTransaction) request, new Callback<Response.ResponseTransaction>() {
                    @Override
                    public void success(Response.ResponseTransaction responseTransaction, retrofit.client.Response rsp) {
                        response = responseTransaction;
                        wait.set(false);
                    }

                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestReceipt.class)){
                // Receipt, confirmation and split replies are parsed as the base Response type,
                // not a subclass.
                mXMLClient.makeReceipt((Request.RequestReceipt) request, new Callback<Response>() {
                    @Override
                    public void success(Response responseTransaction, retrofit.client.Response rsp) {
                        response = responseTransaction;
                        wait.set(false);
                    }
                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestConfirmation.class)){
                mXMLClient.makeConfirmation((Request.RequestConfirmation) request, new Callback<Response>() {
                    @Override
                    public void success(Response responseTransaction, retrofit.client.Response rsp) {
                        response = responseTransaction;
                        wait.set(false);
                    }
                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestCancellation.class)){
                mXMLClient.makeCancellation((Request.RequestCancellation) request, new Callback<Response.ResponseCancellation>() {
                    @Override
                    public void success(Response.ResponseCancellation responseTransaction, retrofit.client.Response rsp) {
                        response = responseTransaction;
                        wait.set(false);
                    }
                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }else if(clas.equals(Request.RequestSplit.class)){
                mXMLClient.makeSplit((Request.RequestSplit) request, new Callback<Response>() {
                    @Override
                    public void success(Response responseTransaction, retrofit.client.Response rsp) {
                        response = responseTransaction;
                        wait.set(false);
                    }
                    @Override
                    public void failure(RetrofitError re) {
                        re.printStackTrace();
                        response = null;
                        wait.set(false);
                    }
                });
            }
            // Block until one of the callbacks has delivered a result
            while (wait.get());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void sendMessage() throws TransactionException {
        // After the superclass step, only an initialization request is sent here, and nothing
        // waits for it. response is filled later, on the thread that runs the callback. For other
        // request classes this method sends nothing itself.
        super.sendMessage();
        if(clas.equals(Request.RequestInitialization.class)) {
            mXMLClient.makeInitialization((Request.RequestInitialization) request, new Callback<Response.ResponseInitialization>() {
                @Override
                public void success(Response.ResponseInitialization responseInitialization, retrofit.client.Response rsp) {
                    response = responseInitialization;
                }

                @Override
                public void failure(RetrofitError re) {
                    response = null;
                }
            });
        }
    }

    /**
     * setRequest and setClass must still be called before doInBackground.
     */
    public GateWayXml(Context context, InitialDataInfo initialDataInfo) {
        super(context, initialDataInfo);
    }


    private XMLClient setupXMLClient(String url) throws UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Gives every enum type the EnumTransformUtil transform. Returning null for other types
        // leaves them to Simple XML's built-in handling.
        Matcher matcher = new Matcher() {
            @Override
            @SuppressWarnings("rawtypes")
            public Transform match(Class type) throws Exception {
                if(type.isEnum()){
                    return new EnumTransformUtil(type);
                }
                return null;
            }
        };

        Persister serializer = new Persister(matcher);

        OkHttpClient client = new OkHttpClient();
        // With 150-second read and connect timeouts, a stalled server ends in failure instead of
        // holding the wait loop in receiveObject open indefinitely.
        client.setReadTimeout(150, TimeUnit.SECONDS);
        client.setConnectTimeout(150, TimeUnit.SECONDS);
        client.setSslSocketFactory(getSslSocketFactory());

        // The fixed pool has one thread, so HTTP calls run one at a time. Callbacks are posted to
        // the Android main thread through MainThreadExecutor. Debug builds log full request and
        // response bodies; other builds log only basic request and status lines.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new SimpleXMLConverter(serializer))
                .setClient(new OkClient(client))
                .setExecutors(Executors.newFixedThreadPool(1), new MainThreadExecutor())
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.BASIC)
                .build();

        // Stores the client in the static field as well as returning it.
        mXMLClient = adapter.create(XMLClient.class);

        return mXMLClient;
    }

    private SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trusted
        // certificates.
        trustManagerFactory.init((KeyStore) null);

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Restricts the protocol to TLSv1.2; getInstance throws NoSuchAlgorithmException where
        // that protocol is unavailable.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

        // Key managers are built from trustStore with a null password. They are combined below
        // with the default trust managers and a new SecureRandom.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(trustStore, null);
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Throws TransactionException with GATEWAY_COMMUNICATION when the last exchange failed or
     * produced no reply. Otherwise it returns the reply for the caller to cast.
     */
    public Object getObject() throws TransactionException{
        if(response == null)
            throw new TransactionException(ServiceErrorEnum.GATEWAY_COMMUNICATION);
        return response;
    }


    /**
     * Body for the next call; its runtime type must match the class given to setClass.
     */
    public void setRequest(Object request) {
        this.request = request;
    }


    /**
     * # XMLClient
     * Define os endpoints e o tipo de requisicao
     */
    private interface XMLClient{
        // METHOD POST
        @POST("/Initialization")
        void makeInitialization(@Body Request.RequestInitialization request, Callback<Response.ResponseInitialization> callback);

        // METHOD POST
        @POST("/Transaction")
        void makeTransaction(@Body Request.RequestTransaction request, Callback<Response.ResponseTransaction> callback);

        // METHOD POST
        @POST("/Sms")
        void makeReceipt(@Body Request.RequestReceipt request, Callback<Response> callback);

        // METHOD POST
        @POST("/Confirmation")
        void makeConfirmation(@Body Request.RequestConfirmation request, Callback<Response> callback);

        // METHOD POST
        @POST("/Split")
        void makeSplit(@Body Request.RequestSplit request, Callback<Response> callback);

        // METHOD POST
        @POST("/Cancellation")
        void makeCancellation(@Body Request.RequestCancellation request, Callback<Response.ResponseCancellation> callback);

        // METHOD POST
        @Headers({ "Content-Type: application/xml", "Accept-Charset: utf-8" })
        @POST("/GeneralLoad")
        void makeTableLoad(@Body Request.RequestTableLoad request, Callback<Response.ResponseTableLoad> callback);

    }

}
