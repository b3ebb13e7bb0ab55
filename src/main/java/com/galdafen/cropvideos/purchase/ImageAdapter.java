/*
 * Feeds a RecyclerView an endless, repeating list of raw image resources. It reports a
 * near-unbounded item count and maps each adapter position back onto the resource array. Each
 * inflated item is sized from the screen width, and binding is handed to ImageViewHolder.
 */
package com.galdafen.cropvideos.purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;

import app.media5.VideoUtils;

public class ImageAdapter extends RecyclerView.Adapter {
    //variable
    private final int[] resArray;
    private final Context context;

    public ImageAdapter(Context context, int[] resArray) {
        this.resArray = resArray;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The modulo wraps positions around the array, so with 3 resources, position 7 binds
        // resArray[1].
        int absolutePosition = i % resArray.length;
        ((ImageViewHolder) viewHolder).bind(resArray[absolutePosition], context);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_item_video, viewGroup, false);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

        int screenWidth = VideoUtils.getScreenWidth(context);

        float nestedPadding = 1.1f;

        // Dividing by 1.1 makes each item about 91% of the screen wide, so 1080 px gives (int)
        // 981.8 = 981 px, leaving part of the next item in view.
        layoutParams.width = (int) (screenWidth / nestedPadding);

        view.setLayoutParams(layoutParams);
        return new ImageViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // This count lets scrolling run as if endless, and the modulo in onBindViewHolder keeps
        // every index inside resArray.
        return Integer.MAX_VALUE;
    }


}
