/*
 * Lists the device's audio files, newest modified first, lets the user narrow them by title
 * prefix, and returns a chosen track of at least one second to the caller under the "MEDIA_FILES"
 * extra. Two other paths can also produce the result: a saved-audio screen started with request
 * code 999, whose selection is passed straight back, and a picker started with 555, whose first
 * item goes to an ExtractMusicSheet that builds the result when it reports back. onCreate wires
 * the views, listeners and an empty adapter, and onResume reloads the list. onPause resets
 * selection and search, and onStart reattaches callbacks to any sheet the fragment manager
 * restored.
 */
package com.galdafen.cropvideos.addmusic;

import app.util.ToastUtils;
import utils.AnimationHelper;

import app.media2.MediaValidator;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.extract.ExtractMusicSheet;

import media.paging.MediaRepository;

import app.listener.ResultCallback;

import app.result.AudioResultBuilder;

import app.util.AudioData;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.activities.PickerActivity;
import com.galdafen.cropvideos.utils.CustomLinearLayoutManager;
import com.galdafen.droid.common.database.query.clause.order.OrderByClause;
import com.galdafen.droid.picker.provider.collector.result.MediaResult;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.media.params.MediaType;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;
import com.galdafen.droid.picker.provider.vendor.local.data.file.video.LocalVideo;
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.media5.DebouncedClickListener;

public class AudioGalleryActivity extends AppCompatActivity {

    /**
     * Unfiltered copy of the last successful load: search filters it and an empty query restores
     * it, while the adapter holds only what is currently shown.
     */
    private final List<MediaFile> mediaItems = new ArrayList<>();

    MediaRepository mediaProvider;

    private AudioPickerAdapter adapter;

    private RecyclerView audioList;
    private TextView emptyView;

    private EditText searchInput;
    private ImageView backButton;
    private ImageView clearButton;
    private ImageView savedButton;
    private ImageView pickerButton;

    /**
     * Returns true when either the video or the audio check comes back as invalidContentResult;
     * only a false result lets onActivityResult open the extract sheet, and otherwise a toast is
     * shown.
     */
    private boolean isVideoUri(Uri uri)
    {
        return MediaValidator.checkCompatibility("video/", this, uri).equals(MediaValidator.invalidContentResult) ||
                MediaValidator.checkCompatibility("audio/", this, uri).equals(MediaValidator.invalidContentResult);
    }

