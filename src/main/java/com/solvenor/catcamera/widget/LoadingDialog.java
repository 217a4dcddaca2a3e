package com.solvenor.catcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solvenor.catcamera.R;

import download.DownloadListener;

/**
 * Shows a download over the screen: the item's thumbnail and a progress bar. It cannot be
 * cancelled and closes when the download ends.
 */
public class LoadingDialog extends Dialog {

    private final ImageView thumbnail;
    private final ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        thumbnail = findViewById(R.id.img_thumbnail);
        progressBar = findViewById(R.id.progress_bar);
    }

    /** thumb: a loadable address of the item's thumbnail. */
    public void setThumbnail(String thumb) {
        Glide.with(getContext()).load(thumb).into(thumbnail);
    }

    /** The bar runs without a value until the first progress arrives. */
    public void startLoading() {
        progressBar.setIndeterminate(true);
    }

    /** progress: 0-100. */
    public void setProgress(int progress) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }

    public void onDownloadSucceeded() {
        dismiss();
    }

    /** Closes, and starts the bar from zero for the next download. */
    public void onDownloadFailed() {
        progressBar.setProgress(0);
        dismiss();
    }

    /**
     * A listener for a download that shows this dialog with the item's thumbnail while it runs,
     * then runs onSuccess, or tells of a failure.
     */
    public DownloadListener trackDownload(String thumb, Runnable onSuccess) {
        return new DownloadListener() {
            @Override
            public void onStart() {
                show();
                setThumbnail(thumb);
                startLoading();
            }

            @Override
            public void onProgress(int progress) {
                setProgress(progress);
            }

            @Override
            public void onSuccess() {
                onDownloadSucceeded();
                onSuccess.run();
            }

            @Override
            public void onFailure(boolean isFailed, String message) {
                onDownloadFailed();
                Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
