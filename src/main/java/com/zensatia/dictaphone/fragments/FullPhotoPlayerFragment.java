/*
 * Shows the photos attached to one recording in a swipeable pager and keeps the shown page in step
 * with audio playback, while a child PlayerControlFragment holds the playback controls.
 * onActivityCreated reads the record file from the arguments, loads its Record from Realm and
 * builds photosTime. That array holds the per-photo offsets in whole seconds, which changeTime and
 * onSeekTimeChange use through setupNextIndex to pick a page. setBoundPlayerService must come
 * after onActivityCreated, because it passes the control fragment created there the record's
 * duration and file and registers this fragment for timer callbacks. The Realm opened in
 * onActivityCreated stays open until onDestroyView, since the adapter reads the live photo list.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zensatia.dictaphone.PhonePlayerService;
import com.zensatia.dictaphone.callbacks.IOnChangeTimerCallback;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.dictaphone.view.ImageViewPager;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.L;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FullPhotoPlayerFragment extends Fragment implements IOnChangeTimerCallback {

    private PhonePlayerService boundPlayerService;
    private ViewPager mViewPager;
    /**
     * Kept from onCreateView so the pager adapter can inflate page views later.
     */
    private LayoutInflater inflater;
    /**
     * Each photo's offset from the recording start in whole seconds, in the same order as the
     * record's photo list; null until a record is found.
     */
    private int[] photosTime;
    private long recordDuration;
    /**
     * One more than the pager index picked by the last setupNextIndex call; 0 until some photo
     * offset is later than a checked time.
     */
    private int nextIndex;
    private PlayerControlFragment playerControlFragment;
    RecordFile file = null;
    /**
     * Open while the view is: the pager's adapter holds the record's live photo list.
     */
    private Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as playerControlFragment and
        // nextIndex keep their values while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_full_photo_player, container, false);
        mViewPager = (ImageViewPager) view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        file = (RecordFile) getArguments().getSerializable("extra_file");

        FragmentManager fragmentManager = getChildFragmentManager();
        // Reuses the control fragment the child manager already holds under this tag, so a rebuilt
        // view does not add a second one.
        Fragment controlFragment = fragmentManager.findFragmentByTag("PlayerControlFragment");
        if (controlFragment == null) {
            playerControlFragment = (PlayerControlFragment) Fragment.instantiate(getActivity(), PlayerControlFragment.class.getName());
            fragmentManager.beginTransaction().replace(R.id.container, playerControlFragment, "PlayerControlFragment").commit();
        } else
            playerControlFragment = (PlayerControlFragment) controlFragment;

        RecordFile recordFile = new RecordFile(file.getAbsolutePath());
        realm = DBHelper.getRealm(getActivity());
        Record record = getRecord(realm);
        // Without a matching record no adapter is set and photosTime stays null, so the time
        // callbacks change no page.
        if (record != null) {
            recordDuration = record.getDuration();
            RealmList<Photo> photos = record.getPhotos();
            updatePhotosTimeData(photos);

            // Photo files are looked up by name inside the recording's meta directory.
            PhotoPagerAdapter adapter = new PhotoPagerAdapter(recordFile.getMetaDir());
            adapter.setData(photos);

            mViewPager.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds photosTime from the list and moves the pager to match time 0; it runs on load and
     * again after a deletion.
     */
    private void updatePhotosTimeData(RealmList<Photo> photos) {
        int size = photos.size();
        photosTime = new int[size];
        for (int i = 0; i < size; i++) {
            // Integer division truncates, so 5999 ms becomes 5 s, and two photos within the same
            // second share an offset.
            photosTime[i] = (int) (photos.get(i).getMillisecondsFromStart() / 1000L);
        }
        setupNextIndex(0);
    }

    /**
     * One page per photo of the record; each page loads the image file and offers a delete button,
     * and pages are rebuilt from the list after notifyDataSetChanged.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private RealmList<Photo> photos;
        private File parentDir;

        public PhotoPagerAdapter(File parent) {
            parentDir = parent;
        }

        public void setData(RealmList<Photo> data) {
            photos = data;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.view_image_player, container, false);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
            View deleteBtn = view.findViewById(R.id.delete);

            String imageName = photos.get(position).getName();

            final File toDeleteFile = new File(parentDir, imageName);

            String imageUrl = Uri.fromFile(toDeleteFile).toString();
            String decodedUrl = Uri.decode(imageUrl);

            // The loading callbacks only log their stage.
            ImageLoader.getInstance().displayImage(decodedUrl, photoView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    L.d("onLoadingStarted");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    L.d("onLoadingFailed");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    L.d("onLoadingComplete");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    L.d("onLoadingCancelled");
                }
            });

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Deletion happens only after the user confirms in this dialog.
                    new MaterialDialog.Builder(getActivity())
                            .titleColor(Color.BLACK)
                            .title(R.string.str_delete)
                            .content(R.string.str_delete_photo)
                            .positiveText(R.string.str_ok)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog materialDialog) {
                                    // A separate Realm instance wraps the record removal and the
                                    // file deletion in one write transaction and is closed once it
                                    // is committed.
                                    Realm realm = DBHelper.getRealm(getActivity());
                                    realm.beginTransaction();
                                    // position is the one captured when this page was built;
                                    // getItemPosition forcing a rebuild keeps it current after
                                    // earlier removals.
                                    Photo photo = photos.get(position);
                                    photo.removeFromRealm();
                                    toDeleteFile.delete();
                                    realm.commitTransaction();
                                    realm.close();
                                    // Recomputes the offsets from the now shorter list, which also
                                    // moves the pager to the page for time 0.
                                    updatePhotosTimeData(photos);
                                    notifyDataSetChanged();
                                }
                            })
                            .negativeText(R.string.str_cancel)
                            .show();
                }
            });
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Tapping the photo toggles the player controls
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Hide and show keep the control fragment attached, so its state survives the
                    // toggle.
                    if (playerControlFragment.isVisible()) {
                        fragmentTransaction.hide(playerControlFragment).commit();
                    } else {
                        fragmentTransaction.show(playerControlFragment).commit();
                    }
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page be recreated on notifyDataSetChanged, so
            // each delete button's captured position matches the list after a removal.
            return POSITION_NONE;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the getRealm call in onActivityCreated; a rebuilt view opens a new instance
        // there.
        realm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Record getRecord(Realm realm) {
        // Matches the record whose name equals the file name; findFirst gives null when there is
        // none, which onActivityCreated checks.
        Record model = realm.where(Record.class).equalTo("name", file.getName()).findFirst();
        return model;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1010 is consumed here without reaching the superclass; every other code is
        // passed on.
        switch (requestCode) {

            case 1010:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void changeTime(long milliseconds) {

        // The control fragment gets every tick, even when no page change follows.
        playerControlFragment.changeTime(milliseconds);

        // Truncated to whole seconds like photosTime, so the two compare on the same scale.
        long seconds = milliseconds / 1000L;

        // Re-sync only once playback has passed the time of photo nextIndex - 1, while nextIndex
        // is still a valid photo and the pager is not already on it. nextIndex stays 0 when no
        // photo is later than time 0, and photosTime stays null without a record.
        if (photosTime != null && nextIndex > 0 && nextIndex < photosTime.length && (seconds > photosTime[nextIndex - 1]) && (mViewPager.getCurrentItem() != nextIndex)) {
            // With offsets {0, 5, 12} and nextIndex 2, playback at 6 s passes offset 5, so the
            // pager moves to page 2 and nextIndex becomes 3; with three photos no later re-sync
            // follows.
            setupNextIndex(seconds);
        }
    }

    @Override
    public void onSeekTimeChange(long newTimeStamp) {
        // A seek re-picks the page from the new time in either direction, while changeTime only
        // moves forward.
        setupNextIndex(newTimeStamp);
    }

    /**
     * Finds the first offset later than time, stores one past its index and shows that page. With
     * offsets {0, 5, 12}, time 3 stops at index 1, so nextIndex becomes 2 and page 1 is shown.
     * Time 20 matches nothing, so nextIndex keeps its previous value and the pager goes to that
     * earlier page.
     */
    public void setupNextIndex(long time) {
        if (photosTime != null) {
            for (int i = 0; i < photosTime.length; i++) {
                if (time < photosTime[i]) {
                    nextIndex = i + 1;
                    break;
                }
            }
            mViewPager.setCurrentItem(nextIndex - 1);
        }
    }

    /**
     * The service then reports ticks to changeTime, and the control fragment gets the service, the
     * file and the duration. playerControlFragment must already exist, so this call comes after
     * onActivityCreated.
     */
    public void setBoundPlayerService(PhonePlayerService playerService) {
        boundPlayerService = playerService;
        boundPlayerService.setChangeTimerCallback(this);
        playerControlFragment.setBoundsPlayerService(boundPlayerService);
        playerControlFragment.initInfo(file, recordDuration);
    }

    /**
     * The player lifecycle events are handed unchanged to the control fragment.
     */
    public void onAudioPlayerStart(MediaPlayer mp) {
        playerControlFragment.onAudioPlayerStart(mp);
    }

    public void onAudioPlayerPause(MediaPlayer mp) {
        playerControlFragment.onAudioPlayerPause(mp);
    }

    public void onAudioPlayerResume(MediaPlayer mp) {
        playerControlFragment.onAudioPlayerResume(mp);
    }

    public void onAudioPlayerStop(MediaPlayer mp) {
        playerControlFragment.onAudioPlayerStop(mp);
    }
}
