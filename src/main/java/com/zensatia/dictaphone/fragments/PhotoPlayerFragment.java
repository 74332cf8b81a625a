/*
 * Plays a record with a PlayerControlFragment child while a pager shows the record's photos and
 * turns to the one that playback has reached. onActivityCreated finds or adds the controls, looks
 * up the Record by file name, builds photoTimes and gives the pager an adapter over the record's
 * photo list. Player callbacks are forwarded to the controls, while onTimeChange and
 * onSeekComplete move the pager through seekToTime. Each page loads its image asynchronously,
 * deletes its photo after confirmation and toggles the controls on tap.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.PhonePlayerService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.listeners.PlaybackListener;
import com.zensatia.dictaphone.util.NameMappedFile;
import com.zensatia.dictaphone.view.ImageViewPager;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Plays a record while showing its photos in a pager.
 */

public class PhotoPlayerFragment extends Fragment implements PlaybackListener {

    /**
     * Set from the extra_file argument. Its name is the key for the Record lookup, and its
     * absolute path gives the photo folder.
     */
    NameMappedFile recordFile = null;
    private ViewPager pager;
    private PlayerControlFragment controlsFragment;
    private LayoutInflater inflater;
    /**
     * Second offset of each photo, in the order of the photo list and of the pager pages. It is
     * null until loadPhotoTimes runs.
     */
    private int[] photoTimes;
    /**
     * Index of the next photo (the first later than the time): seekToTime shows page
     * nextIndex - 1, or page 0 before the first photo.
     */
    private int nextIndex;
    private PhonePlayerService playerService;
    /**
     * Passed to the controls in setPlayerService; it stays 0 when no Record matches.
     */
    private long recordDuration;
    /**
     * Open while the view is: the pager's adapter holds the record's live photo list.
     */
    private Realm realm;

    private Record findRecord(Realm realm) {
        // Returns null when no Record has this name; if several match, the first one is used.
        Record record = realm.where(Record.class).equalTo("name", recordFile.getName()).findFirst();
        return record;
    }

    /**
     * Milliseconds are truncated to whole seconds, e.g. 2500 ms becomes 2. Ends with a seek to 0
     * so the pager and nextIndex match the rebuilt list.
     */
    private void loadPhotoTimes(RealmList<Photo> photos) {
        int count = photos.size();
        // Rebuilt in full with one entry per photo, so a time's index and its pager page index
        // stay aligned after a deletion.
        photoTimes = new int[count];
        for (int i = 0; i < count; i++) {
            photoTimes[i] = (int) (photos.get(i).getMillisecondsFromStart() / 1000);
        }
        seekToTime(0L);
    }

    /**
     * Compares in whole seconds, like photoTimes. Re-seeks once time reaches
     * photoTimes[nextIndex] while a later photo exists.
     */
    @Override
    public void onTimeChange(long currentMillis) {
        // The controls get every tick, but the pager is only re-evaluated once a photo's time is
        // reached.
        controlsFragment.onTimeChange(currentMillis);
        long currentSeconds = currentMillis / 1000;
        // Example: with times {0, 5, 12} and nextIndex 2, a tick at 11999 ms gives 11 and nothing
        // changes. A tick at 12000 ms seeks to 12, which sets nextIndex 3 and shows page 2. Later
        // ticks then fail the length check.
        if (photoTimes != null && nextIndex < photoTimes.length && currentSeconds >= photoTimes[nextIndex]) {
            seekToTime(currentSeconds);
        }
    }

    public void setMediaPlayer(MediaPlayer player) {
        controlsFragment.onPrepared(player);
    }

    /**
     * Must run after onActivityCreated, which sets controlsFragment, recordFile and
     * recordDuration. This fragment becomes the service's progress listener.
     */
    public void setPlayerService(PhonePlayerService playerService) {
        this.playerService = playerService;
        playerService.setProgressListener(this);
        controlsFragment.attachService(playerService);
        controlsFragment.setRecording(recordFile, recordDuration);
    }

    @Override
    public void onSeekComplete(long time) {
        // seekToTime treats the value as whole seconds, the unit of photoTimes.
        seekToTime(time);
    }

    public void pausePlayer(MediaPlayer player) {
        controlsFragment.onPlaybackPaused(player);
    }

    /**
     * Shows the last photo taken by timeSeconds, or the first while timeSeconds is before all.
     * Example: times {0, 5, 12} and t = 6 give nextIndex 2 and page 1. If no photo is later,
     * the last page is shown. Does nothing before loadPhotoTimes has run.
     */
    public void seekToTime(long timeSeconds) {
        if (photoTimes != null) {
            nextIndex = photoTimes.length;
            for (int i = 0; i < photoTimes.length; i++) {
                if (timeSeconds < photoTimes[i]) {
                    nextIndex = i;
                    break;
                }
            }
            // With no photos, nextIndex is 0 and page 0 is requested.
            pager.setCurrentItem(Math.max(nextIndex - 1, 0));
        }
    }

