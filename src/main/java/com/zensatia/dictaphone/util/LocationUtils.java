/*
 * Turns coordinates into a readable place name by reverse geocoding with the device locale. Only
 * the first match is used, and its address lines are joined with ", ". Example: lines "12 Main St"
 * and "Springfield" give "12 Main St, Springfield". If the lookup throws or finds nothing, the
 * fixed fallback string is returned; an address with no lines gives "".
 */
package com.zensatia.dictaphone.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    public static String getLocationName(Context context, double lat, double lng) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String locationName = "Uncknown";
        try {
            // The geocoder needs network access and may block, and it throws IOException when the
            // lookup cannot be done.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                locationName = "";
                // getMaxAddressLineIndex returns the index of the last line, not the line count
                int lastLineIndex = addresses.get(0).getMaxAddressLineIndex();
                for (int i = 0; i <= lastLineIndex; i++) {
                    locationName += addresses.get(0).getAddressLine(i);
                    if(i!=lastLineIndex)
                        locationName += ", " ;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return locationName;
    }
}
