/*
 * Drives the recording screen by sending start, pause, resume and stop intents to
 * PhoneRecorderService and mirroring the service's replies, delivered through the onRecording*
 * methods, into recordState and an optional AudioRecorderCallback. The view starts as the hidden
 * layout; showing the fragment expands the red background, then a ChangeBounds transition enters
 * the full recorder scene, rebinds its views and starts recording if idle, while hiding it stops
 * and keeps the recording. During a recording the camera app can add photos, each appended to
 * metadata.json in the recordings temp dir with the current elapsed time and shown as a round
 * thumbnail. Premium flags come from the application at attach and from local purchase broadcasts.
 */
package com.zensatia.dictaphone.fragments;

import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionListenerAdapter;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.PermissionUtils;
import com.zensatia.audiorecorder.ScreenUtils;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.PurchaseActivity;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.util.RecordJson;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.view.DrawSimpleView;
import com.zensatia.dictaphone.view.RedBGView;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * setRetainInstance in onCreate keeps this object across activity recreation, so recordState,
 * elapsedMillis, photoFile and the premium flags survive while the views are inflated and bound
 * again.
 */
public class RecorderFragment extends Fragment {

    private static final String TAG = RecorderFragment.class.getSimpleName();
    /**
     * Inflated from the hidden layout; both scenes replace the children of animContainerRecorder
     * inside it, so bindViews must look views up again after every scene change.
     */
    private ViewGroup rootView;
    /**
     * Both scenes are built in onActivityCreated on the same container, so animateIn and
     * runTransition must not run before it.
     */
    private Scene transitionContainer;
    private Scene hiddenContainer;

    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered in onAttach; it only merges purchase flags into isPremium and
     * isSubscribed.
     */
    protected BroadcastReceiver receiver;

    public RecorderFragment() {
    }

    /**
     * Uses the application context; when the fragment is detached the command is dropped without
     * error and recordState stays as it was, because only the service's callbacks change it.
     */
    private void startServiceSafely(Activity activity, Intent intent) {
        if (activity != null) {
            activity.getApplicationContext()
                    .startService(intent);
        }
    }

