/*
 * Holds one list item's thumbnail and loads a raw image resource into it with Glide as a bitmap,
 * using the frame at time zero.
 */
package com.galdafen.cropvideos.purchase;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

class ImageViewHolder extends RecyclerView.ViewHolder {

    // bind variable

    ImageView thumbnail;
    private final View rootView;

    ImageViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        FrameLayout playerContainer = itemView.findViewById(R.id.playerContainer);
        thumbnail = itemView.findViewById(R.id.thumbnail);

    }

    void bind(int image, Context context) {
        context.getResources();
        // Tagging the root view with this holder lets code that has only the item view get back
        // the holder and reach its thumbnail.
        rootView.setTag(this);

        RequestOptions requestOptions = new RequestOptions().frame(0L);
        Glide.with(context).asBitmap().load(image).apply(requestOptions)
                .into(thumbnail);
    }
}
