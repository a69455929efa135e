/*
 * Fetches the message list for one message center on a background thread and hands the result to a
 * PIOMCMessageListener on the main thread. doInBackground builds the request URL from the
 * configuration plus the center name, getResult performs the GET and retries 429 and 500 responses
 * with growing waits, and parseResult turns the JSON "messages" array into PIOMCMessage objects.
 * Failures are recorded through notifyMessageListener, which keeps only the first error in mError.
 * onPostExecute then calls onSuccess for a non-null list or onFailure with that stored error.
 */
package com.evdenor.manager.messagecenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evdenor.manager.EvdeNorConfig;
import com.evdenor.manager.EvdeNorConfigurationManager;
import com.evdenor.manager.utils.CommonUtils;
import com.evdenor.manager.utils.EvdeNorHttpRequestType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>A task runner class used to get the list of messages for a given message center name</b>
 */
class PIOMCMessageHandlerTask extends AsyncTask<Void, Void, List<PIOMCMessage>>{

    private EvdeNorConfig mEvdeNorConfig;
    /**
     * Fixed at construction, except that doInBackground rewrites a null name to "", and that name
     * is what the listener receives back.
     */
    private String mMessageCenterName;
    private Context mContext;
    private PIOMCMessageListener mMessageListener;

    private static final int REQUEST_TIMEOUT = 30 * 1000;		// 30 seconds
    /**
     * A 500 or 429 is retried 23 times; the 24th such response in a row ends the request with
     * ERROR_MAX_RETRY_COUNT_REACHED.
     */
    private static final int MAX_RETRIES = 23;
    /**
     * Caps getWaitTime: 2^13 s = 8,192,000 ms is still under it, while 2^14 s = 16,384,000 ms is
     * over, so from the 14th retry on every wait is 4 hours.
     */
    private static final long MAX_WAIT_INTERVAL = 14400000;     // in milliseconds = (4 hours * 60 * 60 *1000)

    /**
     * Shared by the recursive getResult calls, so it counts retries across the whole request
     * rather than per call.
     */
    private int mRequestRetries;

    /**
     * The first failure of this request, reported to the listener by onPostExecute.
     */
    private PIOMCMessageError mError;

    // Keys of the JSON object
    private final String JSON_KEY_MC_ICONURL = "icon_url";
    private final String JSON_KEY_MC_RICHMSGURL = "richmessage_url";
    private final String JSON_KEY_MC_SUBJECT = "subject";
    private final String JSON_KEY_MC_EXPIRY = "expiry_ts";
    private final String JSON_KEY_MC_DEEPLINKURL = "deeplink_url";
    private final String JSON_KEY_MC_RICHMSGHTML = "richmessage_html";
    private final String JSON_KEY_MC_SENT = "sent_ts";
    private final String JSON_KEY_MC_ID = "id";
    private final String JSON_KEY_MC_MESSAGE = "message";
    private final String JSON_KEY_MC_MCNAME = "message_center_name";

    PIOMCMessageHandlerTask(Context context,
                       EvdeNorConfig evdeNorConfig,
                       String messageCenterName,
                       PIOMCMessageListener messageListener) {

        this.mContext = context;
        this.mEvdeNorConfig = evdeNorConfig;
        this.mMessageCenterName = messageCenterName;
        this.mMessageListener = messageListener;

        this.mRequestRetries = 0;
    }

    @Override
    protected List<PIOMCMessage> doInBackground(Void... params) {
        List<PIOMCMessage> messagesList = null;

        String mcTrackingServiceURL = EvdeNorConfigurationManager.INSTANCE.getURLForRequestType(mContext,
                EvdeNorHttpRequestType.TYPE_MESSAGE_CENTER, mEvdeNorConfig);
        if (!TextUtils.isEmpty(mcTrackingServiceURL)) {
            // A null name would append the text "null" to the URL, so it is turned into "" and the
            // base URL is requested as is.
            if (TextUtils.isEmpty(mMessageCenterName)) {        // In case if it is an empty message center name
                mMessageCenterName = "";
            }

            mcTrackingServiceURL += mMessageCenterName;
            // On any failure this is null, and parseResult then also records ERROR_EMPTY_RESPONSE;
            // only the first failure is reported.
            String response = getResult(mcTrackingServiceURL);

            messagesList = parseResult(response);
        } else {
            // Failures, like success, are reported on the main thread through onPostExecute.
            notifyMessageListener(false, null, PIOMCMessageError.ERROR_INVALID_URL);
        }
        return messagesList;
    }