    /**
     * Hands the intent to the caller as RESULT_OK and closes this screen; every successful path
     * ends here.
     */
    private void finishWithResult(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Built when a sheet is first shown and again in onStart for a restored sheet, so the sheet
     * reports to the current activity; the sheet is dismissed in both outcomes.
     */
    private ResultCallback createExtractCallback(ExtractMusicSheet extractSheet) {
        return new ResultCallback() {
            @Override
            public void onResult(Intent result) {
                extractSheet.dismiss();

                // A saved extraction is wrapped in a one-element list under "MEDIA_FILES", the
                // same shape the item click and the 999 path return. Otherwise the imported
                // builder is put back under its own key, possibly as null. The sheet's other
                // extras are returned as they came.
                ArrayList<AudioData> savedExtracted = new ArrayList<>();
                AudioData tempSaved = result.getParcelableExtra("saved_extracted_music");
                AudioResultBuilder tempImported = result.getParcelableExtra("imported_extracted_music");
                if(tempSaved != null)
                {
                    savedExtracted.add(tempSaved);
                    result.putParcelableArrayListExtra("MEDIA_FILES", savedExtracted);
                }
                else
                    result.putExtra("imported_extracted_music", tempImported);

                finishWithResult(result);
            }

            @Override
            public void onCanceled() {
                extractSheet.dismiss();
            }
        };
    }

    /**
     * Filters on every text change, not only on submit. Clearing the text, including the reset in
     * onPause, puts the full mediaItems list back and hides the clear button.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                // Each keystroke that matches no title also shows the no-result toast from
                // filterAudio.
                filterAudio(mediaItems, searchInput.getText().toString());
                clearButton.setVisibility(View.VISIBLE);
            }
            else {
                clearButton.setVisibility(View.INVISIBLE);
                adapter.clearItems();
                adapter.addItems(mediaItems);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the superclass back handling without setting a result, so the
                // caller sees RESULT_CANCELED.
                AudioGalleryActivity.super.onBackPressed();
            }
        });

        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Both the Enter key and the Done action rerun the filter; returning false keeps
                // the editor's default handling, such as closing the keyboard on Done.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE))
                    filterAudio(mediaItems, searchInput.getText().toString());

                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        savedButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                // The saved screen opens only when isClickAllowed returns true, and its selection
                // comes back through onActivityResult with request code 999.
                if(isClickAllowed()) {
                    Intent savedIntent = new Intent(AudioGalleryActivity.this, SavedExtractedAudioActivity.class);
                    startActivityForResult(savedIntent, 999);


                    overridePendingTransition(R.anim.bottom_up, R.anim.slide_out_right);
                }
            }
        });

        pickerButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                if(isClickAllowed()) {
                    Intent settingsIntent = new Intent(AudioGalleryActivity.this, PickerActivity.class);
                    settingsIntent.putExtra("picker_key", "picker_value");
                    // Request code 555 sends the pick to the extract sheet in onActivityResult.
                    startActivityForResult(settingsIntent, 555);

                    overridePendingTransition(R.anim.bottom_up, R.anim.slide_out_right);
                }
            }
        });
    }

    private void bindViews(){
        TextView title = findViewById(R.id.title);
        backButton = findViewById(R.id.backButton);
        searchInput = findViewById(R.id.searchEdit);
        clearButton = findViewById(R.id.clearButton);
        savedButton = findViewById(R.id.saved);
        pickerButton = findViewById(R.id.pick_video_audio);
        audioList = findViewById(R.id.audio_list);
        emptyView = findViewById(R.id.emptyView);

        title.setText("My Music");

        savedButton.startAnimation(AnimationHelper.getSpinAnimation());
        pickerButton.startAnimation(AnimationHelper.getPulseAnimation());
    }

    private void loadAudioFiles(){
        // Newest first: DATE_MODIFIED in descending order.
        OrderByClause orderByClause = new OrderByClause.Builder(MediaStore.Audio.Media.DATE_MODIFIED)
                .setDescending(true)
                .build();
        LocalMediaFileRequest localMediaFileRequest = new LocalMediaFileRequest.LocalMediaFileBuilder(MediaType.AUDIO)
                .addOrderBy(orderByClause)
                .build();

        // Runs from onResume, so every return to this screen reloads the list, sorted by
        // DATE_MODIFIED.
        ListenableFuture<MediaResult> future = mediaProvider.loadFileAsyncDefault(localMediaFileRequest);

        // Runs on the main executor, so views and the adapter may be touched here. A result other
        // than Success leaves the current list and empty view as they are, and a failed future is
        // rethrown as an unchecked exception on the main thread.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaResult result = future.get();
                    if(result instanceof MediaResult.Success){
                        List media = ((MediaResult.Success) result).getMediaList();
                        // The empty view shows only when the load returned no items.
                        if(media.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else
                            emptyView.setVisibility(View.INVISIBLE);

                        // mediaItems is refilled in place, so the search watcher works against the
                        // latest load. The adapter gets the full list even if a search was active.
                        mediaItems.clear();
                        mediaItems.addAll(media);

                        adapter.clearItems();
                        adapter.addItems(media);
                    }
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void showExtractDialog(ArrayList<MediaFile> resultList){
        ExtractMusicSheet extractSheet = new ExtractMusicSheet();

        // Only the first picked item is used, and it is cast to LocalVideo, so the picker result
        // is expected to begin with a local video.
        LocalVideo file = (LocalVideo) resultList.get(0);
        Bundle vidData = new Bundle();
        String name = file.getTitle();
        // An empty title falls back to the file name on disk: a title of "" with the file clip.mp4
        // passes "clip.mp4" as videoName.
        if(name.isEmpty())
            name = file.getAbsoluteFile().getName();

        vidData.putString("videoUri", file.getUri().toString());
        vidData.putString("videoName", name);

        // The callback is set before showing and is not part of the arguments bundle, which is why
        // onStart sets it again after recreation.
        extractSheet.setResultCallback(createExtractCallback(extractSheet));
        extractSheet.setArguments(vidData);

        extractSheet.show(getSupportFragmentManager(), "ExtractAudioDialog");
    }

    private void setupRecyclerView(){
        // Starts empty; loadAudioFiles fills it on each onResume.
        adapter = new AudioPickerAdapter(this, new ArrayList<>());
        audioList.setLayoutManager(new CustomLinearLayoutManager(this));
        audioList.setHasFixedSize(true);
        audioList.setNestedScrollingEnabled(false);
        audioList.setAdapter(adapter);

        // The adapter decides from these settings what getSelectedList holds when an item is
        // tapped.
        adapter.setMultiSelect(true);
        adapter.setSingleMode(true);
        adapter.setSelectionEnabled(true);

        adapter.setItemClickListener(new AudioPickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MediaFile item) {
                LocalAudio audio = (LocalAudio) item;
                // Duration is in milliseconds: a 999 ms clip shows the toast and keeps the screen
                // open, while 1000 ms or more returns the adapter's selected list.
                if(audio.getDuration() >= 1000) {
                    Intent data = new Intent();
                    data.putExtra("MEDIA_FILES", adapter.getSelectedList());
                    finishWithResult(data);
                } else
                    ToastUtils.show(AudioGalleryActivity.this, "Please select an item more than 1s");
            }
        });

        audioList.setAdapter(adapter);
        // With no item animator, clearing and refilling the adapter redraws without change
        // animations.
        audioList.setItemAnimator(null);
    }

    /**
     * Case-insensitive prefix match on the title: with the keyword "ro", "Rock song" matches but
     * "Hard Rock" does not. An empty keyword matches every item, and the adapter is always
     * replaced with the result, even an empty one.
     */
    private void filterAudio(List<MediaFile> itemList, String searchKeyword){
        List<MediaFile> filterList = new ArrayList<>();
        for (int i=0; i<itemList.size(); i++){
            String title = ((LocalAudio)itemList.get(i)).getTitle();
            if(title.toLowerCase().startsWith(searchKeyword.toLowerCase())){
                filterList.add(itemList.get(i));
            }
        }
        if(filterList.size() == 0){
            ToastUtils.show(this, getResources().getString(R.string.no_result_found));
        }

        adapter.clearItems();
        adapter.addItems(filterList);
    }

    private void applyWindowStyle(){
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.material_grey));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bottom_nav_container_background_color_dark));

        // The translucent status flag is cleared and the system-bar flag set so that the colours
        // given above are drawn.
        getWindow().clearFlags(WindowManager.LayoutParams. FLAG_TRANSLUCENT_STATUS);

        getWindow().addFlags(WindowManager.LayoutParams. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results or missing data are ignored, and this screen stays open.
        if(resultCode == RESULT_OK && data != null){
            Intent returnIntent = new Intent();
            ArrayList<MediaFile> resultList = data.getParcelableArrayListExtra("MEDIA_FILES");
            if(requestCode == 999){
                // Items chosen on the saved screen go back to the caller unchanged.
                returnIntent.putExtra("MEDIA_FILES", resultList);
                finishWithResult(returnIntent);
            }
            else if(requestCode == 998) {

            }
            else if(requestCode == 555){
                // Only a non-empty pick is handled. From here the extract sheet takes over, and
                // its callback finishes the activity.
                if(!resultList.isEmpty()) {
                    if(!isVideoUri(resultList.get(0).getUri()))
                        showExtractDialog(resultList);
                    else
                        Toast.makeText(this, "Video is not supported !", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before loadAudioFiles runs in onResume.
        mediaProvider = new MediaRepository.Builder(this).build();

        setContentView(R.layout.add_music_activity);

        // Views are bound before listeners and the adapter are attached to them.
        applyWindowStyle();
        bindViews();
        setupListeners();
        setupRecyclerView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen drops any selection and clears the search, which through the watcher
        // restores the full list before onResume reloads it.
        adapter.clearSelection();
        searchInput.setText("");
        searchInput.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAudioFiles();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A sheet restored by the fragment manager after recreation is a new instance without a
        // callback, so each one found gets a fresh callback bound to this activity.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f : fragments)
            if(f instanceof ExtractMusicSheet) {
                ExtractMusicSheet extractSheet = (ExtractMusicSheet) f;
                extractSheet.setResultCallback(createExtractCallback(extractSheet));
            }
    }
}
