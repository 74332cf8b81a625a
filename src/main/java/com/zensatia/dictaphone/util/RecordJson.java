/*
 * Static helpers that read, build, edit and write a record's JSON metadata: name, creation time,
 * offset from start, description, a location object and a photos array. Failures are printed and
 * swallowed rather than thrown. readJson yields an empty object for a missing or unparsable file,
 * a failed setter leaves the object unchanged or partly changed, and writeJson reports I/O failure
 * through its boolean result.
 */
package com.zensatia.dictaphone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordJson {

    public static JSONArray getOrCreatePhotos(JSONObject json) {
        // optJSONArray also gives null when "photos" holds a non-array value, so that value is
        // replaced by a new empty array.
        JSONArray array = json.optJSONArray("photos");
        if (array == null){
            try {
                array = new JSONArray();
                json.put("photos", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    public static JSONObject readJson(File jsonFile){
        if (jsonFile.exists()){
            JSONObject json = new JSONObject();
            FileInputStream is = null;
            try {
                is = new FileInputStream(jsonFile);
                // The buffer is sized from the file length, cast to int, and the bytes are decoded
                // as UTF-8.
                byte[] buffer = new byte[(int) jsonFile.length()];
                is.read(buffer);
                is.close();
                String jsonString = new String(buffer, "UTF-8");
                // If parsing fails, json remains the empty object created above.
                json = new JSONObject(jsonString);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // On success the stream was already closed above; closing a FileInputStream a
                // second time has no effect.
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return json;
        }

        return new JSONObject();
    }

    public static JSONObject createEntry(String fileName, long createdTime, long millisecondsFromStart){
        JSONObject json = new JSONObject();
        try {
            json.put("name", fileName);
            json.put("createdTime", createdTime);
            // millisecondsFromStart is the offset the caller supplies relative to its own start
            // time, stored beside the absolute creation time.
            json.put("millisecondsFromStart", millisecondsFromStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static void setDescription(JSONObject json, String description){
        try {
            json.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setLocation(JSONObject json, String name, double latitude, double longitude){
        // An existing location object is reused, so keys other than name, latitude and longitude
        // survive.
        JSONObject jsonLocation = json.optJSONObject("location");
        if (jsonLocation == null) {
            jsonLocation = new JSONObject();
        }

        try {
            jsonLocation.put("name", name);
            jsonLocation.put("latitude", latitude);
            jsonLocation.put("longitude", longitude);
            // A NaN or infinite coordinate makes put throw, leaving the location unattached, or
            // only partly updated when it already existed.
            json.put("location", jsonLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static boolean writeJson(File jsonFile, JSONObject json){
        FileWriter fw = null;
        try {
            // The parent directories and the file are created first; FileWriter then replaces any
            // existing content.
            if (!jsonFile.exists()) {
                jsonFile.getParentFile().mkdirs();
                jsonFile.createNewFile();
            }

            fw = new FileWriter(jsonFile);

            fw.write(json.toString());
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still flushes and closes the writer; a failure while closing is
            // printed but does not change the result.
            return false;
        }finally {
            if(fw != null){
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public static JSONObject getLocation(JSONObject json){
        // Returns null when no location object has been set.
        return json.optJSONObject("location");
    }

    public static String getDescription(JSONObject json){
        // An absent description reads as the empty string.
        return json.optString("description", "");
    }
}