    /**
     * Returns the body of a 200 response, reached directly or through retries, or null for any
     * other outcome after recording the matching error.
     */
    private String getResult(String mcTrackingServiceURL){

        Log.d("evdenor","PIOMCMHT gR "+mcTrackingServiceURL);
        String response = null;

        int statusCode = -1;
        HttpURLConnection urlConnection = null;
        URL url = null;
        try {
            url = new URL(mcTrackingServiceURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
            urlConnection.setRequestMethod("GET");

            // This call sends the request; a network failure here throws IOException and leaves
            // response null.
            statusCode = urlConnection.getResponseCode();

            Log.d("evdenor", "PIOMCMH " + statusCode);

            switch (statusCode){
                case 200: InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = convertInputStreamToString(in);
                    break;
                case 500:
                case 429: if(mRequestRetries >= MAX_RETRIES){
                    notifyMessageListener(false, null, PIOMCMessageError.ERROR_MAX_RETRY_COUNT_REACHED);
                } else {
                    mRequestRetries++;
                    Log.d("evdenor", "PIOMCMHT Retry.. " + mRequestRetries);
                    // Retry 3 waits 2^3 * 1000 = 8000 ms before asking again.
                    long waitingTime = Math.min(getWaitTime(mRequestRetries), MAX_WAIT_INTERVAL);
                    Log.d("evdenor", "PIOMCMHT Waiting.. " + waitingTime);
                    Thread.sleep(waitingTime);
                    // Retries by recursion, so the result of the deepest successful call is what
                    // this call returns.
                    response = getResult(mcTrackingServiceURL);
                }
                    break;
                default:
                    Log.d("evdenor","DEF:: "+statusCode+": "+urlConnection.getResponseCode());

                    // The error body is parsed for a "status" text when present; with no body
                    // there is nothing to read, so the payload is reported as invalid.
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream != null) {
                        parseErrorMessageFromResponse(convertInputStreamToString(errorStream));
                    } else {
                        notifyMessageListener(false, null, PIOMCMessageError.ERROR_INVALID_PAYLOAD);
                    }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Returns a list (possibly empty when "messages" is an empty array) or null on failure,
     * recording ERROR_EMPTY_RESPONSE for a blank body or a missing array and ERROR_INVALID_PAYLOAD
     * for unparsable JSON or timestamps.
     */
    private List<PIOMCMessage> parseResult(String result){
        List<PIOMCMessage> messagesList = new ArrayList<PIOMCMessage>();
        if (!TextUtils.isEmpty(result)) {
            printToLog(result);

            try {
                JSONObject jsonObject = new JSONObject(result);

                JSONArray messageArray = jsonObject.optJSONArray("messages");
                if(messageArray != null){

                    for(int i = 0; i < messageArray.length(); i++){
                        // Once the task is cancelled, AsyncTask does not call onPostExecute, so
                        // this null is never reported.
                        if(isCancelled()){
                            return null;
                        }
                        JSONObject messageObject = messageArray.optJSONObject(i);
                        String iconUrl = null;
                        // optString would turn a JSON null into the text "null", so the icon stays
                        // null instead; the other optional fields compare against "null" text
                        // below.
                        if(!messageObject.isNull(JSON_KEY_MC_ICONURL)){
                            iconUrl = messageObject.optString(JSON_KEY_MC_ICONURL);
                        }
                        // optString gives "" for a missing key, which the checks below treat like
                        // an absent value.
                        String richMessageUrl = messageObject.optString(JSON_KEY_MC_RICHMSGURL);
                        String subject =messageObject.optString(JSON_KEY_MC_SUBJECT);
                        String expiryTimestamp = messageObject.optString(JSON_KEY_MC_EXPIRY);
                        String deepLinkUrl = messageObject.optString(JSON_KEY_MC_DEEPLINKURL);
                        String richMessageHtml = messageObject.optString(JSON_KEY_MC_RICHMSGHTML);
                        String messageId = messageObject.optString(JSON_KEY_MC_ID);
                        String sentTimestamp = messageObject.optString(JSON_KEY_MC_SENT);
                        String message = messageObject.optString(JSON_KEY_MC_MESSAGE);
                        String messageCenterName = messageObject.optString(JSON_KEY_MC_MCNAME);

                        PIOMCMessage messageBean = new PIOMCMessage();
                        messageBean.setId(messageId);
                        messageBean.setMessage(message);
                        messageBean.setSubject(subject);

                        if (!TextUtils.isEmpty(iconUrl) && !"null".equalsIgnoreCase(iconUrl)) {
                            messageBean.setIconUrl(iconUrl);
                        }

                        if (!TextUtils.isEmpty(richMessageHtml) && !"null".equalsIgnoreCase(richMessageHtml)) {
                            messageBean.setRichMessageHtml(richMessageHtml);
                        }

                        if (!TextUtils.isEmpty(richMessageUrl) && !"null".equalsIgnoreCase(richMessageUrl)) {
                            messageBean.setRichMessageUrl(richMessageUrl);
                        }

                        if (!TextUtils.isEmpty(deepLinkUrl) && !"null".equalsIgnoreCase(deepLinkUrl)) {
                            messageBean.setDeeplinkUrl(deepLinkUrl);
                        }

                        // The 'z' pattern does not take a trailing "Z", so "T10:15:30Z" becomes
                        // "T10:15:30+00:00" before parsing.
                        sentTimestamp = sentTimestamp.replaceAll("Z$", "+00:00");
                        // Unlike the expiry, the sent timestamp is converted without an empty or
                        // "null" check.
                        messageBean.setSentTimestamp(CommonUtils.getDate(sentTimestamp, "yyyy-MM-dd'T'HH:mm:ssz"));

                        if (!TextUtils.isEmpty(expiryTimestamp) && !"null".equalsIgnoreCase(expiryTimestamp)) {
                            expiryTimestamp = expiryTimestamp.replaceAll("Z$", "+00:00");
                            messageBean.setExpiryTimestamp(CommonUtils.getDate(expiryTimestamp, "yyyy-MM-dd'T'HH:mm:ssz"));
                        }
                        messageBean.setMessageCenterName(messageCenterName);

                        messagesList.add(messageBean);
                    }
                } else {
                    // A body without a "messages" array is treated the same as an empty body.
                    messagesList = null;
                    notifyMessageListener(false, null, PIOMCMessageError.ERROR_EMPTY_RESPONSE);
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();

                messagesList = null;
                notifyMessageListener(false, null, PIOMCMessageError.ERROR_INVALID_PAYLOAD);
            }
        } else {
            messagesList = null;
            notifyMessageListener(false, null, PIOMCMessageError.ERROR_EMPTY_RESPONSE);
        }
        return messagesList;
    }

    /**
     * Records ERROR_INVALID_RESPONSE_STATUS only for a non-empty error body; an empty one records
     * nothing here, leaving parseResult to report an empty response.
     */
    private void parseErrorMessageFromResponse(String result) {
        if (!TextUtils.isEmpty(result)) {
            printToLog(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                String statusMessage = jsonObject.optString("status");
                // The description is set on the enum constant itself, so it stays there and is
                // seen by every later report of this error.
                PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription(statusMessage);
            } catch (JSONException ex) {
                PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription(ex.getMessage());
            }

            notifyMessageListener(false, null, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    /**
     * Success is passed on at once, while a failure is only stored, and only if it is the first
     * one and a listener exists, for onPostExecute to report on the main thread.
     */
    private void notifyMessageListener(boolean isSuccess, List<PIOMCMessage> messagesList, PIOMCMessageError error) {
        if (mMessageListener != null) {
            if (isSuccess) {
                mMessageListener.onSuccess(mMessageCenterName, messagesList);
            } else if (mError == null) {
                mError = error;
            }
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so a body without a final newline gains
     * one; the stream is closed once read.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line + "\n";

        inputStream.close();
        return result;
    }

    /**
     * Gives 2^retryCount seconds in milliseconds, so retry 1 waits 2000 ms and retry 5 waits 32000
     * ms.
     */
    private long getWaitTime(int retryCount){
        return (long)Math.pow(2.0, retryCount) * 1000;
    }

    @Override
    protected void onPostExecute(List<PIOMCMessage> messages) {
        // Null means a failure, reported here; only a non-null list reports success.
        if (messages != null) {
            notifyMessageListener(true, messages, null);
        } else if (mError != null) {
            // mError is only set when a listener exists, so this call never runs with a null
            // listener.
            mMessageListener.onFailure(mMessageCenterName, mError);
        }
    }

    /**
     * Logs in pieces of 1000 characters; a 2500-character body comes out as three entries of 1000,
     * 1000 and 500 characters.
     */
    private void printToLog(String strJSONResult) {
        int i = 0;
        while (i < strJSONResult.length()) {
            Log.d("evdenor", strJSONResult.substring(i, Math.min(strJSONResult.length(), i + 1000)));
            i = i + 1000;
        }
    }
}
