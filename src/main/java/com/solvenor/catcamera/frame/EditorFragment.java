package com.solvenor.catcamera.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.frame.models.Background;
import com.solvenor.catcamera.utils.AppDataStore;
import com.solvenor.catcamera.utils.ColorPalette;
import com.solvenor.catcamera.utils.EditorUtils;

import java.util.List;

/**
 * The background panel: a photo from the gallery, the colour picker, then a row of downloadable
 * backgrounds and colour swatches. Made with the blurred photo (one photo), it also offers that
 * photo back ("original") and a blur slider, which shows while the background is an image.
 */
public class EditorFragment extends BaseFragment {

    public interface EditorListener {
        void onBackgroundSelected(Background background);

        void onBackgroundPhotoClick();

        void onBackgroundColorPickerClick();

        void onBlurChanged(float blurAmount);

        void onOriginalBackgroundClick();

        void onBackgroundColorSelected(String code);
    }

    private Bitmap preview;
    private boolean imageBackground = true;
    private List<Background> backgrounds;
    private final List<String> colors = ColorPalette.getColors();
    private ImageView originalView;
    private SeekBar blurBar;
    private RecyclerView list;
    private EditorListener listener;

    public static EditorFragment newInstance() {
        return new EditorFragment();
    }

    /** preview: the blurred photo, shown on the "original" button. */
    public static EditorFragment newInstance(Bitmap preview) {
        EditorFragment fragment = new EditorFragment();
        fragment.preview = preview;
        return fragment;
    }

    /** A square thumbnail for the panels' rows. */
    static ImageView thumbnailView(Context context) {
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        ImageView view = new ImageView(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(size / 14, size / 14, size / 14, size / 14);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof EditorListener) {
            listener = (EditorListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_background, container, false);
        originalView = v.findViewById(R.id.img_original);
        blurBar = v.findViewById(R.id.seek_blur);
        list = v.findViewById(R.id.rv_backgrounds);
        originalView.setVisibility(preview == null ? View.GONE : View.VISIBLE);
        originalView.setImageBitmap(preview);
        originalView.setOnClickListener(view -> listener.onOriginalBackgroundClick());
        v.findViewById(R.id.btn_photo).setOnClickListener(view -> listener.onBackgroundPhotoClick());
        v.findViewById(R.id.btn_color).setOnClickListener(view -> listener.onBackgroundColorPickerClick());
        showBlur();
        blurBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onBlurChanged(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        backgrounds = new Gson().fromJson(AppDataStore.getBackgroundsJson(), new TypeToken<List<Background>>() {
        }.getType());
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new BackgroundAdapter());
        return v;
    }

    public void setPreview(Bitmap bitmap) {
        preview = bitmap;
        if (originalView != null) {
            originalView.setImageBitmap(bitmap);
        }
    }

    /** Shows the background as downloaded. */
    public void onBackgroundDownloaded(Background background) {
        if (list != null) {
            list.getAdapter().notifyItemChanged(backgrounds.indexOf(background));
        }
    }

    public void onImageBackgroundApplied() {
        imageBackground = true;
        showBlur();
    }

    /** A colour is not blurred: the slider hides. */
    public void onColorBackgroundApplied() {
        imageBackground = false;
        showBlur();
    }

    private void showBlur() {
        if (blurBar != null) {
            blurBar.setVisibility(preview != null && imageBackground ? View.VISIBLE : View.GONE);
        }
    }

    private class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(thumbnailView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            if (position < backgrounds.size()) {
                Background background = backgrounds.get(position);
                view.setBackgroundColor(Color.LTGRAY);
                view.setAlpha(EditorUtils.isBackgroundDownloaded(view.getContext(), background) ? 1f : 0.5f);
                Glide.with(view).load(background.getThumb()).into(view);
                view.setOnClickListener(v -> listener.onBackgroundSelected(background));
            } else {
                String code = colors.get(position - backgrounds.size());
                Glide.with(view).clear(view);
                view.setAlpha(1f);
                view.setBackgroundColor(Color.parseColor(code));
                view.setOnClickListener(v -> listener.onBackgroundColorSelected(code));
            }
        }

        @Override
        public int getItemCount() {
            return backgrounds.size() + colors.size();
        }
    }
}
