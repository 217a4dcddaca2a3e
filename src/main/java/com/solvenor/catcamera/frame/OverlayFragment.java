/*
 * Lists saved overlays in a horizontal strip and lets the user apply one and set its opacity with
 * a seek bar. onCreateView starts a background thread that parses the stored overlay JSON with
 * Gson and posts the result to the UI thread, where it fills the adapter only if the fragment is
 * still added. Picking an item sends the overlay and the current opacity to an OverlayListener
 * host and shows the seek bar and title. The close button tells the host to clear and hides them
 * again. The opacity field is shared by the seek bar callback and the selection handler.
 */
package com.solvenor.catcamera.frame;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseFragment;
import com.solvenor.catcamera.frame.models.Overlay;
import com.solvenor.catcamera.utils.AppDataStore;

import java.util.List;

public class OverlayFragment extends BaseFragment implements OverlayAdapter.OnOverlaySelectedListener {

    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private OverlayAdapter adapter;
    private TextView titleView;
    private OverlayListener listener;
    /**
     * Starts at 100 and follows each seek bar change, so a newly picked overlay gets the last
     * chosen opacity.
     */
    private int opacity = 100;

    /**
     * A named subclass lets Gson see the element type of List<Overlay> at runtime, which
     * List.class alone would lose to type erasure.
     */
    class OverlayListTypeToken extends TypeToken<List<Overlay>>{
    }

    private void onCloseClicked(View view) {
        hideControls();
    }

    private void applyOverlays(List<Overlay> list){
        // The load runs on another thread, so the fragment may have been removed before this
        // posted call runs; the adapter is not touched in that case.
        if(isAdded()){
            adapter.replaceOverlays(list);
        }
    }

    /**
     * Runs off the UI thread. When nothing is stored, or the activity is gone after parsing,
     * nothing is applied and the list stays as it was.
     */
    private void loadOverlays() {
        if (AppDataStore.hasOverlays()) {
            Gson gson = new Gson();
            List<Overlay> overlays = gson.fromJson(AppDataStore.getOverlaysJson(), new OverlayListTypeToken().getType());

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> applyOverlays(overlays));

        }
    }

    public static OverlayFragment newInstance() {
        return new OverlayFragment();
    }

    private void startLoading() {
        new Thread(this::loadOverlays).start();
    }

    public OverlayFragment(){}

    @Override
    public void onOverlaySelected(int position) {
        Overlay overlay = adapter.getOverlay(position);
        if (overlay != null) {
            if (listener != null) {
                listener.onOverlayApplied(overlay);
                listener.onOpacityChanged(opacity);
            }
            // Shows the controls again after hideControls hid them; if either one is GONE, both
            // are made visible.
            if (seekBar.getVisibility() == View.GONE || titleView.getVisibility() == View.GONE) {
                seekBar.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
            }
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OverlayListener) {
            this.listener = (OverlayListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_overlay, container, false);
        this.seekBar = v.findViewById(R.id.seek_bar);
        this.recyclerView = v.findViewById(R.id.rv_overlay);
        this.titleView = v.findViewById(R.id.txt_title);
        v.findViewById(R.id.btn_close).setOnClickListener(view -> onCloseClicked(view));

        adapter = new OverlayAdapter(getContext());
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        startLoading();

        // Set before the change listener is attached, so this start value is not reported to the
        // host.
        seekBar.setProgress(this.opacity);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                opacity = progress;
                if (listener != null) {
                    listener.onOpacityChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return v;
    }

    void hideControls() {
        if (listener != null) {
            listener.onClear();
        }
        this.seekBar.setVisibility(View.GONE);
        this.titleView.setVisibility(View.GONE);
    }

    /**
     * Refreshes the list item whose overlay has the same name as the given one (the first item if none matches).
     */
    public void refreshOverlay(Overlay selectedOverlay) {
        Overlay target = null;
        for (Overlay overlay : adapter.getOverlays()) {
            // Matching is by name, not by identity, and selectedOverlay must have a non-null name.
            if (selectedOverlay.getName().equals(overlay.getName())) {
                target = overlay;
                break;
            }
        }
        // Example: for items named A, B, C and a selected overlay named B, position 1 is
        // refreshed; for a name not in the list, position 0 is refreshed.
        int position = 0;
        if (target != null) {
            position = adapter.getOverlays().indexOf(target);
        }
        if(isAdded()){
            adapter.notifyItemChanged(position);
        }
    }

    public interface OverlayListener {
        void onOverlayApplied(Overlay overlay);

        void onOpacityChanged(int opacity);

        void onClear();
    }
}
