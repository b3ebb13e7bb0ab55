/*
 * Shows one MediaFile in a picker cell and reacts to its selection status. prepare resets the
 * recycled views and applies the theme, attach stores the item and wires the remove button, bind
 * fills the type icon and duration overlays from the config, and loadContent loads the thumbnail.
 * onStatusChanged animates the selection indicator and error text, and detach clears the image and
 * the listener. theme and config come from the binding adapter, so applyTheme and bindMedia throw
 * when it is not a ConfigurableAdapter.
 */
package holder

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import app.binding2.MediaItemBinding
import app.picker.glide.CheckerBoardTransformation
import app.picker.media.MediaFileBase
import cache.SignatureKey
import color.ColorProvider
import com.galdafen.droid.picker.provider.media.MediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.h_2
import extensions.context
import extensions.hide
import extensions.layoutInflater
import extensions.show
import format.formatDuration
import icons.TypeIcons
import imagedispose.disposeRequest
import imageloader.imageLoader
import loading.loadMedia
import mediaitem.DurationItem
import mediaitem.ImageItem
import mediaitem.VideoItem
import mediaoptions.MediaLoaderOptions
import mediastatus.MediaStatus
import request.ImageLoadRequest
import thumbnail.ThumbnailOptions

class MediaItemViewHolder(viewBinding: MediaItemBinding) :
    BaseMediaViewHolder(viewBinding), View.OnClickListener {

    /**
     * The placeholder color is fetched once per holder, on first use in applyTheme, and reused for
     * every later item.
     */
    private val lazyDefaultColor = lazy {
        ColorProvider.placeholderColor()
    }
    val defaultColor get() = lazyDefaultColor.value

    /**
     * Re-read on each access through requireBinding and cast to MediaItemBinding, the type create
     * inflates.
     */
    private val binding get() = requireBinding() as MediaItemBinding

    override fun loadContent() {
        super.loadContent()
        // A null current item skips loading; a non-null item that is not a MediaFile makes the
        // cast throw.
        val file = currentItem() as MediaFile? ?: return
        loadImage(file)
    }

    private fun loadImage(file: MediaFile) {
        val mimeType = file.mimeType

        // MediaFileBase files, GIFs (compared ignoring case, so "IMAGE/GIF" counts) and audio MIME
        // types go through loadMedia; anything else, such as a plain "image/jpeg" file, takes the
        // Glide branch.
        if (file is MediaFileBase
            || mimeType.equals("image/gif", true)
            || mimeType.startsWith("audio/")
        ) {
            binding.imageView.loadMedia(file) {
                options(MediaLoaderOptions())
            }
        } else {
            Glide.with(binding.imageView)
                .e()
                .load(file.uri)
                .j(ThumbnailOptions)
                .i0(SignatureKey(file.uri.toString() + ":" + file.hashCode()))
                .L0(h_2.k())
                .o0(CheckerBoardTransformation())
                .into(binding.imageView)
        }
    }


    override fun prepare(position: Int) {
        super.prepare(position)
        // The previous item's request is disposed and its drawable cleared so a recycled cell
        // shows no old thumbnail; the overlays below stay hidden until bindMedia or
        // onStatusChanged shows them.
        binding.imageView.let {
            disposeRequest(it)
            it.setImageDrawable(null)
        }
        binding.typeImageView.hide()
        binding.durationTextView.hide()
        binding.errorTextView.hide() // hide error text
        binding.removeButton.hide()//hide remove view
        applyTheme()
    }

    /**
     * Repeats prepare's image reset and drops the listener set in bindWithClick, so a detached
     * holder stops sending remove actions.
     */
    override fun detach() {
        super.detach()
        binding.imageView.let {
            disposeRequest(it)
            it.setImageDrawable(null)
        }
        binding.removeButton.setOnClickListener(null) //detach click
    }

    /**
     * Goes through bindWithClick, which calls super.attach; calling attach there instead would
     * recurse into this method.
     */
    override fun attach(item: Any) {
        bindWithClick(item as MediaFile)
    }

    /**
     * Selected dims the image to 0.6 alpha and fades the indicator in, showing it when the fade
     * starts; Error and every other status restore full alpha and fade the indicator out, hiding
     * it when the fade ends. Only Error shows errorTextView. Each branch sets its own listener
     * because a view's animate() animator keeps the last listener given to it.
     */
    override fun onStatusChanged(status: MediaStatus) {
        super.onStatusChanged(status)

        //Handle status
        when (status) {
            is MediaStatus.Selected -> {
                binding.imageView.animate().alpha(0.6f).start()
                val animator =
                    binding.selectionIndicator.animate().alpha(1.0f).setListener(object :
                        Animator.AnimatorListener {

                        override fun onAnimationStart(animation: Animator) {
                            binding.selectionIndicator.show()

                        }

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                    })
                animator.start()
                binding.errorTextView.hide() // hide error text
            }

            is MediaStatus.Error -> {
                binding.imageView.animate().alpha(1.0f).start()
                val animator =
                    binding.selectionIndicator.animate().alpha(0.0f).setListener(object :
                        Animator.AnimatorListener {

                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            binding.selectionIndicator.hide()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })
                animator.start()
                binding.errorTextView.show() // show error text

            }

            else -> {
                binding.imageView.animate().alpha(1.0f).start()
                val animator =
                    binding.selectionIndicator.animate().alpha(0.0f).setListener(object :
                        Animator.AnimatorListener {

                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            binding.selectionIndicator.hide()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    })
                animator.start()
                binding.errorTextView.hide() // hide error text
            }
        }
    }


    private fun applyTheme() {
        binding.selectionIndicator.setIndicatorColor(theme.primaryColor)
        // An existing background is kept; the placeholder color fills only an empty one.
        if (binding.imageView.background == null) {
            binding.imageView.setBackgroundColor(defaultColor)
        }
    }

    protected fun bindMedia(item: MediaFile) {
        applyTheme()

        //show remove option
        binding.removeButton.show()

        //show type icon
        if (config.showTypeIcon) {
            // An item matching several of these types gets the first listed, so ImageItem wins; an
            // item matching none hides the icon.
            val typeIcon = when (item) {
                is ImageItem -> TypeIcons.IMAGE_ITEM
                is DurationItem -> TypeIcons.DURATION_ITEM
                is VideoItem -> TypeIcons.VIDEO_ITEM
                else -> null
            }
            binding.typeImageView.let {
                if (typeIcon != null) {
                    imageLoader(it.context)
                        .enqueue(ImageLoadRequest.Builder(it.context)
                            .data(typeIcon)
                            .target(it)
                            .build()
                        )
                    // The view is shown right after the request is enqueued, not when the icon
                    // finishes loading.
                    it.show()
                } else {
                    it.hide()
                }
            }
        } else {
            binding.typeImageView.hide()
        }

        //show duration
        if (config.showDuration) {
            // Only DurationItem and VideoItem carry a duration in milliseconds; other items hide
            // the label even when showDuration is on.
            val duration = when (item) {
                is DurationItem -> item.durationInMs
                is VideoItem -> item.durationInMs
                else -> null
            }
            binding.durationTextView.let {
                if (duration != null) {
                    it.text = context.formatDuration(duration)
                    it.show()
                } else {
                    it.hide()
                }
            }
        } else {
            binding.durationTextView.hide()
        }

    }

    override fun bind(item: Any) {
        bindMedia(item as MediaFile)
    }

    protected fun bindWithClick(item: MediaFile) {
        super.attach(item)
        // The listener is the holder itself, so remove clicks reach onClick.
        binding.removeButton.setOnClickListener(this)  //attach click listener
    }


    override fun onClick(view: View) {
        // Views are matched by id; clicks on any view other than removeButton are ignored.
        when (view.id) {
            binding.removeButton.id -> {
                sendAction("key_remove_item")
            }
        }
    }

    companion object {
        fun create(parent: ViewGroup): MediaItemViewHolder {
            // attachToParent is false because RecyclerView adds the item view to the parent
            // itself.
            return MediaItemBinding.inflate(
                parent.layoutInflater,
                parent,
                false
            ).run {
                MediaItemViewHolder(this)
            }
        }
    }

}
