/*
 * Holds one analytics event: a name, a path and a map of extra values, stamped with its creation
 * time in epoch milliseconds. toJSON turns it into the object that a tracking batch sends.
 */
package com.dradenia.syndeca.tracking;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEvent {
    String event;
    String path;
    HashMap<String, Object> data;
    long timestamp;

    public TrackingEvent(String event, String path, HashMap<String,Object> data) {
        this.event = event;
        this.path = path;
        // A null map becomes an empty one, so toJSON and toString can use data without a null
        // check.
        if (data!=null) {
            this.data = data;
        } else {
            this.data = new HashMap<String,Object>();
        }

        Log.d("data==", this.data.toString());

        timestamp = Calendar.getInstance().getTime().getTime();
    }

    public JSONObject toJSON() {
        JSONObject retVal = new JSONObject();
        Log.d("In toJSON", data.toString());
        try {
            retVal.put("event", event);
            retVal.put("path", path);
            retVal.put("ts", timestamp);
            retVal.put("data", new JSONObject(data));
        } catch (JSONException e) {
            Log.e("TrackingEvent", "Problem serializing event", e);
        }

        return retVal;
    }


    @Override
    public String toString() {
        return "TE.  e:" + event + ", p:" + path + ", d" + data.toString();
    }
}
