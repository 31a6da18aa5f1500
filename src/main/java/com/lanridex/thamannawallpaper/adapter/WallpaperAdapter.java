/*
 * Feeds a RecyclerView grid from a list of WallpaperImages: each entry gets one inflated
 * wallpaper_item cell, and Glide loads the entry's medium image into that cell's thumbnail. The
 * list is held by reference, so a caller changes it and then calls refresh. Taps are not handled
 * in the adapter itself. ItemClickTouchListener is added to the RecyclerView separately; it finds
 * the cell under a touch and passes that cell and its adapter position to an OnItemClickListener.
 */
package com.lanridex.thamannawallpaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanridex.thamannawallpaper.R;
import com.lanridex.thamannawallpaper.model.WallpaperImages;

import java.util.ArrayList;

/**
 * Grid of wallpapers, one square cell each showing the medium image. The list is the caller's;
 * refresh shows what it holds now.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {

    /**
     * Passed to Glide.with on every bind, so image loads are tied to this context.
     */
    private Context context;
    private ArrayList<WallpaperImages> wallpapers;

    public WallpaperAdapter(Context context, ArrayList<WallpaperImages> wallpapers) {
        this.context = context;
        this.wallpapers = wallpapers;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind starts a new load into the reused ImageView, and Glide drops the view's
        // earlier request, so a recycled cell does not end up with the previous entry's image.
        Glide.with(context).load(wallpapers.get(position).getMedium()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    public void refresh() {
        // Rebinds every cell, since no range of changed items is given.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns taps and long presses on a cell into OnItemClickListener calls with its position.
     */
    public static class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private OnItemClickListener listener;

        public ItemClickTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
            this.listener = listener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report the up
            // event of a tap as handled, and onInterceptTouchEvent uses that as its click signal.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses come from the detector's timeout and not from a new touch
                    // event, so they are reported here, looking the cell up again at the press
                    // point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // The detector is fed only while a cell lies under the finger; because of the
            // short-circuit, touches in empty grid space never reach it.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // False never claims the gesture, so the RecyclerView still scrolls and the cells
            // still get their touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