    /**
     * TransitionManager.go enters the recorder scene at once and animates its bounds over 500 ms,
     * so bindViews can find the new views right after it; the end listener starts recording only
     * from state 0, so re-showing during an active or paused recording sends no second start.
     */
    private void animateIn() {
        Activity activity = getActivity();
        if (activity != null) {
            TransitionSet transition = new TransitionSet();
            transition.addTransition(new ChangeBounds());
            transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
            transition.setDuration(500L);
            transition.setInterpolator(new AccelerateInterpolator());
            transition.addListener(new TransitionListenerAdapter() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (!isRecording() && !isPaused()) {
                        startRecording();
                    }
                }
            });
            TransitionManager.go(transitionContainer, transition);
            bindViews();
        }
    }

    /**
     * Must run after the recorder scene is entered, since every lookup uses its ids; updateTimer
     * repaints the last stored elapsed time into the freshly inflated time view.
     */
    private void bindViews() {
        addPhotoButton = (TextView) rootView.findViewById(R.id.btn_add_photo);
        photosContainer = (LinearLayout) rootView.findViewById(R.id.photos_container);
        stopButton = (ImageView) rootView.findViewById(R.id.btn_stop);
        cancelButton = (ImageView) rootView.findViewById(R.id.btn_cancel);
        timeView = (TextView) rootView.findViewById(R.id.time);
        updateTimer(elapsedMillis);
        redBackground.setRadiusMax(getActivity());
        waveformView = (DrawSimpleView) rootView.findViewById(R.id.surfaceView);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false makes stopRecording add extra_need_save=false, so the service is told not
                // to keep the recording; the stop button passes true and keeps it.
                stopRecording(false);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording(true);
            }
        });
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dispatchTakePhoto();
            }
        });
    }

    /**
     * Returns true only when hasStoragePermission is true and the user is premium or fewer than
     * 4 Photo rows exist. At 4 or more rows without premium it opens PurchaseActivity and returns
     * false. The Realm is closed before the limit check, so the count is read while it is open.
     */
    private boolean canTakePhoto(){
        // Without storage permission it returns false with no prompt. Example without premium: 3
        // stored Photo rows gives true, 4 opens PurchaseActivity and gives false.
        if(PermissionUtils.hasStoragePermission(getActivity())){
            Realm realm = DBHelper.getRealm(getActivity());
            int size = realm.where(Photo.class).findAll().size();
            realm.close();
            if (!isPremium && size >= 4) {
                Activity activity = getActivity();
                if (activity != null) {
                    Logger.debug("checkPaid RecFragment validatePaid");
                    Intent intent = new Intent(activity, PurchaseActivity.class);
                    startActivity(intent);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void dispatchTakePhoto() {
        // The event is sent on every tap, including taps the permission or photo limit then block.
        AnalyticsTracker.getInstance(getActivity()).sendEvent("take_photo", "take photo", null);
        if(canTakePhoto()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no app able to handle ACTION_IMAGE_CAPTURE, nothing happens.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // On IOException photoFile stays null below and no camera intent is sent.
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (photoFile != null) {
                    Uri photoURI = null;
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        photoURI = Uri.parse("file://" + photoFile.getAbsolutePath());
                    } else {
                        photoURI = FileProvider.getUriForFile(getActivity(),
                                "com.zensatia.dictaphone.provider", photoFile);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Request code 1 is the value onActivityResult checks for.
                    startActivityForResult(takePictureIntent, 1);
                }
            }
        }
    }

    /**
     * Overwritten by every createImageFile call, so onActivityResult always uses the file created
     * for the latest capture attempt; retaining the instance keeps it across rotation while the
     * camera app is open.
     */
    private File photoFile;
    private String photoFileName;
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        photoFileName = "JPEG_" + timeStamp + "_";
        File storageDir = AppConstants.getRecordingsTempDir(getActivity());
        // createTempFile adds a unique part between prefix and suffix, so two captures in the same
        // second still get different files in the temp dir.
        photoFile = File.createTempFile(
                photoFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return photoFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture skips all of this, leaving the empty temp file unreferenced in the
        // metadata.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (AppConstants.getRecordingsTempDir(getActivity()) == null) return;
            File dir = AppConstants.getRecordingsTempDir(getActivity());
            File jsonMetadata = new File(dir, "metadata.json");
            // Reads the whole metadata document, appends one photo entry and writes the whole
            // document back, so earlier entries are kept.
            JSONObject root = RecordJson.readJson(jsonMetadata);
            RecordJson.getOrCreatePhotos(root).put(RecordJson.createEntry(photoFile.getName(),
                    photoFile.lastModified(), elapsedMillis));
            RecordJson.writeJson(jsonMetadata, root);
            final de.hdodenhof.circleimageview.CircleImageView picContainer = new de.hdodenhof.circleimageview.CircleImageView(getActivity());
            // Square thumbnail of thumbnailSize pixels with a borderWidth margin on the left,
            // right and bottom, matching the white border drawn by the view.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize,
                    thumbnailSize);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.setMargins(borderWidth, 0, borderWidth, borderWidth);
            picContainer.setLayoutParams(layoutParams);
            picContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picContainer.setBorderWidth(borderWidth);
            picContainer.setBorderColor(Color.WHITE);
            // ImageLoader takes the decoded file URI string of the captured JPEG.
            String path = Uri.decode(Uri.fromFile(photoFile).toString());
            // ImageLoader is a process-wide singleton; configured here unless a screen already did.
            if (!com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
                        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
            }
            com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                    .displayImage(path,
                            picContainer,
                            new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri,
                                                                View view) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                                View view,
                                                                Bitmap loadedImage) {
                                    // The bitmap is set explicitly on completion; on failure or
                                    // cancel the circle stays empty, and the other callbacks do
                                    // nothing.
                                    picContainer.setImageBitmap(loadedImage);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
            // photosContainer comes from bindViews, so this relies on the recorder scene having
            // been bound.
            photosContainer.addView(picContainer);
        }
    }

    private ImageView cancelButton;
    protected LinearLayout photosContainer;
    protected TextView addPhotoButton;
    private ImageView stopButton;
    private DrawSimpleView waveformView;
    private RedBGView redBackground;
    protected TextView timeView;
    /**
     * Last time pushed by the service through updateTimer; kept even while no time view is bound.
     */
    private long elapsedMillis;
    private com.zensatia.dictaphone.callbacks.AudioRecorderCallback recordingListener;
    /**
     * Both sizes are pixels computed in onCreate.
     */
    private int borderWidth;
    private int thumbnailSize;
    private final int REQUEST_CODE = 100;

    /**
     * Amplitudes that arrive before bindViews or after the view is gone are dropped.
     */
    public void setAmplitude(int amp) {
        if (waveformView != null) {
            waveformView.setData(amp);
        }
    }

    /**
     * Stores the value first so a later bindViews can show it. Example: 3725000 ms gives timeS
     * 3725, shown as 01:02:05 (3725/3600=1, 3725%3600/60=2, 3725%60=5).
     */
    public void updateTimer(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
        Logger.debug("onTimeChange: " + elapsedMillis);
        int timeS = (int) elapsedMillis / 1000;
        if (getActivity() != null && timeView != null) {
            timeView.setText(String.format("%02d:%02d:%02d", timeS / 3600,
                    timeS % 3600 / 60, timeS % 60));
        }
    }

    /**
     * Reverse of animateIn: endTransitions first cancels any transition still running on the scene
     * root, such as an unfinished animateIn, then the hidden scene is entered; when its 500 ms
     * bounds change ends, the red background collapses and the caller's listener is handed to
     * collapse.
     */
    public void runTransition(final AnimatorListenerAdapter listener) {
        final Activity activity = getActivity();
        if (activity != null) {
            TransitionSet transition = new TransitionSet();
            transition.addTransition(new ChangeBounds());
            transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
            transition.setDuration(500L);
            transition.setInterpolator(new AccelerateInterpolator());
            transition.addListener(new TransitionListenerAdapter() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    super.onTransitionEnd(transition);
                    redBackground.collapse(listener);
                    Logger.debug("onTransitionEnd");
                }

                @Override
                public void onTransitionPause(Transition transition) {
                    super.onTransitionPause(transition);
                    Logger.debug("onTransitionPause");
                }

                @Override
                public void onTransitionResume(Transition transition) {
                    super.onTransitionResume(transition);
                    Logger.debug("onTransitionResume");
                }

                @Override
                public void onTransitionStart(Transition transition) {
                    super.onTransitionStart(transition);
                    Logger.debug("onTransitionStart");
                }
            });
            TransitionManager.endTransitions(hiddenContainer.getSceneRoot());
            TransitionManager.go(hiddenContainer, transition);
            redBackground.setRadiusMax(activity);
        }
    }

    /**
     * Only sends commands; the new state arrives later through onRecordingStarted,
     * onRecordingPaused or onRecordingResumed. isRecording is true for both 1 and 2, so the outer
     * else only runs in state 0, where it starts a new recording.
     */
    public void bindRecordToggle(View recordButton) {
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRecording()) {
                    if (isPaused()) {
                        resumeRecording();
                    } else {
                        pauseRecording();
                    }
                } else {
                    if (2 == recordState) {
                        stopRecording(true);
                    }
                    if (isPaused()) {
                        resumeRecording();
                    } else {
                        startRecording();
                    }
                }
            }
        });
    }

    public void setRecordingListener(com.zensatia.dictaphone.callbacks.AudioRecorderCallback callback) {
        this.recordingListener = callback;
    }

    // 0 - stopped, 1 - recording, 2 - paused
    protected int recordState = 0;

    /**
     * Called when the service has finished saving; the listener receives the path and success
     * flag, then the timer resets to zero and state returns to 0. Hiding the photo button means
     * photos can only be added while actively recording.
     */
    public void onRecordingSaved(String path, boolean success) {
        if (recordingListener!=null){
            recordingListener.onRecorderStop(path,success);
        }

        updateTimer(0);
        recordState = 0;
        if (addPhotoButton != null) {
            addPhotoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing in state 0. The extra is added only when discarding; a kept recording sends the
     * plain stop intent.
     */
    public void stopRecording(boolean keepRecord) {
        if (isRecording() || isPaused()) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent("com.zensatia.dictaphone.ACTION_STOP_REC", null, activity,
                        PhoneRecorderService.class);
                if (!keepRecord) {
                    intent.putExtra("extra_need_save", false);
                }
                startServiceSafely(activity, intent);
                AnalyticsTracker.getInstance(activity)
                        .sendEvent("Mobile recording", "stop", null);
            }
        }
    }

    public boolean isRecording() {
        return 1 == recordState ||
                2 == recordState;
    }

    /**
     * Sets state 1 and shows the photo button; onRecordingResumed also runs this, so its listener
     * receives onRecorderRec as well as onRecorderResume.
     */
    public void onRecordingStarted() {
        if (recordingListener!=null){
            recordingListener.onRecorderRec();
        }
        recordState = 1;
        if (addPhotoButton != null) {
            addPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding the photo button while paused keeps photo timestamps inside active recording time.
     */
    public void onRecordingPaused() {
        if (recordingListener!=null){
            recordingListener.onRecorderPause();
        }
        recordState = 2;
        if (addPhotoButton != null) {
            addPhotoButton.setVisibility(View.GONE);
        }
    }

    public void onRecordingResumed() {
        if (recordingListener!=null){
            recordingListener.onRecorderResume();
        }
        onRecordingStarted();
        recordState = 1;
        if (addPhotoButton != null) {
            addPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isPaused() {
        return 2 == recordState;
    }

    /**
     * Has no state guard of its own; callers check recordState first. The waveform is cleared so
     * old levels are not drawn into the new recording.
     */
    public void startRecording() {
        if (waveformView != null) {
            waveformView.resetLevel();
        }
        Activity activity = getActivity();
        if (activity != null) {
            startServiceSafely(activity,
                    new Intent("com.zensatia.dictaphone.ACTION_START_REC", null, activity,
                            PhoneRecorderService.class));
            AnalyticsTracker.getInstance(activity)
                    .sendEvent("Mobile recording", "rec", null);
        }
    }

    public void pauseRecording() {
        if (isRecording()) {
            Activity activity = getActivity();
            if (activity != null) {
                startServiceSafely(activity, new Intent("com.zensatia.dictaphone.ACTION_PAUSE_REC", null, activity,
                        PhoneRecorderService.class));
                AnalyticsTracker.getInstance(activity)
                        .sendEvent("Mobile recording", "pause", null);
            }
        }
    }

    /**
     * Sends the resume command only in states 1 and 2, and returns false on every path.
     */
    public boolean resumeRecording() {
        if (isRecording()) {
            Activity activity = getActivity();
            if (activity != null) {
                startServiceSafely(activity, new Intent("com.zensatia.dictaphone.ACTION_RESUME_REC", null, activity,
                        PhoneRecorderService.class));
                AnalyticsTracker.getInstance(activity)
                        .sendEvent("Mobile recording", "resume", null);
            }
        }
        return false;
    }

    /**
     * Both scenes share animContainerRecorder from the view made in onCreateView, which must
     * already exist here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        ViewGroup topContainer = (ViewGroup) rootView.findViewById(R.id.animContainerRecorder);
        transitionContainer = Scene.getSceneForLayout(topContainer, R.layout.fragment_recorder,
                activity);
        hiddenContainer = Scene.getSceneForLayout(topContainer,
                R.layout.fragment_recorder_hidden,
                activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // getDimension returns pixels and the cast truncates them.
        thumbnailSize = (int) getResources().getDimension(R.dimen.pic_size);
        // 2 dp in pixels; for example a density of 3.0 gives 6.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,
                getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment always starts in the hidden layout; the recorder scene only appears through
        // animateIn.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_recorder_hidden, container,
                false);
        // Looked up only here and reused across scene changes by animateIn, runTransition and
        // onConfigurationChanged.
        redBackground = (RedBGView) rootView
                .findViewById(R.id.red_bg);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("setUserVisibleHint: " + hidden);
        // Hiding stops and keeps any active recording; showing runs expand and only after its
        // animation ends enters the recorder scene.
        if (hidden) {
            stopRecording(true);
        } else {
            redBackground.expand(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animateIn();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected boolean isPremium = false;
    protected boolean isSubscribed = false;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MyApplication app = (MyApplication) activity.getApplication();
        // OR-merging means the flags can only turn from false to true while this retained instance
        // lives, so a purchase seen earlier is never lost on reattach.
        isPremium = app.isPremium() | isPremium;
        isSubscribed = app.isSubscribed() | isSubscribed;
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zensatia.dictaphone.ACTION_SEND_PURCHASE");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to false, which leaves the current flags unchanged.
                isPremium |= intent.getBooleanExtra("extra_premium", false);
                isSubscribed |= intent.getBooleanExtra("extra_subscribed", false);
            }
        };
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Activity activity = getActivity();
        if (activity != null) {
            int width = ScreenUtils.getScreenWidth(activity);
            // Recentres the red background horizontally; for example a 1080 px wide screen gives
            // an offset of 540.
            redBackground.setXOffset(width / 2);
        }
    }
}
