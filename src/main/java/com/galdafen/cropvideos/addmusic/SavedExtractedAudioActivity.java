/*
 * Shows audio files whose stored path contains Music/VC, newest modified first, and returns the
 * tapped selection to the caller as RESULT_OK under "MEDIA_FILES". Each onResume reloads the list
 * into savedItems, which a title-prefix search filters as the user types, and onPause clears the
 * selection and the search. Every way of finishing plays a slide-down exit animation through the
 * overridden finish.
 */
package com.galdafen.cropvideos.addmusic;

import app.util.ToastUtils;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import media.paging.MediaRepository;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.utils.CustomLinearLayoutManager;
import com.galdafen.droid.common.database.query.clause.order.OrderByClause;
import com.galdafen.droid.common.database.query.clause.params.chain.Chain;
import com.galdafen.droid.common.database.query.clause.where.WhereClause;
import com.galdafen.droid.picker.provider.collector.result.MediaResult;
import com.galdafen.droid.picker.provider.media.MediaFile;
import com.galdafen.droid.picker.provider.media.params.MediaType;
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio;
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class SavedExtractedAudioActivity extends AppCompatActivity {

    private ImageView backButton;
    private ImageView clearButton;

    private EditText searchInput;

    private AudioPickerAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Unfiltered result of the latest load; the adapter shows either this list or a filtered
     * subset of it.
     */
    private List<MediaFile> savedItems = new ArrayList<>();

    /**
     * Created in onCreate, which runs before the first onResume that uses it.
     */
    MediaRepository mediaLoader;

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text filters at once, and empty text restores savedItems and hides the
            // clear button.
            if(s.length() > 0){
                filterAudio(savedItems, searchInput.getText().toString());
                clearButton.setVisibility(View.VISIBLE);
            }
            else {
                clearButton.setVisibility(View.INVISIBLE);
                adapter.clearItems();
                adapter.addItems(savedItems);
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
                // Default back handling with no result set, so the caller sees RESULT_CANCELED;
                // the finish override still plays its exit animation.
                SavedExtractedAudioActivity.super.onBackPressed();
            }
        });

        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Enter or Done reruns the same filter, and returning false keeps the editor's
                // default action.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE))
                    filterAudio(savedItems, searchInput.getText().toString());

                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
    }

    /**
     * Called once from onCreate with an empty list; loadSavedAudio fills the adapter later.
     */
    private void setupRecyclerView(List<MediaFile> audioItems){
        adapter = new AudioPickerAdapter(this, audioItems);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        adapter.setMultiSelect(true);
        adapter.setSingleMode(true);
        adapter.setSelectionEnabled(true);

        // Unlike the gallery screen, there is no duration check here: any tap returns the
        // adapter's selected list, and finish adds the exit animation.
        adapter.setItemClickListener(new AudioPickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MediaFile item) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("MEDIA_FILES", adapter.getSelectedList());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
    }

    private void bindViews(){
        backButton = findViewById(R.id.imageView19);
        TextView title = findViewById(R.id.titletxt);
        recyclerView = findViewById(R.id.saved_audio_list);
        searchInput = findViewById(R.id.search_edit);
        clearButton = findViewById(R.id.clear_button);
        emptyView = findViewById(R.id.emptyView);

        title.setText("Saved");
    }

    /**
     * Case-insensitive title prefix match: the keyword "mix" keeps "Mix 1" and "mixtape" but not
     * "Remix". A search with no match shows a toast and leaves the list empty.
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

        // Clearing the translucent flag and drawing system-bar backgrounds let the colours set
        // above show.
        getWindow().clearFlags(WindowManager.LayoutParams. FLAG_TRANSLUCENT_STATUS);

        getWindow().addFlags(WindowManager.LayoutParams. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void loadSavedAudio(){
        OrderByClause orderByClause = new OrderByClause.Builder(MediaStore.Audio.Media.DATE_MODIFIED)
                .setDescending(true)
                .build();
        // The condition applies to MediaStore's DATA column, which holds the file path.
        WhereClause.Builder whereBuilder = new WhereClause.Builder(MediaStore.Audio.Media.DATA, Chain.NONE);
        Objects.requireNonNull(Environment.getExternalStorageDirectory());
        // Only audio files saved under Music/VC
        WhereClause whereClause = whereBuilder
                .contains(Environment.DIRECTORY_MUSIC + File.separator + "VC")
                .build();
        LocalMediaFileRequest request = new LocalMediaFileRequest.LocalMediaFileBuilder(MediaType.AUDIO)
                .addOrderBy(orderByClause)
                .whereClause(whereClause)
                .build();

        // Runs the query asynchronously, and the listener below applies the result on the main
        // thread.
        ListenableFuture<MediaResult> future = mediaLoader.loadFileAsyncDefault(request);

        // Only a Success result updates the views, and any other result leaves the previous list
        // shown. Failures from the future are rethrown unchecked on the main thread.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaResult result = future.get();
                    if(result instanceof MediaResult.Success){
                        List media = ((MediaResult.Success) result).getMediaList();
                        if(media.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else
                            emptyView.setVisibility(View.INVISIBLE);

                        // savedItems is refilled in place so the search watcher filters the newest
                        // data, and the adapter is reset to the full list.
                        savedItems.clear();
                        savedItems.addAll(media);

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

    /**
     * Every finish, from a tap or the back button, slides this screen down while the one below
     * stays still; the transition is set right after super.finish so it applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_down, R.anim.still);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saved_audio_activity);

        mediaLoader = new MediaRepository.Builder(this).build();

        applyWindowStyle();
        bindViews();
        setupListeners();
        setupRecyclerView(new ArrayList<>());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen drops the selection and clears the search, and the empty text makes
        // the watcher restore the full list.
        adapter.clearSelection();
        searchInput.setText("");
        searchInput.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, so files newly saved under Music/VC appear.
        loadSavedAudio();
    }
}
