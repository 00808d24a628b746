/*
 * Shows a list of image files as RecyclerView rows, decoding each file into a bitmap that becomes
 * the background of the row's main image. Taps on that image, the delete icon and the share icon
 * all go to one optional listener, along with the file and its current position. The adapter reads
 * the caller's list directly, so later changes to that list appear only after the caller notifies
 * the adapter.
 */
package com.jalmevan.distancemeter.vs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmevan.distancemeter.vs.R;

import java.io.File;
import java.util.List;

public class ImgListAdapter extends RecyclerView.Adapter<ImgListAdapter.MyViewHolder> {

    /**
     * The caller's list is stored as given, not copied, and both the row count and the clicked
     * files are read from it.
     */
    List<File> mList;
    /**
     * Stays null until setOnItemClickListener is called, and the click handlers ignore taps while
     * it is null.
     */
    OnItemClickListener mOnClickListener = null;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        Context context;
        ImageView img_screen,img_delete,img_share;

        /**
         * Looks up the three image views once per inflated row, so every later bind of this holder
         * reuses them.
         */
        public MyViewHolder(Context context, View v) {
            super(v);
            this.context = context;
            img_screen=v.findViewById(R.id.img_screen);
            img_delete=v.findViewById(R.id.img_delete);
            img_share=v.findViewById(R.id.img_share);
        }
    }

    public  ImgListAdapter(List<File> myDataset) {
        mList = myDataset;
    }

    public  interface OnItemClickListener {
        void onItemClick(View view, File data, int position);
        void onDeleteItemClick(View view, File data, int position);
        void onShareItemClick(View view, File data, int position);
    }

    public void setOnItemClickListener(OnItemClickListener toClickListener) {
        mOnClickListener = toClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Passes false for attachToRoot because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mywork_images_row, viewGroup, false);
        return new MyViewHolder(viewGroup.getContext(), view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, final int position) {
        // Decodes the whole file at full size on every bind, and decodeFile returns null when the
        // file cannot be decoded.
        Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(mList.get(position)));
        myViewHolder.img_screen.setBackground(new BitmapDrawable(myBitmap));

        myViewHolder.img_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time rather than the bound one, because rows may have
                // moved or been removed since binding, and NO_POSITION marks a row that is pending
                // removal or layout.
                int position = myViewHolder.getAdapterPosition();
                if (mOnClickListener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                mOnClickListener.onItemClick(view, mList.get(position), position);
            }
        });

        myViewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = myViewHolder.getAdapterPosition();
                if (mOnClickListener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                mOnClickListener.onDeleteItemClick(view, mList.get(position), position);
            }
        });

        myViewHolder.img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = myViewHolder.getAdapterPosition();
                if (mOnClickListener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                mOnClickListener.onShareItemClick(view, mList.get(position), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the current size of the caller's list.
        return mList.size();
    }
}
