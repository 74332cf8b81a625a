/*
 * Reads and writes a recording's metadata as one JSON object in a file, and edits keys in that
 * object in memory. A caller reads the object with readMetadataFromFile, changes its "photos",
 * "location" or "description" entries with the helpers, then saves it with writeMetadataToFile.
 * Failures are printed rather than thrown, so callers see either a false return or an empty
 * object.
 */
package com.zensatia.dictaphone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Replaces the whole file with root.toString(). It returns false only if creating or writing
     * the file throws; a failure while flushing or closing is printed but leaves the result true.
     */
    public static boolean writeMetadataToFile(File meta, JSONObject root) {
        FileWriter out = null;
        boolean result = true;
        try {

            // Missing parent folders are created first so that createNewFile does not fail for a
            // file in a new folder.
            if (!meta.exists()) {
                meta.getParentFile().mkdirs();
                meta.createNewFile();
            }
            out = new FileWriter(meta);
            out.write(root.toString());

        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty object when the file is missing, cannot be read, or does not hold valid
     * JSON, so callers never get null.
     */
    public static JSONObject readMetadataFromFile(File meta){
        JSONObject root = new JSONObject();
        if(!meta.exists())
            return root;
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(meta);
            // The buffer is sized to the file length and filled by one read, and the bytes are
            // then decoded as UTF-8.
            byte fileContent[] = new byte[(int)meta.length()];
            fin.read(fileContent);
            fin.close();
            String text = new String(fileContent, "UTF-8");
            root = new JSONObject(text);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally{
            if(fin!=null){
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return root;
    }


    // -------------- PHOTOS

    public static JSONArray createPhotosArray(JSONObject root) {
        // Returns the live "photos" array held inside root, creating and attaching an empty one if
        // the key is absent, so anything appended to the result is saved with root.
        JSONArray jsonArray = root.optJSONArray("photos");
        if(jsonArray ==null){
            try {
                jsonArray = new JSONArray();
                root.put("photos", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Builds one photo entry from its file name, creation time and offset in milliseconds from the
     * start.
     */
    public static JSONObject createPhotoObject(String fileName, long created, long millisecondsFromStart) {
        JSONObject photo = new JSONObject();
        try {
            photo.put("name", fileName);
            photo.put("createdTime", created);
            photo.put("millisecondsFromStart", millisecondsFromStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photo;
    }


    // --------------- LOCATION

    public static void addLocationToJSON(JSONObject root, String name, double latitude, double longitude) {
        // An existing "location" object is reused, so its three keys are overwritten while any
        // other keys it holds are kept.
        JSONObject json = root.optJSONObject("location");
        try {
            if(json==null)
                json=new JSONObject();
            json.put("name", name);
            json.put("latitude", latitude);
            json.put("longitude", longitude);

            root.put("location",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getLocationJSON(JSONObject root){
        return root.optJSONObject("location");
    }


    // DESCRIPTION

    public static String getDescription(JSONObject root) {
        // Returns "" instead of null when there is no description.
        return root.optString("description","");
    }

    public static void setDescription(JSONObject root, String description) {
        try {
            // With org.json, putting a null value removes the key rather than storing null.
            root.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
