/*
 * Builds one full-screen page per gallery image for a ViewPager, inflating a fresh page view and
 * loading the picture with Glide from its content Uri. The page view itself is the key object
 * handed back to the pager, so isViewFromObject compares by identity and destroyItem removes that
 * same view. The list is shared with the owner, which refills it and calls notifyDataSetChanged.
 */
package com.solvenor.photoediter.ui.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.darsh.multipleimageselect.models.Image;
import base.photo.app.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private List<Image> images;

    public ImagePagerAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        if (images == null) {
            return 0;
        } else {
            return images.size();
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes the pager drop and rebuild all pages on
        // notifyDataSetChanged; without it, pages kept from before a deletion would still show the
        // removed image.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_preview_image, container, false);
        final ImageView imageView = view.findViewById(R.id.image_view);

        Image image = images.get(position);
        if (image != null) {
            Glide.with(context).load(image.uri).into(imageView);
        }

        // The page must be added to the container here; the pager only tracks the returned object.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
