/*
 * Dialog for trimming an audio track, setting its volume and toggling its fade-in and fade-out
 * flags, all stored in the VideoEditSession singleton, with preview through the ExoPlayer from
 * PlayerHolder. onActivityCreated wires things up in a fixed order: views and player, then
 * listeners, then the scrub bar (which first snapshots the session), then the main-thread progress
 * loop. Controls write straight into the session as the user moves them. The done button keeps
 * those edits when at least 1000 ms is selected, while the confirm button writes the snapshot back
 * and closes. Preview plays from the trim start, the position bar counts ms from that start, and a
 * touch on either bar, a dismissal or a pause stops and rewinds it.
 */
package app.ui2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.media3.exoplayer.ExoPlayer;

import app.media5.PlayerHolder;
import app.media5.SingleClickListener;
import app.media5.VideoEditSession;
import app.media5.VideoUtils;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.view.scrubber.AudioScrubBarSimple;

import app.scrubber.ProgressCallbacks;

public class EditAudioDialog extends DialogFragment {
    /**
     * Snapshot of the session's trim start, trim end, volume and fade flags, taken by saveState
     * when the dialog opens and written back by onConfirm. leftMuted holds the fade-in flag and
     * rightMuted holds the fade-out flag.
     */
    private long startMillis;
    private long endMillis;
    private float volume;
    private boolean leftMuted;
    private boolean rightMuted;
    private SeekBar volumeSeekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView durationText;
    /**
     * Bound to the view with id edit_audio_cancel; a click on it runs onConfirm, which restores
     * the snapshot.
     */
    private ImageView confirmButton;
    private ImageButton doneButton;
    private TextView resetButton;
    private ImageView playButton;
    private SeekBar positionSeekBar;
    /**
     * Main-looper handler, created lazily in setupProgressUpdater, on which progressUpdater
     * reposts itself on every pass while preview runs.
     */
    private Handler mainHandler;
    private Runnable progressUpdater;
    /**
     * Set by stopPlayback and cleared by scheduleProgress; the updater ends its loop on the first
     * pass that sees it true.
     */
    private boolean paused;
    private AudioScrubBarSimple scrubBar;
    private ExoPlayer player;
    private TextView leftToggle;
    private TextView rightToggle;
    /**
     * Called by the reset button without a null check, so it must be set through setListener
     * before reset can be tapped; onDestroy clears it.
     */
    private Callback listener;

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView has
     * inflated the layout; every later setup step reads these fields.
     */
    private void bindViews() {
        this.confirmButton = getView().findViewById(R.id.edit_audio_cancel);
        this.playButton = getView().findViewById(R.id.edit_audio_play);
        this.positionSeekBar = getView().findViewById(R.id.edit_audio_position);
        this.volumeSeekBar = getView().findViewById(R.id.edit_audio_volume);
        this.startTimeText = getView().findViewById(R.id.edit_audio_start_time);
        this.endTimeText = getView().findViewById(R.id.edit_audio_end_time);
        this.durationText = getView().findViewById(R.id.edit_audio_duration);
        this.scrubBar = getView().findViewById(R.id.edit_audio_scrub_bar);
        this.doneButton = getView().findViewById(R.id.edit_audio_done);
        this.resetButton = getView().findViewById(R.id.edit_audio_reset);
        this.leftToggle = getView().findViewById(R.id.edit_audio_fade_in);
        this.rightToggle = getView().findViewById(R.id.edit_audio_fade_out);
        this.player = PlayerHolder.getPlayer(getContext());
    }

