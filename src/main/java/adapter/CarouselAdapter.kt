/*
 * Feeds a RecyclerView a row that claims Int.MAX_VALUE items and maps each position onto the image
 * array by remainder, so every position has an image. Each bound view passes taps to one optional
 * listener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.galdafen.cropvideos.R

/**
 * Endless row of images: positions wrap onto images, so the row scrolls either way without an
 * end. A tap reports the tapped adapter position.
 */
class CarouselAdapter(private val context: Context, private val images: IntArray) :
    RecyclerView.Adapter<CarouselAdapter.ImageHolder>() {

    fun interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Null until set; taps before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_carousel, parent, false))

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // With 3 images, position 7 shows images[1].
        holder.image.setImageResource(images[position % images.size])
        // The position is read at tap time, so it is current even if items moved since binding,
        // and it is not reduced: the listener gets 7, not 1.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition) }
    }

    /**
     * Int.MAX_VALUE works as an endless count.
     */
    override fun getItemCount() = Int.MAX_VALUE

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<ImageView>(R.id.carousel_image)
    }
}
