/*
 * Runs a client for a bus-stop web API: public methods build request URLs or pick a POST action,
 * start an AsyncTask, and report the outcome to a Handler as a Message. GET work flows RequestTask
 * → fetchData → openHttp or openHttps → readIt, or downloadFile for voice files. POST work flows
 * ResponseTask → postByAction → postRegistration, postLogin or postPromo. The tasks share the
 * instance fields: guid, login and promo_code form POST bodies, setSelection supplies defaults for
 * request types 3–10, and contentLength is written by each GET open and read by downloadFile.
 * Results arrive with what=14 for data, 11/12/13 for POST successes, 16 for a saved voice file and
 * 10 for errors.
 */
package org.lorratec.judgeaz.busstop;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VotamClient {

    /**
     * Receives every result Message; onResult in both tasks picks the what code and the payload.
     */
    private Handler handler;

    private String guid = "";
    private String login = "";
    private String promo_code = "";
    /**
     * Installed as the process-wide default in the constructor, so every URLConnection opened
     * afterwards reads and writes cookies through it, not just the ones in this class.
     */
    CookieManager cookies = null;
    /**
     * Content length of the most recent GET response, or -1 when the server sends none; each
     * openHttp/openHttps call overwrites it, and downloadFile compares it with an existing file's
     * size.
     */
    private int contentLength = -1;
    /**
     * Holds the "value" object of the last parsed POST response; ResponseTask.onResult reads
     * fields from it to build the success payload.
     */
    private JSONObject result = new JSONObject();
    private Context context;

    /**
     * Defaults set by setSelection; request(type, "") falls back to them when no explicit request
     * string is given.
     */
    private String language;
    private String city;
    private String route;
    private String stopId;

    /**
     * Keeps the guid used in every registration and login body, then sets up the shared cookie jar
     * before any request can run.
     */
    public VotamClient(String guid, Handler handler, Context context){
        this.handler = handler;
        this.guid = guid;
        this.context = context;

        cookies = new CookieManager();
        // Setting the default handler is what makes HttpURLConnection send and store cookies
        // automatically for the requests below.
        CookieHandler.setDefault(cookies);

        URI uri;
        try {
            uri = new URI("http://api.busstop.example");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        // Seeds the jar with one preset cookie for the API host by presenting it as a Set-Cookie
        // header, so even the first request carries it.
        ArrayList<String> values = new ArrayList<>(Arrays.asList(new String[]{"__karamba=YOUR_KARAMBA_COOKIE"}));
        Map<String, List<String>> map = new HashMap<>();
        map.put("Set-Cookie", values);
        try {
            cookies.put(uri, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null stream (non-200 response) becomes the text "connection error", which is neither a
     * JSON object nor an array, so RequestTask.onResult forwards it as an error with what=10.
     */
    private String readIt(InputStream stream) throws IOException {
        if(stream==null){
            return "connection error";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String line;

        // readLine drops the line breaks, so multi-line bodies are joined with no separator; that
        // is harmless for JSON but changes plain text.
        while((line = reader.readLine())!=null){
            sb.append(line);
        }
        return sb.toString();
    }


    /**
     * Saves a voice file under files/voice/<filepath>. For example, "a/b.mp3" gives filename
     * "b.mp3" and the target "<files>/voice/a/b.mp3". Returns "file downloaded" either when it
     * writes the file or when it skips the download.
     */
    private String downloadFile(InputStream is, String filepath) throws IOException {
        if(is==null){
            return "connection error";
        }
        String filename = filepath.substring(filepath.lastIndexOf("/")+1, filepath.length());
        String fn = String.format("%s/voice/%s", context.getFilesDir(), filepath);
        File voiceDir = new File(context.getFilesDir(), "voice");
        // Resolving both paths canonically means a filepath containing ".." segments cannot place
        // the target outside the voice directory; such a path throws, and loadInBackground reports
        // it as a connection error.
        if(!new File(fn).getCanonicalPath().startsWith(voiceDir.getCanonicalPath() + File.separator)){
            throw new IOException("invalid voice file path: " + filepath);
        }
        String dirpath = new File(fn).getParent();
        File dir = new File(dirpath);
        if(!dir.exists()){
           dir.mkdirs();
        }
        File f = new File(fn);
        // The download is skipped only when the existing file's size equals the reported length.
        // When the length is unknown (-1) they never match, so the file is fetched again.
        if(f.exists()){
            if(contentLength == f.length()){
                Log.i("BusStopSync", filepath +" already downloaded");
                return "file downloaded";
            }

        }
        // Writes first to a top-level private file named after the last path segment, then moves
        // it into the voice tree at the end, so the target path never holds a half-written file.
        FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);

        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read returns -1 at the end of the stream.
        for(int read = 0; read != -1;) {
            read = is.read(buffer);
            if(read == -1){
                break;
            }
            outputStream.write(buffer, 0, read);
        }

        outputStream.close();
        is.close();

        File sourceFile = new File(context.getFilesDir(), filename);
        sourceFile.renameTo(f);
        return "file downloaded";

    }


    /**
     * Type 16 is the only one opened over HTTPS, and type 11 is the only one saved to disk; every
     * other type returns the body as text. The finally block closes the stream even when reading
     * throws.
     */
    private String fetchData(String urlStr, int requestType, String voice) throws IOException {

        InputStream stream = null;
        String result;
        try{

            if (requestType == 16){
                stream = openHttps(urlStr);
            }
            else{
                stream = openHttp(urlStr);
            }

            if (requestType != 11) {
                result = readIt(stream);
            } else {
                result = downloadFile(stream, voice);
            }
            return result;

        }finally {
            if (stream!=null){
                stream.close();
            }
        }
    }

    /**
     * Closing the writer closes the connection's output stream, which finishes the request body
     * before the caller asks for the response code.
     */
    private void writeRequest(OutputStream out, String text) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(text, 0, text.length());
        writer.flush();
        writer.close();
    }


    /**
     * Picks the POST method by action name. An unknown action, or an IOException, leaves ret as
     * "". That empty string has no "ERROR" in it and fails JSON parsing, so onResult ends in the
     * generic err message.
     */
    private String postByAction(String in, String action) {

        String ret = "";

        try {
            switch (action){
                case "registr":
                    ret = postRegistration(in);
                    // Both branches break; an error reply is only logged here, and onResult
                    // decides how to report it.
                    if (!ret.contains("ERROR")) break;
                    else{
                        Log.i("BusStopSync", "got error postToNet");
                    }
                    break;
                case "login":
                    ret = postLogin(in);
                    if (!ret.contains("ERROR")) break;
                    else{
                        Log.i("BusStopSync", "got error postToNet");
                    }
                    break;
                case "promo":
                    ret = postPromo(in);
                    if (!ret.contains("ERROR")) break;
                    else{
                        Log.i("BusStopSync", "got error postToNet");
                    }
                    break;
            }

        } catch (IOException e) {
            Log.e("BusStopSync", e.getMessage());
        }
        finally {
            // any other failure is swallowed; the caller gets what was received so far
            return ret;
        }
    }

    /**
     * Returns null for any status other than 200 instead of throwing, and readIt or downloadFile
     * turn that null into a marker string. Timeouts are 10 s for reading and 15 s for connecting.
     */
    private InputStream openHttp(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        InputStream in = null;
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // Starts the query
        conn.connect();
        int response = conn.getResponseCode();
        contentLength = conn.getContentLength();
        if(response==HttpURLConnection.HTTP_OK){
            in = conn.getInputStream();
        }
        return in;

    }

    /**
     * Same contract as openHttp, with the default hostname verifier and default SSL socket factory
     * set explicitly on the connection.
     */
    private InputStream openHttps(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        InputStream in = null;
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
        conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        // Starts the query
        conn.connect();
        int response = conn.getResponseCode();
        contentLength = conn.getContentLength();
        if(response==HttpURLConnection.HTTP_OK){
            in = conn.getInputStream();
        }
        return in;

    }

    /**
     * Posts the form body guid=<guid>. A connect failure returns "ERROR:" plus the exception
     * message, and a non-200 status returns "ERROR:registration". IOExceptions from writing or
     * from reading the status still propagate to postByAction.
     */
    private String postRegistration(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        InputStream in = null;

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Starts the query
        try{
            conn.connect();
        }catch (IOException e){
            return "ERROR:"+e.getMessage();
        }
        String request = String.format("guid=%s", guid);
        writeRequest(conn.getOutputStream(), request);
        int response = conn.getResponseCode();
        String result;
        if(response==HttpURLConnection.HTTP_OK){
            in = conn.getInputStream();
            result = readIt(in);
            in.close();
            return result;
        }
        else{
            return "ERROR:registration";
        }
    }

    /**
     * Posts guid and the stored login. On 200 with a JSON object body it stores the response
     * headers in the cookie jar for the API host and returns the re-serialized object; any other
     * 200 body is returned unchanged.
     */
    private String postLogin(String urlStr) throws IOException{

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        InputStream in = null;

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Starts the query
        try{
            conn.connect();
        }catch (IOException e){
            return "ERROR:"+e.getMessage();
        }
        String request = String.format("guid=%s&stat=%s", guid, login);
        writeRequest(conn.getOutputStream(), request);
        int response = conn.getResponseCode();

        String result;
        JSONObject jsonObject = null;
        if(response==HttpURLConnection.HTTP_OK){

            in = conn.getInputStream();
            result = readIt(in);
            Object json;
            try {
                json = new JSONTokener(result).nextValue();
                if (json instanceof JSONObject)
                    jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                Log.e("BusStopSync", e.getMessage());
            }
            if(jsonObject!=null){
                //write to cookie jar
                CookieStore cs = cookies.getCookieStore();
                URI uri = null;
                try {
                    uri = new URI("http://api.busstop.example");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Passing all header fields lets CookieManager pick out the Set-Cookie headers, so
                // later API requests carry the session cookies from the login.
                cookies.put(uri, conn.getHeaderFields());
                cs.get(uri);
                in.close();
                return jsonObject.toString();
            }
            else{
                in.close();
                return result;
            }
        }
        else{

            return "ERROR:login";
        }

    }

    /**
     * Posts code=<promo_code> and follows the same return conventions as postRegistration,
     * including the "ERROR:registration" text on a non-200 status.
     */
    private String postPromo(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        InputStream in = null;

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Starts the query
        try{
            conn.connect();
        }catch (IOException e){
            return "ERROR:"+e.getMessage();
        }
        String request = String.format("code=%s", promo_code);
        writeRequest(conn.getOutputStream(), request);
        int response = conn.getResponseCode();
        String result;
        if(response==HttpURLConnection.HTTP_OK){
            in = conn.getInputStream();
            result = readIt(in);
            in.close();
            return result;
        }
        else{
            return "ERROR:registration";
        }
    }


    /**
     * The reply arrives as what=11 with the id and expiry, or as what=10 on failure.
     */
    public void signUp(){
        new ResponseTask().execute("http://api.busstop.example/1/reg", "registr");
    }

    public void request(int type){
        request(type, "");
    }
    /**
     * Builds the GET URL for the given type and starts a RequestTask. itemRequest is "1" when the
     * caller supplied a request string and "0" when the stored selection is used, and it reaches
     * the handler as arg2. Types without a case (11 and anything above 16) do nothing.
     */
    public void request(int type, String request){
        String url_str = "";
        String itemRequest = "0";
        if (!request.equals("")) itemRequest = "1";
        switch (type){
            case 1:
                // Odd and even types come in pairs that differ only in the crc query value,
                // "single" or "full".
                url_str = "http://api.busstop.example/1/dic/lng?crc=single";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 2:
                url_str = "http://api.busstop.example/1/dic/lng?crc=full";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 3:
                url_str = String.format("http://api.busstop.example"+"/1/city?lng=%s&order=name&crc=single",
                        !request.equals("")?request:language);
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 4:
                url_str = String.format("http://api.busstop.example"+"/1/city?lng=%s&order=name&crc=full",
                        !request.equals("")?request:language);
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 5:
                url_str = String.format("http://api.busstop.example"+"/1/route?sb=true&lng=%s&city=%s&agr=route&order=subtype&order=name&crc=single",
                        language, !request.equals("")?request:city);
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 6:
                url_str = String.format("http://api.busstop.example"+"/1/route?sb=true&lng=%s&city=%s&agr=route&order=subtype&order=name&crc=full",
                        language, !request.equals("")?request:city);
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 7:
                // Route strings are rewritten before formatting. "12_34^sbox" becomes
                // "12&route=34^sbox" after the first replace and "12&route=34&sb=true" after the
                // second. With an empty request, route must already be set, since replace is
                // called on it.
                url_str = String.format("http://api.busstop.example"+"/1/route/full?lng=%s&route=%s&crc=single",
                        language, !request.equals("")?request.replace("_", "&route=").replace("^sbox", "&sb=true"):route.replace("_", "&route=").replace("^sbox", "&sb=true"));
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 8:
                url_str = String.format("http://api.busstop.example"+"/1/route/full?lng=%s&route=%s&crc=full",
                        language, !request.equals("")?request.replace("_", "&route=").replace("^sbox", "&sb=true"):route.replace("_", "&route=").replace("^sbox", "&sb=true"));
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 9:
                url_str = String.format("http://api.busstop.example"+"/1/voice/route?lng=%s&route=%s&crc=single",
                        language, !request.equals("")?request.replace("_", "&route=").replace("^sbox", "&sb=true"):route.replace("_", "&route=").replace("^sbox", "&sb=true"));
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 10:
                url_str = String.format("http://api.busstop.example"+"/1/voice/route?lng=%s&route=%s&crc=full",
                        language, !request.equals("")?request.replace("_", "&route=").replace("^sbox", "&sb=true"):route.replace("_", "&route=").replace("^sbox", "&sb=true"));
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 12:
                url_str = "http://api.busstop.example/1/become";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 13:
                url_str = "http://api.busstop.example/1/info_client";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 14:
                url_str = "http://api.busstop.example/1/promo";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 15:
                // Always uses the request string; "5_2" becomes id=5&ver=2.
                url_str = String.format("http://api.busstop.example"+"/1/news?id=%s&app=busstop", request.replace("_","&ver="));
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
            case 16:
                // The only HTTPS endpoint; fetchData switches on type 16 to open it with
                // openHttps.
                url_str = "https://crm.busstop.example/test";
                new RequestTask().execute(url_str, String.valueOf(type), itemRequest);
                break;
        }
    }

    /**
     * Type 11 passes the relative voice path as the third task argument, where loadInBackground
     * reads it as the file to save instead of an itemRequest flag.
     */
    public void downloadFile(String request){
        String url_str;
        url_str = String.format("http://api.busstop.example"+"/voice/%s", request);
        new RequestTask().execute(url_str, String.valueOf(11), request);
    }

    /**
     * Only the login is stored; postLogin sends it together with the guid field set by the
     * constructor.
     */
    public void signIn(String guid, String login){
        this.login = login;
        new ResponseTask().execute("http://api.busstop.example/1/login", "login");
    }

    /**
     * Must be called before request types 3–10 are used without an explicit request string,
     * because those read these fields.
     */
    public void setSelection(String language, String city, String route, String stopId){
        this.language = language;
        this.city = city;
        this.route = route;
        this.stopId = stopId;
    }
    
    /**
     * promo_code must be set before the task starts because postPromo reads the field on the
     * background thread, and onResult later returns it in the what=13 message.
     */
    public void setPromo(String promo){
        promo_code = promo;
        new ResponseTask().execute("http://api.busstop.example/1/promo", "promo");
    }


    /**
     * Parses a UTC timestamp with milliseconds and a literal Z and returns only year-month-day. On
     * a parse failure each %t field formats a null argument and prints "null".
     */
    public String formatDate(String rawDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
        Date date;
        try {
            date = dateFormat.parse(rawDate);
        } catch (ParseException e) {
            return String.format("%tY-%tm-%td",null,null,null);
        }
        return String.format("%tY-%tm-%td", date, date, date);
    }


    /**
     * Runs one GET on a background thread and turns its text into a handler message on the UI
     * thread.
     */
    private class RequestTask extends AsyncTask {

        /**
         * These fields are assigned in loadInBackground and read later in onResult, so each task
         * instance serves exactly one request.
         */
        private int requestType;
        private int itemRequest;
        private String requestUrl;
        private String voiceFile;


        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(Arrays.copyOf(params, params.length, String[].class));
        }

        protected String loadInBackground(String... arg){

            try {
                // Arguments are [url, type, third], where third is the itemRequest flag, or the
                // voice path for type 11.
                requestType = Integer.valueOf(arg[1]);
                itemRequest = requestType!=11 ? Integer.valueOf(arg[2]):1;
                requestUrl = arg[0];
                voiceFile = requestType==11 ? arg[2]:"";


                return VotamClient.this.fetchData(arg[0], requestType, voiceFile);
            } catch (IOException e) {
                // The message starts with "connection error" and is not JSON, so onResult forwards
                // it with what=10.
                return "connection error "+e.getMessage();
            }
        }

        protected void onResult(String result) {

            Message msg;
            // Only a type 11 download reports success with what=16 and the voice path; any other
            // text goes on to JSON parsing.
            if (result.equals("file downloaded")){
                if (requestType==11){
                    msg = handler.obtainMessage(16, voiceFile);
                    msg.sendToTarget();
                    return;
                }
            }
            JSONObject d = null;
            Object json;
            try {
                json = new JSONTokener(result).nextValue();
                // A top-level array is wrapped under "arr" so the handler always receives a
                // JSONObject.
                if (json instanceof JSONArray){
                    d = new JSONObject();
                    JSONArray jsonArray = new JSONArray(result);
                    //wrap json array
                    d.put("arr", jsonArray);
                }
                if (json instanceof JSONObject)
                    d = new JSONObject(result);

            } catch (JSONException e) {
                Log.e("BusStopSync", e.getMessage());
            }

            if (d!=null ){

                // Type 12 replies use an envelope with success, value and error; every other type
                // carries its data directly.
                if (requestType!=12){
                    // Route and voice types attach the request URL under "request", so the
                    // receiver can tell which route the data belongs to.
                    if (requestType == 8 || requestType==7 || requestType==9 || requestType==10) {
                        try {
                            d.put("request", requestUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Data counts as present for a non-empty "arr", or for an object with at least
                    // one key besides an added "request"; type 15 always passes. For example, type
                    // 7 returning {} gains "request" and has length 1, which is not above 1, so it
                    // becomes err_arr.
                    if ((d.has("arr") && d.optJSONArray("arr").length() > 0) || (!d.has("arr") && d.length() > (d.has("request")?1:0)) || requestType==15) {
                        // arg1 carries the request type and arg2 the itemRequest flag.
                        msg = handler.obtainMessage(14, requestType, itemRequest, d);
                    } else {
                        msg = handler.obtainMessage(10, 1, -1, context.getString(R.string.err_arr));
                    }
                }
                else{
                    if (d.has("success") && d.optBoolean("success")) {
                        // optJSONObject yields null when "value" is missing or not an object, and
                        // the what=14 message then carries null.
                        d = d.optJSONObject("value");
                        msg = handler.obtainMessage(14, requestType, 0, d);
                    }
                    else{
                        String error = context.getString(R.string.err);
                        if(d.has("error")){
                            // Known server error codes map to their own strings, unlisted codes to
                            // err_0, and a reply with no "error" key keeps the generic err.
                            switch (d.optInt("error")){

                                case 1:
                                    error = context.getString(R.string.err_1);
                                    break;
                                case 2:
                                    error = context.getString(R.string.err_2);
                                    break;
                                case 3:
                                    error = context.getString(R.string.err_3);
                                    break;
                                case 10:
                                    error = context.getString(R.string.err_10);
                                    break;
                                case 11:
                                    error = context.getString(R.string.err_11);
                                    break;
                                case 401:
                                    error = context.getString(R.string.err_401);
                                    break;
                                case 403:
                                    error = context.getString(R.string.err_403);
                                    break;
                                case 404:
                                    error = context.getString(R.string.err_404);
                                    break;
                                case 408:
                                    error = context.getString(R.string.err_408);
                                    break;
                                case 500:
                                    error = context.getString(R.string.err_500);
                                    break;
                                case -1:
                                    error = context.getString(R.string.err);
                                    break;
                                default:
                                    error = context.getString(R.string.err_0);
                                    break;
                            }
                        }

                        msg = handler.obtainMessage(10, 1, -1, error);
                    }
                }
            }
            else {
                // Text that is not a JSON object or array, such as "connection error", is passed
                // through unchanged.
                msg = handler.obtainMessage(10, 1, -1, result);
            }

            msg.sendToTarget();

        }

    }




    /**
     * Runs one POST action on a background thread and reports it through the handler on the UI
     * thread.
     */
    private class ResponseTask extends AsyncTask {

        /**
         * Set in postToNet and read in onResult to choose the success payload.
         */
        private String action;
        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postToNet(Arrays.copyOf(params, params.length, String[].class));
        }

        /**
         * Arguments are [url, action], where action is "registr", "login" or "promo".
         */
        protected String postToNet(String... arg){
            action = arg[1];
            String ret = postByAction(arg[0], action);
            if (ret.contains("ERROR")) {
                Log.i("BusStopSync", "got error");
            }
            return ret;
        }


        protected void onResult(String result) {
            Message msg;
            // Any text containing "ERROR", such as "ERROR:login", skips JSON handling and goes to
            // the handler with what=10 unchanged.
            if (result.indexOf("ERROR")==-1){
                boolean success = false;
                int error = -1;
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jObj = new JSONObject(result);
                        // success and error are read before "value". If "value" is missing, get
                        // throws, the catch absorbs it, and the outer result field keeps its
                        // earlier content while the flags already hold the new reply's values.
                        success = jObj.has("success") && jObj.getBoolean("success");
                        error = jObj.has("error") ? jObj.getInt("error"): -1;
                        VotamClient.this.result = (JSONObject) jObj.get("value");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (success) {


                    HashMap<String, String> output = new HashMap<>();
                    switch (action){
                        case "registr":
                            output.put("id", VotamClient.this.result.optString("id"));
                            // Only registration formats its expiry with formatDate; login passes
                            // "expire" through as the server sent it.
                            output.put("expire", formatDate(VotamClient.this.result.optString("expire")));
                            msg = handler.obtainMessage(11, output);
                            break;
                        case "login":
                            output.put("userlogin", VotamClient.this.result.optString("login"));
                            output.put("userurl", VotamClient.this.result.optString("url"));
                            output.put("userexp", VotamClient.this.result.optString("expire"));
                            output.put("userpay", VotamClient.this.result.optString("url2"));
                            msg = handler.obtainMessage(12, output);
                            break;
                        case "promo":
                            msg = handler.obtainMessage(13, promo_code);
                            break;
                        // Every public caller passes one of the three actions above, so this
                        // branch sends nothing.
                        default:
                            return;
                    }

                }
                else {
                    // error stays -1 when the reply had no "error" key or was not a JSON object,
                    // which selects the generic err string.
                    switch (error){
                        case 1:
                            result = context.getString(R.string.err_1);
                            break;
                        case 2:
                            result = context.getString(R.string.err_2);
                            break;
                        case 3:
                            result = context.getString(R.string.err_3);
                            break;
                        case 10:
                            result = context.getString(R.string.err_10);
                            break;
                        case 11:
                            result = context.getString(R.string.err_11);
                            break;
                        case 401:
                            result = context.getString(R.string.err_401);
                            break;
                        case 403:
                            result = context.getString(R.string.err_403);
                            break;
                        case 404:
                            result = context.getString(R.string.err_404);
                            break;
                        case 408:
                            result = context.getString(R.string.err_408);
                            break;
                        case 500:
                            result = context.getString(R.string.err_500);
                            break;
                        case -1:
                            result = context.getString(R.string.err);
                            break;
                        default:
                            result = context.getString(R.string.err_0);
                            break;
                    }
                    msg = handler.obtainMessage(10, 1, -1, result);
                }
            }
            else {
                msg = handler.obtainMessage(10, 1, -1, result);
            }
            // Exactly one message is sent per task, except for the default action branch, which
            // returns early.
            msg.sendToTarget();
        }
    }


}
