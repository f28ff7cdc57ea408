/*
 * Fills a list of category cards, each with a screen-sized image, a name and a progress bar shown
 * while the image loads. The adapter overrides delegate to createHolder and bindHolder, which work
 * on the concrete CategoryViewHolder. Tapping a card image records a tracking event through the
 * application object and opens CategoriesActivity for that category.
 */
package com.jaldeza.wallpapers.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaldeza.wallpapers.CategoriesActivity;
import com.jaldeza.wallpapers.R;
import com.jaldeza.wallpapers.utils.Utils;
import com.jaldeza.wallpapers.modal.Categories;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter {

    private List<Categories> categories;
    private Context context;


    public CategoriesAdapter(Context context, List<Categories> categories) {
        this.categories = categories;
        this.context = context;
    }

    public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout params declared on the root of
        // categories_listing.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.categories_listing, null);
        return new CategoryViewHolder(view);
    }

    public void bindHolder(final CategoryViewHolder holder, final int position) {
        // The width comes from the "ScreenWidth" preferences under "width", falling back to 720
        // when unset. Utils.buildSlirUrl combines it with the stored image url to give the url
        // Glide loads.
        SharedPreferences screenHeightWidth = context.getSharedPreferences("ScreenWidth", Context.MODE_PRIVATE);
        int screenWidth = screenHeightWidth.getInt("width", 720);
        String categoryImageUrl = Utils.buildSlirUrl(categories.get(position)
                .getCategory_image_url(), screenWidth);
        holder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(context)
                .load(categoryImageUrl)
                .centerCrop()
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                          boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.categoryImage);
        holder.categoryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application object must be a UserLoginData; otherwise this cast throws when
                // a card is tapped.
                UserLoginData userLoginData = (UserLoginData) context.getApplicationContext();
                userLoginData.trackEvent(
                        categories.get(position).getCategory_name(),
                        context.getString(R.string.viewed),
                        context.getString(R.string.category_tracking));
                String userId = userLoginData.getUser_id();
                Intent intent = new Intent(context
                        , CategoriesActivity.class);
                intent.putExtra(context.getString(R.string.category_name), categories.get(position)
                        .getCategory_name());
                intent.putExtra(context.getString(R.string.category_id), categories.get(position)
                        .getCategory_id());
                // The position was captured at bind time, so the click uses the category that was
                // bound to this holder.
                intent.putExtra("user_id", userId);
                context.startActivity(intent);
            }
        });
        holder.categoryName.setText(categories.get(position)
                .getCategory_name());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Returns the base class value, RecyclerView.NO_ID, so items carry no ids of their own.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