    public void startPlayer(MediaPlayer mediaPlayer) {
        controlsFragment.onPlaybackStarted(mediaPlayer);
    }

    public void stopPlayer(MediaPlayer mediaPlayer) {
        controlsFragment.onPlaybackStopped(mediaPlayer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recordFile = (NameMappedFile) getArguments().getSerializable("extra_file");
        FragmentManager fm = getChildFragmentManager();
        // An existing controls fragment under this tag is reused so that a second copy is not
        // added to the container.
        Fragment controlsFragment = fm.findFragmentByTag("PlayerControlFragment");
        if (controlsFragment == null) {
            this.controlsFragment = (PlayerControlFragment) Fragment.instantiate(getActivity(),
                    PlayerControlFragment.class.getName());
            // Add control fragment to view
            fm.beginTransaction().replace(R.id.player_controls_container, this.controlsFragment, "PlayerControlFragment")
                    .commit();
        } else {
            this.controlsFragment = (PlayerControlFragment) controlsFragment;
        }
        // getMappedFile of this wrapper is the directory that the adapter resolves photo names
        // against.
        NameMappedFile folder = new NameMappedFile(recordFile.getAbsolutePath());
        realm = DBHelper.getRealm(getActivity());
        Record record = findRecord(realm);
        // Without a record the pager gets no adapter and photoTimes stays null, so seekToTime does
        // nothing.
        if (record != null) {
            recordDuration = record.getDuration();
            RealmList<Photo> photos = record.getPhotos();
            loadPhotoTimes(photos);
            // load pager
            PhotoPagerAdapter adapter = new PhotoPagerAdapter(folder.getMappedFile());
            adapter.setPhotos(photos);
            pager.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 1010 stop here and are not passed to the superclass.
        if (requestCode != 1010) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive activity recreation, though the view is still
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which inflates each page with it.
        this.inflater = inflater;
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_full_photo_player, container, false);
        pager = (ImageViewPager) root.findViewById(R.id.view_pager);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onActivityCreated. Objects read from it, including the
        // adapter's photo list, cannot be used after this.
        realm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pages over the record's photo list; each photo's file is its name inside the given
     * directory.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private File directory;
        private RealmList<Photo> photos;

        public PhotoPagerAdapter(File directory) {
            this.directory = directory;
        }

        // recreate pages after a photo is removed
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPhotoView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is its root view, which is what isViewFromObject compares.
            container.removeView((View) object);
        }

        public void setPhotos(RealmList<Photo> photos) {
            this.photos = photos;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // setPhotos must run before the pager asks for the count.
            return photos.size();
        }

        public View createPhotoView(final ViewGroup container, final int position) {
            final View convertView = inflater.inflate(R.layout.view_full_photo, container, false);
            PhotoView photoView = (PhotoView) convertView.findViewById(R.id.photoView);

            View deleteButton = convertView.findViewById(R.id.delete);
            String photoName = photos.get(position).getName();
            final File photoFile = new File(this.directory, photoName);
            String photoUri = Uri.fromFile(photoFile).toString();
            // Percent-encoding in the file URI is undone before the string goes to the image
            // loader.
            photoUri = Uri.decode(photoUri);

            // Loads the image asynchronously into photoView; the listener only logs each stage.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(photoUri, photoView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Logger.debug("onLoadingStarted");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Logger.debug("onLoadingComplete");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    Logger.debug("onLoadingFailed");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.debug("onLoadingCancelled");
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(
                            getActivity())
                            .titleColor(Color.BLACK).title(R.string.str_delete)
                    .content(R.string.str_delete_photo).positiveText(R.string.str_ok)
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Realm realm = DBHelper.getRealm(getActivity());
                                    realm.beginTransaction();
                                    // The position captured when the page was built still matches
                                    // the list here, because every deletion recreates all pages
                                    // through POSITION_NONE.
                                    Photo photo = photos.get(position);
                                    photo.removeFromRealm();
                                    photoFile.delete();
                                    realm.commitTransaction();
                                    realm.close();
                                    // With POSITION_NONE, notifyDataSetChanged recreates every
                                    // page; the pager is told before recomputing times resets it
                                    // to time 0.
                                    PhotoPagerAdapter.this.notifyDataSetChanged();
                                    loadPhotoTimes(photos);
                                }
                            }).negativeText(R.string.str_cancel).show();
                }
            });

            // Added at full size; the same view is returned as the page object.
            container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Each tap on the photo flips the controls fragment between shown and hidden.
                    if (controlsFragment.isVisible()) {
                        ft.hide(controlsFragment).commit();
                    } else {
                        ft.show(controlsFragment).commit();
                    }
                }
            });
            return convertView;
        }

    }


}
