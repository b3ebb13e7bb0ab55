/*
 * Binds the player layout, whose root is a BlurView. It exposes sixteen fields: cards, buttons, a
 * PlayerView, a progress indicator, a Slider, two text views, a list and more. inflate builds the
 * tree and hands the root to bind. bind looks up fifteen children by id in a fixed order and
 * throws, naming the first one that is absent. blurBackground is not looked up; it is the root
 * cast to BlurView, so it and getRoot return the same object.
 */
package app.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.galdafen.cropvideos.R;
import androidx.viewbinding.ViewBindings;

import com.galdafen.droid.common.widget.blurview.BlurView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

public final class PlayerBinding implements ViewBinding {
  @NonNull private final BlurView rootView;

  @NonNull public final AppCompatImageView coverImage;

  @NonNull public final MaterialCardView controlsCard;

  @NonNull public final AppCompatImageView playButton;

  @NonNull public final ConstraintLayout container;

  @NonNull public final FrameLayout playerFrame;

  /**
   * This is filled from the image id, not from an artwork id.
   */
  @NonNull public final ImageFilterView artwork;

  @NonNull public final MaterialCardView infoCard;

  @NonNull public final RecyclerView list;

  @NonNull public final AppCompatImageView closeButton;

  @NonNull public final LinearLayoutCompat actions;

  @NonNull public final PlayerView player;

  /**
   * This is the root itself, not a separate child view.
   */
  @NonNull public final BlurView blurBackground;

  @NonNull public final CircularProgressIndicator progress;

  @NonNull public final AppCompatTextView title;

  @NonNull public final Slider seekBar;

  @NonNull public final AppCompatTextView subtitle;

  private PlayerBinding(@NonNull BlurView rootView, @NonNull AppCompatImageView coverImage,
      @NonNull MaterialCardView controlsCard, @NonNull AppCompatImageView playButton,
      @NonNull ConstraintLayout container, @NonNull FrameLayout playerFrame,
      @NonNull ImageFilterView artwork, @NonNull MaterialCardView infoCard,
      @NonNull RecyclerView list, @NonNull AppCompatImageView closeButton,
      @NonNull LinearLayoutCompat actions, @NonNull PlayerView player,
      @NonNull BlurView blurBackground, @NonNull CircularProgressIndicator progress,
      @NonNull AppCompatTextView title, @NonNull Slider seekBar,
      @NonNull AppCompatTextView subtitle) {
    this.rootView = rootView;
    this.coverImage = coverImage;
    this.controlsCard = controlsCard;
    this.playButton = playButton;
    this.container = container;
    this.playerFrame = playerFrame;
    this.artwork = artwork;
    this.infoCard = infoCard;
    this.list = list;
    this.closeButton = closeButton;
    this.actions = actions;
    this.player = player;
    this.blurBackground = blurBackground;
    this.progress = progress;
    this.title = title;
    this.seekBar = seekBar;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public BlurView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with the parent's layout params but left unattached. The branch below
    // attaches it when attachToParent is true, and a null parent there throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.coverImage;
      // Locals hold each found view. The constructor runs only after all fifteen lookups pass, so
      // a partial binding never exists.
      AppCompatImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.controlsCard;
      MaterialCardView controlsCard = ViewBindings.findChildViewById(rootView, id);
      if (controlsCard == null) {
        break missingId;
      }

      id = R.id.playButton;
      AppCompatImageView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.container;
      // container is typed ConstraintLayout, so a view of another class under this id fails with
      // ClassCastException, not with the missing-view message.
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.playerFrame;
      FrameLayout playerFrame = ViewBindings.findChildViewById(rootView, id);
      if (playerFrame == null) {
        break missingId;
      }

      // artwork is resolved through the image id, which other bindings here share. A missing view
      // is therefore reported as image.
      id = R.id.image;
      ImageFilterView artwork = ViewBindings.findChildViewById(rootView, id);
      if (artwork == null) {
        break missingId;
      }

      id = R.id.infoCard;
      MaterialCardView infoCard = ViewBindings.findChildViewById(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.closeButton;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.actions;
      LinearLayoutCompat actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      // This cast of the root sits among the lookups. A non-BlurView root throws
      // ClassCastException here, after the first eleven children are found but before progress,
      // title, seekBar and subtitle are checked.
      BlurView blurBackground = (BlurView) rootView;

      id = R.id.progress;
      CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // seekBar is a Material Slider, not an Android SeekBar, so callers work with it through the
      // Slider API.
      Slider seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.subtitle;
      AppCompatTextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; this cannot fail once the cast above has
      // passed.
      return new PlayerBinding((BlurView) rootView, coverImage, controlsCard, playButton,
          container, playerFrame, artwork, infoCard, list, closeButton, actions, player,
          blurBackground, progress, title, seekBar, subtitle);
    }
    // For example, if the layout lacks only subtitle, every earlier lookup passes, id is left at
    // subtitle, and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
