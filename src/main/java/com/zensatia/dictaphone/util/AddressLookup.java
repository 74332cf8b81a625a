package com.zensatia.dictaphone.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressLookup {

    /**
     * Joins the lines of the first geocoder match with ", ". The fallback text is returned when
     * the lookup throws or there are no matches (a device without a geocoder gives null).
     */
    public static String getAddress(Context context, double latitude, double longitude) {
        String addressText = "Uncknown";

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses != null && addresses.size() > 0) {
                // Cleared only once a match exists, so the loop can append to it.
                addressText = "";

                // getMaxAddressLineIndex() is the index of the last line, not the line count
                for(int i=0, lastLineIndex=addresses.get(0).getMaxAddressLineIndex(); i<=lastLineIndex; i++) {
                    addressText += addresses.get(0).getAddressLine(i);
                    if (i != lastLineIndex){
                        addressText += ", ";
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addressText;
    }
}
