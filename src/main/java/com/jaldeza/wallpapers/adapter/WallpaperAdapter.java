/*
 * Adapts a list of Wallpapers to RecyclerView tiles inflated from wallpaper_item. Each bind loads
 * a resized image through the address Utils.buildSlirUrl builds, sets the title and picks the
 * filled or outlined heart from is_favorite. It also gives the tile a click that passes the whole
 * Serializable Wallpapers object to ViewWallpapersActivity. The adapter keeps the caller's list as
 * given, so the caller's later changes show once the caller notifies the adapter.
 */
package com.jaldeza.wallpapers.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jaldeza.wallpapers.R;
import com.jaldeza.wallpapers.ViewWallpapersActivity;
import com.jaldeza.wallpapers.modal.Wallpapers;
import com.jaldeza.wallpapers.utils.Utils;

import java.util.List;

/**
 * Binds wallpaper tiles: the image at half the screen width, the title and the favourite heart.
 * A tap opens ViewWallpapersActivity for that wallpaper.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {

    private Context context;
    /**
     * This is the caller's list itself, not a copy; item count and positions follow it.
     */
    private List<Wallpapers> wallpapers;

    public WallpaperAdapter(Context context, List<Wallpapers> wallpapers) {
        this.context = context;
        this.wallpapers = wallpapers;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView wallpaperImage;
        TextView titleText;
        ImageView favoriteImage;

        public ViewHolder(View itemView) {
            super(itemView);
            wallpaperImage = (ImageView) itemView.findViewById(R.id.imageViewWallpaper);
            titleText = (TextView) itemView.findViewById(R.id.textViewWallpaperTitle);
            favoriteImage = (ImageView) itemView.findViewById(R.id.imageViewFavorite);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Wallpapers wallpaper = wallpapers.get(position);
        // Reads the width stored under ScreenWidth/width, or 720 when absent, and requests half of
        // it. A 1080-pixel screen therefore loads 540-pixel-wide images.
        int screenWidth = context.getSharedPreferences("ScreenWidth", Context.MODE_PRIVATE).getInt("width", 720);
        Glide.with(context).load(Utils.buildSlirUrl(wallpaper.getSrc(), screenWidth / 2)).into(holder.wallpaperImage);
        holder.titleText.setText(wallpaper.getTitle());
        // Only the string "1" counts as a favourite; null or any other value shows the outline.
        holder.favoriteImage.setImageResource("1".equals(wallpaper.getIs_favorite()) ? R.mipmap.ic_heart : R.mipmap.ic_heart_outlined);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewWallpapersActivity.class);
                intent.putExtra("wallpapers", wallpaper);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids must be decimal strings, because Long.parseLong throws on anything else, null
        // included.
        return Long.parseLong(wallpapers.get(position).getWallpaper_id());
    }
}
