/*
 * Shows the photos attached to a recording in a swipeable pager and keeps the visible page in step
 * with a playback time. setupContent reads the RecordFile from the arguments, looks up the
 * matching Record in Realm, turns its photo times into whole seconds and fills PhotoPagerAdapter
 * with images from the file's meta directory. changeTime takes a position in milliseconds and
 * moves the pager when that position reaches the next photo's time, and onStart reloads the list
 * from the Realm that stays open until onDestroy. Tapping the card button or any photo opens
 * FullPhotoPlayerActivity for the same file.
 */
package com.zensatia.dictaphone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zensatia.dictaphone.FullPhotoPlayerActivity;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.Logger;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;

public class CardPhotosFragment extends CardFragment{
    /**
     * Set from the arguments in setupContent; getRecord matches on its name, and both click paths
     * pass it on to FullPhotoPlayerActivity.
     */
    RecordFile file = null;
    LayoutInflater inflater = null;
    private ViewPager mViewPager;
    private PhotoPagerAdapter adapter;
    /**
     * Whole-second time of each photo, in the same order as the pager's pages; null until a Record
     * is found.
     */
    private int[] photosTime;
    /**
     * Index of the first photo whose time is later than the last position given to setupNextIndex;
     * equals photosTime.length when there is none.
     */
    private int nextIndex;
    /**
     * Opened in setupContent and kept for the reload in onStart; closed in onDestroy.
     */
    private Realm realm;

    /**
     * The RecordFile travels as a Serializable under "extra_file", which setupContent reads back,
     * so it stays with the fragment's arguments when the fragment is re-created.
     */
    public static CardPhotosFragment getInstance(RecordFile file) {
        CardPhotosFragment fragment = new CardPhotosFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_file", file);
        fragment.setArguments(bundle);
        return fragment;
    }

    public CardPhotosFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public int getButtonIcon() {
        return R.drawable.play_list_rename;
    }

    @Override
    public View.OnClickListener getButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPhotos();
            }
        };
    }

    /**
     * Uses request code 1010, which onActivityResult consumes without further action.
     */
    private void editPhotos() {
        Intent i=new Intent(getActivity(), FullPhotoPlayerActivity.class);
        i.putExtra("extra_file", file);
        startActivityForResult(i, 1010);
    }

    @Override
    public String getTitle() {
        return "Photos";
    }

    @Override
    public View getContent(LayoutInflater inflater, ViewGroup container) {
        // mViewPager must be assigned here before setupContent runs, because setupContent hands it
        // the adapter and setupNextIndex sets its page.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_photo_slider, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void setupContent() {
        file = (RecordFile) getArguments().getSerializable("extra_file");
        // A fresh RecordFile built from the same path supplies getMetaDir, the directory the pager
        // loads the image files from.
        RecordFile recordFile = new RecordFile(file.getAbsolutePath());

        // The shared ImageLoader must be initialized before instantiateItem calls displayImage;
        // the isInited check skips a second init when another screen has already done it.
        if(!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
        }

        realm = DBHelper.getRealm(getActivity());
        Record record = getRecord(realm);
        // With no matching Record, no adapter is set and photosTime stays null, so setupNextIndex
        // returns at once.
        if(record!=null) {
            RealmList<Photo> photos = record.getPhotos();
            updatePhotosTimeData(photos);
            adapter = new PhotoPagerAdapter(recordFile.getMetaDir());
            adapter.setData(photos);
            mViewPager.setAdapter(adapter);
        }
    }

    /**
     * Times are stored in whole seconds, truncated, e.g. 2500 ms becomes 2. The pager then shows
     * the photo for time 0.
     */
    private void updatePhotosTimeData(RealmList<Photo> photos) {
        int size = photos.size();
        // A new array is built on each call, so its length matches the list the adapter was just
        // given.
        photosTime = new int[size];
        for(int i=0; i<size; ++i) {
            photosTime[i] = (int) (photos.get(i).getMillisecondsFromStart()/1000L);
        }
        setupNextIndex(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Record record = getRecord(realm);
        if(record!=null) {
            RealmList<Photo> photos = record.getPhotos();
            // The pager is told of the new list before updatePhotosTimeData moves it.
            adapter.setData(photos);
            adapter.notifyDataSetChanged();
            updatePhotosTimeData(photos);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Returns the first Record whose "name" field equals the file name; callers treat a null
     * result as no photos.
     */
    private Record getRecord(Realm realm) {
        return realm.where(Record.class).equalTo("name", file.getName()).findFirst();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Results from FullPhotoPlayerActivity are taken here and dropped; the photo list is
            // reloaded in onStart.
            case 1010: {
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Re-seek once playback reaches the time of the next photo, while a later photo exists.
     */
    public void changeTime(long milliseconds) {
        // With photosTime {5, 12, 20} and nextIndex 1, 11999 ms gives 11 s and nothing moves;
        // 12000 ms gives 12 s, setupNextIndex(12) sets nextIndex to 2 and shows page 1. Only
        // reaching the next photo's time triggers this, so once nextIndex reaches the end no
        // further seek happens.
        long seconds = milliseconds/1000;
        if(nextIndex<photosTime.length && seconds>=photosTime[nextIndex]) {
            setupNextIndex(seconds);
        }
    }

    //todo use binary search
    public void setupNextIndex(long seconds) {
        // photosTime is null until setupContent finds a Record.
        if (photosTime == null) return;

        // The first time greater than seconds is the next photo, so this is correct only when the
        // times ascend. The photo before it is shown: for {5, 12, 20} at 7 s, nextIndex becomes 2
        // and page 1 is shown; before 5 s, page 0. If no time exceeds seconds, the last page is
        // shown.
        nextIndex = photosTime.length;
        for (int i = 0, photosTimeLength = photosTime.length; i < photosTimeLength; i++) {
            if (seconds < photosTime[i]) {
                nextIndex = i;
                break;
            }

        }
        mViewPager.setCurrentItem(Math.max(nextIndex - 1, 0));
    }

    /**
     * Builds one ImageView per Photo, loading each image file by its name from parentDir.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Directory the photo names are resolved against.
         */
        private File parentDir;
        /**
         * Must be set through setData before the pager calls getCount.
         */
        private RealmList<Photo> photos;

        public PhotoPagerAdapter(File parent) {
            parentDir = parent;
        }

        public void setData(RealmList<Photo> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ImageView photoView = new ImageView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String imageName = photos.get(position).getName();
            // Uri.fromFile percent-encodes the path and Uri.decode turns it back, so a name with a
            // space reaches the loader as a plain file URI string containing that space.
            Uri uri = Uri.fromFile(new File(parentDir, imageName));

            String filePath = Uri.decode(uri.toString());
            // The listener only writes log lines for each loading stage.
            ImageLoader.getInstance().displayImage(filePath, photoView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    Logger.debug("onLoadingStarted");
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Logger.debug("onLoadingFailed");
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Logger.debug("onLoadingComplete");
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Logger.debug("onLoadingCancelled");
                }
            });

            // Tapping any photo opens the same player as the card button, with the same request
            // code.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), FullPhotoPlayerActivity.class);
                    i.putExtra("extra_file", file);
                    startActivityForResult(i, 1010);
                }
            });

            // The page is added to the container here and removed in destroyItem; the view itself
            // is the key object the pager keeps.
            container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity is the match.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)   {
            // POSITION_NONE makes notifyDataSetChanged in onStart drop and rebuild every page, so
            // a changed photo list is shown in full.
            return POSITION_NONE;
        }
    }
}