    private void setupListeners() {
        this.confirmButton.setOnClickListener((v) -> onConfirm(v));
        this.playButton.setOnClickListener( (v) -> onPlayClicked(v));
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Keeps the current session edits and closes only when end minus start is at least
                // 1000 ms. For example, 2000 to 2900 is 900 ms, so only the toast appears.
                if (VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart() >= 1000) {
                    EditAudioDialog.this.dismiss();

                } else {
                    Toast.makeText(EditAudioDialog.this.getContext(), "Select more than 1s audio", Toast.LENGTH_SHORT).show();
                }

            }
        });
        this.positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the offset in ms from the trim start, so progress 1500 with start
                // 2000 seeks to 3500. Updates written by the progress loop are not from the user,
                // so they cause no seek.
                if (fromUser) {
                    EditAudioDialog.this.player.seekTo((long) (progress + VideoEditSession.getInstance().getAudioStart()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A drag first stops playback, which rewinds to the trim start; the drag's own
                // seeks then move from there.
                EditAudioDialog.this.stopPlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set before the listener below is attached, so this first value writes nothing back to
        // the player or session; a volume of 0.75 becomes progress 75.
        this.volumeSeekBar.setProgress((int) (VideoEditSession.getInstance().getAudioVolume() * 100.0f));
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on programmatic changes too, because there is no fromUser check, so reset's
                // setProgress(100) also lands here. Progress 40 gives volume 0.4, and the session
                // stores whatever volume the player reports back.
                EditAudioDialog.this.player.setVolume(((float) progress) * 0.01f);
                VideoEditSession.getInstance().setAudioVolume(EditAudioDialog.this.player.getVolume());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Only the off state is drawn here; a flag that is on leaves the view with the background
        // it already has.
        if (!VideoEditSession.getInstance().isFadeIn()) {
            this.leftToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_off));
        }
        if (!VideoEditSession.getInstance().isFadeOut()) {
            this.rightToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_off));
        }
        this.leftToggle.setOnClickListener((v) -> onLeftToggle(v));
        this.rightToggle.setOnClickListener((v) -> onRightToggle(v));
        this.resetButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Reset sets volume to 1.0 and both fade flags to on, but leaves trim start and
                // end unchanged; the volume bar's move to 100 also re-runs its listener.
                EditAudioDialog.this.listener.onFinished();
                VideoEditSession.getInstance().setFadeIn(true);
                VideoEditSession.getInstance().setFadeOut(true);
                VideoEditSession.getInstance().setAudioVolume(1.0f);
                EditAudioDialog.this.player.setVolume(1.0f);
                EditAudioDialog.this.volumeSeekBar.setProgress(100);
                EditAudioDialog.this.leftToggle.setBackground(ContextCompat.getDrawable(EditAudioDialog.this.getContext(), R.drawable.fade_toggle_on));
                EditAudioDialog.this.rightToggle.setBackground(ContextCompat.getDrawable(EditAudioDialog.this.getContext(), R.drawable.fade_toggle_on));
            }
        });
    }

    private void setupProgressUpdater() {
        // Tag "0" means stopped. onPlayClicked reads the tag, so it must be set before the first
        // play click.
        this.playButton.setTag("0");
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        this.progressUpdater = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    // The stop test reads the progress written on the previous pass, so playback
                    // stops one pass after the bar reaches max. For example, start 2000 and end
                    // 5000 give max 3000, which is reached when the player is at 5000 ms.
                    if (EditAudioDialog.this.positionSeekBar.getProgress() >= EditAudioDialog.this.positionSeekBar.getMax() || EditAudioDialog.this.paused || EditAudioDialog.this.isDetached()) {
                        EditAudioDialog.this.stopPlayback();
                    } else {
                        // A post with no delay reruns this on the next main-loop pass rather than
                        // on a fixed timer.
                        EditAudioDialog.this.mainHandler.post(this);
                    }
                    // Still runs on the pass that stops playback, writing the bar from whatever
                    // position the player reports after the rewind.
                    EditAudioDialog.this.positionSeekBar.setProgress((int) (EditAudioDialog.this.player.getCurrentPosition() - VideoEditSession.getInstance().getAudioStart()));
                } catch (Exception e) {
                    // An exception before the repost ends the loop; one thrown after it is printed
                    // while the loop carries on.
                    e.printStackTrace();
                }
            }
        };
    }

    private void setupScrubBar() {
        // The snapshot must be taken before any edit, so that onConfirm can restore the values the
        // dialog opened with; it also needs the player that bindViews set.
        saveState();
        updateTimeLabels();
        // The track's length, by which the bar also places its handles (the shared player may not
        // have read it yet).
        this.scrubBar.setDuration(VideoEditSession.getInstance().getAudioDuration());
        this.scrubBar.setOnProgressChangeListener(new ProgressCallbacks() {
            @Override // app.scrubber.ProgressCallbacks
            public void onStartMoved() {
                // Handle positions reach the session only while they are more than 1 apart. At
                // start 3000 and end 3001 the move is ignored and the session keeps its last
                // value.
                if (EditAudioDialog.this.scrubBar.getEndPosition() - EditAudioDialog.this.scrubBar.getStartPosition() > 1) {
                    VideoEditSession.getInstance().setAudioStart(EditAudioDialog.this.scrubBar.getStartPosition());
                    EditAudioDialog.this.updateTimeLabels();
                }
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onEndMoved() {
                if (EditAudioDialog.this.scrubBar.getEndPosition() - EditAudioDialog.this.scrubBar.getStartPosition() > 1) {
                    VideoEditSession.getInstance().setAudioEnd(EditAudioDialog.this.scrubBar.getEndPosition());
                    EditAudioDialog.this.updateTimeLabels();
                }
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onStartReleased() {
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onEndReleased() {
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onProgressMoved() {
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onTouchStarted() {
                // Touching the bar stops and rewinds playback before any handle moves.
                EditAudioDialog.this.stopPlayback();
            }

            @Override // app.scrubber.ProgressCallbacks
            public void onTouchEnded() {
            }
        });
    }

    /**
     * Writes back every value saveState captured, which undoes this dialog's edits to the session,
     * and then closes.
     */
    private void onConfirm(View v) {
        VideoEditSession.getInstance().setAudioVolume(this.volume);
        VideoEditSession.getInstance().setAudioEnd(this.endMillis);
        VideoEditSession.getInstance().setAudioStart(this.startMillis);
        VideoEditSession.getInstance().setFadeIn(this.leftMuted);
        VideoEditSession.getInstance().setFadeOut(this.rightMuted);
        dismiss();
    }

    private void onPlayClicked(View tag) {
        // Tag "0" (stopped) starts playback; any other tag stops and rewinds it.
        if (this.playButton.getTag().equals("0")) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    private void onLeftToggle(View view) {
        // Flips the session's fade-in flag and swaps the toggle's background to match the new
        // state.
        if (VideoEditSession.getInstance().isFadeIn()) {
            VideoEditSession.getInstance().setFadeIn(false);
            this.leftToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_off));
            return;
        }
        VideoEditSession.getInstance().setFadeIn(true);
        this.leftToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_on));
    }

    private void onRightToggle(View view) {
        // Same flip for fade-out; the background is set before the flag here, with the same end
        // result.
        if (VideoEditSession.getInstance().isFadeOut()) {
            this.rightToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_off));
            VideoEditSession.getInstance().setFadeOut(false);
            return;
        }
        VideoEditSession.getInstance().setFadeOut(true);
        this.rightToggle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.fade_toggle_on));
    }

    /**
     * Creates the dialog with a "title" string stored in its arguments bundle.
     */
    static EditAudioDialog newInstance() {
        EditAudioDialog frag = new EditAudioDialog();
        Bundle args = new Bundle();
        args.putString("title", "Edit music");
        frag.setArguments(args);
        return frag;
    }

    private void stopPlayback() {
        // Playback rewinds to the trim start. Setting paused makes the updater end its loop on its
        // next pass.
        this.player.setPlayWhenReady(false);
        this.player.seekTo(VideoEditSession.getInstance().getAudioStart());
        // Tag "0" makes the next play click start playback again.
        this.playButton.setTag("0");
        this.playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play));
        this.paused = true;
    }

    private void startPlayback() {
        // Needs at least 1000 ms selected; 2000 to 2800 is 800 ms and only shows the toast.
        if (VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart() >= 1000) {
            // The bar's range is the selection length in ms, matching the offset used by the seek
            // listener and the updater; 2000 to 5000 gives max 3000.
            this.positionSeekBar.setMax((int) (VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart()));
            this.player.seekTo(VideoEditSession.getInstance().getAudioStart());
            this.positionSeekBar.setProgress(0);
            this.player.setPlayWhenReady(true);
            this.playButton.setTag("1");
            this.playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause));
            scheduleProgress();
            return;
        }
        Toast.makeText(getContext(), "Select more than 1s audio", Toast.LENGTH_SHORT).show();
    }

    private void scheduleProgress() {
        // Cleared before posting, so the updater's first pass keeps looping instead of stopping on
        // the true left by the last stopPlayback. The post relies on setupProgressUpdater having
        // created mainHandler and progressUpdater.
        this.paused = false;
        if (!isDetached()) {
            this.mainHandler.post(this.progressUpdater);
        }
    }

    private void updateTimeLabels() {
        this.startTimeText.setText(VideoUtils.formatDuration(VideoEditSession.getInstance().getAudioStart()));
        this.endTimeText.setText(VideoUtils.formatDuration(VideoEditSession.getInstance().getAudioEnd()));
        // The duration label shows end minus start, so 2000 and 5000 show the formatted value of
        // 3000.
        this.durationText.setText(VideoUtils.formatDuration(VideoEditSession.getInstance().getAudioEnd() - VideoEditSession.getInstance().getAudioStart()));
    }

    private void saveState() {
        this.startMillis = VideoEditSession.getInstance().getAudioStart();
        this.endMillis = VideoEditSession.getInstance().getAudioEnd();
        this.volume = VideoEditSession.getInstance().getAudioVolume();
        this.leftMuted = VideoEditSession.getInstance().isFadeIn();
        this.rightMuted = VideoEditSession.getInstance().isFadeOut();
        // Also applies the stored volume to the player and writes both fade flags back to the
        // session unchanged.
        this.player.setVolume(this.volume);
        VideoEditSession.getInstance().setFadeIn(this.leftMuted);
        VideoEditSession.getInstance().setFadeOut(this.rightMuted);
    }

    public void setListener(Callback cb) {
        this.listener = cb;
    }

    public interface Callback {
        void onFinished();
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed means the back key does not close this dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot set to false, because the fragment machinery attaches the
        // returned view itself.
        return inflater.inflate(R.layout.dialog_edit_audio, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: views and player come first, then listeners, then the scrub bar (whose
        // saveState uses the player), then the progress loop, which creates mainHandler and sets
        // the play tag.
        bindViews();
        setupListeners();
        setupScrubBar();
        setupProgressUpdater();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops and rewinds the player so that preview audio does not go on after the dialog
        // closes.
        stopPlayback();
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Pausing the fragment also stops preview and rewinds it to the trim start.
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the callback reference as the fragment is destroyed.
        setListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window win = getDialog().getWindow();
        // Width is VideoUtils.getScreenWidth minus 192, in the pixels setLayout takes. Height -2
        // is WRAP_CONTENT, and gravity 17 is Gravity.CENTER.
        win.setLayout(VideoUtils.getScreenWidth(getContext()) - 192, -2);
        win.setGravity(17);
    }
}
