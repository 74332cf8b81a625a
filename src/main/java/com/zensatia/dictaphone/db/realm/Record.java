package com.zensatia.dictaphone.db.realm;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;

import com.zensatia.dictaphone.util.LocationUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.util.Date;

/**
 * One recording, looked up by its file name. Records marked deleted are hidden from the lists
 * and removed with their files on the next scan of the folder.
 */
public class Record extends RealmObject {

    // File name with extension.
    private String name;
    private boolean deleted;
    // Last change of the file; lists are sorted by it, newest first.
    private Date modified;
    // Length of the audio, in ms.
    private long duration;
    private String locationName;
    private double latitude;
    private double longitude;
    private String description;
    // Watch recordings only: the encoding and the sample rate index they were made with.
    private int audioFormat;
    private int samplerateIndex;
    private RealmList<Tag> tags = new RealmList<>();
    private RealmList<Photo> photos = new RealmList<>();

    /**
     * Creates the record of a phone recording; call inside a transaction. With withLocation the
     * last known position is stored, if the device has one.
     */
    public static Record createRecord(Context context, Realm realm, File file, boolean withLocation) {
        Record record = newRecord(realm, file);
        if (withLocation) {
            Location location = lastKnownLocation(context);
            if (location != null) {
                record.setLatitude(location.getLatitude());
                record.setLongitude(location.getLongitude());
                record.setLocationName(LocationUtils.getLocationName(context,
                        location.getLatitude(), location.getLongitude()));
            }
        }
        return record;
    }

    /**
     * Creates the record of a watch recording made in audioFormat; call inside a transaction.
     */
    public static Record createRecord(Realm realm, File file, int audioFormat) {
        Record record = newRecord(realm, file);
        record.setAudioFormat(audioFormat);
        return record;
    }

    private static Record newRecord(Realm realm, File file) {
        Record record = realm.createObject(Record.class);
        record.setName(file.getName());
        record.setModified(new Date(file.lastModified()));
        record.setDuration(readDuration(file));
        record.setDeleted(false);
        return record;
    }

    // 0 when the file can't be read as audio.
    private static long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The newer of the GPS and network fixes; null without a fix or without location permission.
    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider on this device.
            }
        }
        return best;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getSamplerateIndex() {
        return samplerateIndex;
    }

    public void setSamplerateIndex(int samplerateIndex) {
        this.samplerateIndex = samplerateIndex;
    }

    public RealmList<Tag> getTags() {
        return tags;
    }

    public RealmList<Photo> getPhotos() {
        return photos;
    }
}
