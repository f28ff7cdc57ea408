/*
 * Holds the image, name and progress bar of one category card, each looked up once when the holder
 * is created. It registers itself as the click listener of the whole item, but its onClick does
 * nothing; taps on the image are handled by CategoriesAdapter.
 */
package com.jaldeza.wallpapers.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldeza.wallpapers.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView categoryImage;
    TextView categoryName;
    ProgressBar progressBar;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarCategoryImage);
        categoryImage = (ImageView) itemView.findViewById(R.id.imageViewCategoryImage);
        categoryName = (TextView) itemView.findViewById(R.id.textViewCategoryName);
    }

    @Override
    public void onClick(View v) {
    }
}
