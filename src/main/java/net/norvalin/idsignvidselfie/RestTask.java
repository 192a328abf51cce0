package net.norvalin.idsignvidselfie;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * AsyncTask that sends one HTTP request built from baseUrl, path, query pairs, headers and an
 * optional multipart body, then reports to handler on the main thread. Set every field and header
 * before execute(), because doInBackground reads them from the worker thread.
 */
public class RestTask extends AsyncTask<String,Integer,String> {

    //region Static Components
    /**
     * Interfaccia da implementare per ricevere i risultati della connessione
     */
    public interface ConnectionResultHandler {
        /**
         * @param result risultato della connessione
         * @param responseCode codice di risposta del server
         */
        void taskCompleted(String result, int responseCode);
        void taskCanceled(String error, Exception exception);
    }

    /**
     * Elemento di una entry In caso di multipart
     */
    public static class MultipartEntry {
        /**Le righe di header del part, scritte una per riga**/
        public ArrayList<String> headers;
        /**Il contenuto da inserire nel body del multipart**/
        public byte[] body;
        public MultipartEntry(ArrayList<String> headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Definisce il tipo di richiesta HTTP
     */
    public enum RestMethod {
        /**Una richiesta HTTP GET**/
        GET, 
        /**Una richiesta HTTP POST**/
        POST, 
        /**Una richiesta HTTP PUT**/
        PUT, 
        /**Una richiesta HTTP DELETE**/
        DELETE;

        /**
         * These strings go straight into setRequestMethod, so each must stay the exact HTTP verb
         * name.
         */
        @Override
        public String toString() {
            String ret;
            switch (this) {
                case GET:
                    ret = "GET";
                    break;
                case POST:
                    ret = "POST"; break;
                case PUT:
                    ret = "PUT"; break;
                case DELETE:
                    ret = "DELETE"; break;
                default: ret = "GET";
            }
            return ret;
        }
    }
    protected static final String TAG = "|Connection Center|";
    /**
     * Static, so it is shared by every RestTask in the process. doInBackground applies these after
     * the per-task headers, and setRequestProperty replaces a key already set, so a common header
     * overrides a task header with the same name.
     */
    private static HashMap<String,String> commonHeaders = new HashMap<String,String>();
    /**
     * Inserisce un header comune ad ogni richiesta di questa classe
     * @param key
     * @param value
     */
    public static void setCommonHeader(String key, String value) {
        // A null or empty key, or a null value, is ignored without any error. An empty value is
        // accepted.
        if (key != null && !key.isEmpty() && value != null)
            commonHeaders.put(key, value);
    }
    //endregion Static Components

    //region instance Variables
    public ConnectionResultHandler handler;
    public String baseUrl;
    private RestMethod restMethod;
    /**
     * The same boundary is used for every part, so no part body may contain this sequence.
     */
    private final String boundary = "-----129836893817";

    /**Il Context in cui avviene il task**/
    public Context context;
    /**la path relativa alla baseUrl, dove andare a creare la connessione. Null e vuota per puntare alla baseUrl**/
    protected String path;
    /**Le entry del body multipart**/
    public ArrayList<MultipartEntry> multipartEntries;
    /**Una lista di stringhe. Ai dispari le chiavi, ai pari i valori. Utilizzata per i parametri della query**/
    private ArrayList<String> queryParameters;
    /**Una lista di stringhe. Ai dispari le chiavi, ai pari i valori. Header della richiesta**/
    private ArrayList<String> headers;
    /**Indica se verrà mostrato un loadingDialog**/
    protected boolean showLoadingDialog = false;
    /**Titolo del progressDialog**/
    public String progressTitle;
    /**Messaggio del progressDialog**/
    public String progressPrompt;
    /**Codice di risposta del server. -1 Se non supportato **/
    private int responseCode;
    /**Tempo di connessione prima dell'abort dell'operazione**/
    public int connectionTimeoutMillis = 35000;
    /**Nome del certificato.**/
    protected String certName;
    /**Se lanciata nel metodo "doInBackGround", l'eccezione viene inserita in questa variabile.**/
    private Exception exceptionCaught;
    private final String crlf = "\r\n";
    private final String twoHyphens = "--";
    //endregion instance Variables

    //region Delegated Constructors
    public RestTask(String baseUrl, String path, RestMethod restMethod, ConnectionResultHandler handler) {
        this.baseUrl = "";
        this.baseUrl = baseUrl;
        this.path = path;
        this.restMethod = restMethod;
        this.handler = handler;
        progressTitle = "Loading";
        progressPrompt = "Loading...";
    }

    /**
     * Crea un oggetto capace di inviare delle richieste HTTP.
     * @param context Il Context in cui avviene il task
     * @param certName nome del certificato.
     * @param baseUrl indirizzo del server.
     * @param path percorso sull'indirizzo. Può essere null o empty String
     * @param restMethod tipo di richiesta HTTP
     * @param handler puntatore al gestore dei risultati.
     * @param showLoadingDialog True se vuoi mostrare il loading dialog
     */
    public RestTask(Context context, String certName, String baseUrl,String path, RestMethod restMethod, ConnectionResultHandler handler, boolean showLoadingDialog) {
        this(baseUrl,path,restMethod,handler);
        this.certName = certName;
        this.showLoadingDialog = showLoadingDialog;
        this.context = context;
    }
    //endregion Delegated Constructors

    //region EventLoop Callbacks
    public void addMultipartEntry(MultipartEntry entry) {
        // Only the first entry adds the multipart Content-Type header, so the header appears once
        // however many entries are added.
        if (this.multipartEntries == null) {
            setHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
            multipartEntries = new ArrayList<MultipartEntry>();
        }
        multipartEntries.add(entry);
    }
    public void setAuthorizationToken(String token) {
        // A null token still produces the header, with the value "bearer null".
        setHeader("Authorization", "bearer " + token);
    }
    public void setQueryParameter(String key, String value) {
        if (queryParameters == null) {
            queryParameters = new ArrayList<String>();
        }
        // Key and value are always added together, so the list length stays even. doInBackground
        // depends on this when it reads the list in pairs.
        queryParameters.add(key);
        queryParameters.add(value);
    }
    @Override
    protected void onPreExecute() {
        // Clears an error left by an earlier run, so onCancelled does not report a stale
        // exception.
        exceptionCaught=null;
        if (showLoadingDialog) {
            // Prevents a second dialog from being stacked on one that is already showing.
            if (loadingDialog == null || !loadingDialog.isShowing())
                loadingDialog = ProgressDialog.show(context, progressTitle, progressPrompt, false, false);
        }
    }
    //endregion EventLoop Callbacks

    //region InstanceMethods
    /**tempo di connessione prima della terminazione del task.*/
    public RestTask setConnectionTimeout(int milliseconds) {
        this.connectionTimeoutMillis = milliseconds;
        return this;
    }
    /**
     * Cambia il titolo del dialog di attesa
     * @param progressTitle titolo
     * @return This Task
     */
    public RestTask setProgressTitle(String progressTitle) {
        this.progressTitle = progressTitle;
        return this;
    }

    /**
     * Cambia il messaggio del dialog di attesa
     * @param progressPrompt messaggio
     * @return This Task
     */
    public RestTask setProgressPromt(String progressPrompt) {
        this.progressPrompt = progressPrompt;
        return this;
    }
    /**
     * Cambia la path del task. Non Multithread Safe.
     * @param methodName nuova path
     * @return This Task
     */
    public RestTask setPath(String methodName){
        this.path = methodName;
        return this;
    }
    /**
     * Aggiunge un header. Non Multithread Safe.
     * @param key la chiave dell'header
     * @param value il valore dell'header
     * @return This Task
     */
    public RestTask setHeader(String key, String value) {
        if (headers == null) {
            this.headers = new ArrayList<String>();
        }
        // Duplicate keys are stored. On the connection, the later setRequestProperty for the same
        // key replaces the earlier one.
        headers.add(key);
        headers.add(value);
        return this;
    }
    /**cambia il tipo di richiesta HTTP. Non Multithread Safe.
     * @param restMethod un valore di RestMethod che rappresenta la richiesta HTTP che il Task dovrà fare.
     * @return This Task**/
    public RestTask setRestMethod(RestMethod restMethod) {
        this.restMethod = restMethod;
        return this;
    }

    //endregion InstanceMethods

    //region Network Connection and Response
    @Override
    protected String doInBackground(String... params) {
        DataOutputStream wr;
        StringBuilder response = new StringBuilder();

        try {
            // The URL is baseUrl + path + "?" + query. The "?" is appended even when there are no
            // parameters. For example, base "B", path "p" and pairs a=1, b=2 give "Bp?a=1&b=2".
            String urlString = baseUrl;
            if (path!=null && !"".equals(path))
                urlString += path;
            String urlParameters = "";
            if (queryParameters!=null) {
                urlParameters = buildParameterUrlString(queryParameters);
            }
            urlString += "?" + urlParameters;
            URL url = new URL(urlString);
            HttpURLConnection connection;
            // Character 4 is 's' only for an "https" scheme. baseUrl must be at least 5 characters
            // long, otherwise charAt throws an exception that is not an IOException.
            if (baseUrl.charAt(4) == 's') {
                /*HTTPS*/
                connection = (HttpsURLConnection) url.openConnection();
                // A task given a certificate name trusts only that certificate from the assets.
                if (certName != null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(loadSocketFactory(certName));
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod(restMethod.toString());
            connection.setConnectTimeout(connectionTimeoutMillis);
            connection.setReadTimeout((int) connectionTimeoutMillis);

            if (headers != null) {
                if (headers.size() > 0) {
                    // Reads keys at even indexes and values at odd ones. This relies on setHeader
                    // always adding pairs.
                    for (int i = 0; i < headers.size(); i+=2) {
                        connection.setRequestProperty(headers.get(i), headers.get(i + 1));
                    }
                }
            }
            //aggiunge gli header comuni a tutte le richieste.
            for (String thisKey: commonHeaders.keySet()) {
                connection.setRequestProperty(thisKey, commonHeaders.get(thisKey));
            }

            String body;
            // With an even count (including zero), params are joined as key=value pairs, so
            // ("a","1") becomes "a=1" and no params give "". With an odd count, only params[0] is
            // sent as it is, and the rest are dropped.
            if (params.length % 2 == 0) {
                body = buildParameterUrlString(params);
            } else {
                body = params[0];
            }
            int postLenght = body.getBytes("UTF-8").length;

            // A body is written only for POST and PUT. For GET and DELETE, params and multipart
            // entries are not sent.
            if (restMethod == RestMethod.POST || restMethod == RestMethod.PUT) {
                try {
                    connection.setDoOutput(true);
                    wr = new DataOutputStream(connection.getOutputStream());
                    if (multipartEntries != null) {
                        //aggiungo la parte multipart al body
                        for (MultipartEntry part: multipartEntries) {
                            // Each part is written as "--boundary", its header lines, a blank
                            // line, the bytes, then CRLF.
                            wr.writeBytes(twoHyphens + boundary + crlf);
                            if (part.headers != null) {
                                for (String h : part.headers) {
                                    wr.write(h.getBytes("UTF-8"));
                                    wr.writeBytes(crlf);
                                }
                            }
                            wr.writeBytes(crlf);
                            wr.write(part.body);
                            wr.writeBytes(crlf);
                        }
                        // The closing "--boundary--" has no CRLF after it, and the params body is
                        // written right after it.
                        wr.writeBytes(twoHyphens + boundary + twoHyphens);
                    }
                    wr.write(body.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                } catch (Exception e) {
                    exceptionCaught = e;
                    cancel(false);
                    return "can't send body in " + ((restMethod == RestMethod.POST)?"POST":"PUT");
                }
            }

            // This call blocks until the status line arrives or the read timeout expires.
            responseCode = connection.getResponseCode();

            // HttpURLConnection returns -1 when the response is not valid HTTP.
            if (responseCode < 0) {
                cancel(false);
                return "invalid response code";
            }

            // For status codes of 400 and above, getInputStream throws an IOException, so error
            // responses end in the "connection error" path. Lines are joined with the line breaks
            // removed.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        } catch (IOException | GeneralSecurityException e) {
            cancel(false);
            exceptionCaught = e;
            return "connection error";
        }
        return response.toString();
    }
    /**
     * Builds a socket factory that trusts only the single X.509 certificate read from the app
     * asset named certName. This needs context to be set.
     */
    protected SSLSocketFactory loadSocketFactory(String certName) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(context.getAssets().open(certName));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

// Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty keystore, so the asset certificate is its only entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

// Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }
    @Override
    protected void onCancelled(String result) {
        dismissLoadingDialog();
        handler.taskCanceled(result,exceptionCaught);
    }
    @Override
    protected void onPostExecute(String result) {
        dismissLoadingDialog();
        handler.taskCompleted(result, responseCode);
    }
    //endregion Network Connection and Response

    //region HELPER Methods
    private String buildParameterUrlString(ArrayList<String> params) throws UnsupportedEncodingException {
        String[] ret = new String[params.size()];
        for (int i = 0; i < params.size(); i++) {
            ret[i] = params.get(i);
        }
        return buildParameterUrlString(ret);
    }
    protected String buildParameterUrlString(String[] params) throws UnsupportedEncodingException {
        // Null, empty or odd-length input gives "". Keys and values are URL encoded as UTF-8.
        if (params == null || params.length == 0 || params.length % 2 == 1)
            return "";
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < params.length; i+=2) {
            if (i != 0) {
                ret.append("&");
            }
            ret.append(URLEncoder.encode(params[i], "UTF-8")).append("=").append(URLEncoder.encode(params[i+1], "UTF-8"));
        }
        return ret.toString();
    }
    private static void disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                // Not implemented
            }

            public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                // Not implemented
            }
        } };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, trustAllCerts, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    //endregion HELPER Methods

    //region PROGRESS_BAR Methods
    /**Il dialog che viene mostrato nei task **/
    protected ProgressDialog loadingDialog;
    /**
     * Dismisses only when this task was asked to show a dialog and that dialog is still showing.
     */
    protected void dismissLoadingDialog() {
        if (showLoadingDialog)
            if (loadingDialog!=null)
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
    }
    //endreion PROGRESS_BAR Methods




}
