/*
 * Hosts a screen with a row of tool buttons and one panel area: a button asks the subclass for its
 * fragment, shows it under the bottom bar and hides the button row. Closing, from apply, discard,
 * back or a subclass, resets toolType and swaps the views back. The back callback is enabled only
 * while a panel is open, so back otherwise leaves the screen.
 */
package com.solvenor.catcamera.frame;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.solvenor.catcamera.R;
import com.solvenor.catcamera.commom.BaseActivity;
import com.solvenor.catcamera.widget.BottomDetailBar;

/**
 * The frames and free style screens: a row of tool buttons, each opening its tool's panel under a
 * bar (apply, discard) that back closes too, and a save menu.
 */
public abstract class ToolPanelActivity extends BaseActivity implements BottomDetailBar.BottomBarListener {

    protected BottomDetailBar bottomBar;
    /** The tool whose panel is open. */
    protected ToolType toolType = ToolType.UNKNOWN;
    private View panel;
    private View toolsRow;

    /**
     * Starts disabled; showPanel turns it on and off with the panel.
     */
    private final OnBackPressedCallback closePanelOnBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closePanel();
        }
    };

    /** layout: a toolbar and the panel (layout frames_panel); tools: the buttons, in order. */
    protected void setContentView(int layout, ToolType... tools) {
        // Subclasses call this overload instead of the plain one so the toolbar, bar and buttons
        // are wired.
        setContentView(layout);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        panel = findViewById(R.id.panel);
        toolsRow = findViewById(R.id.tools_row);
        bottomBar = findViewById(R.id.bottom_detail_bar);
        bottomBar.setOnBottomDetailBarClickListener(this);
        LinearLayout row = findViewById(R.id.tools);
        for (ToolType type : tools) {
            Button button = new Button(this);
            button.setText(type.getTitle(this));
            // Buttons are added in the order given, each opening the panel of its own type.
            button.setTag(type);
            button.setOnClickListener(v -> openPanel(type));
            row.addView(button);
        }
        // Registered with this activity as lifecycle owner, so it is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, closePanelOnBack);
    }

    protected abstract Fragment createPanel(ToolType type);

    protected abstract void save();

    private void openPanel(ToolType type) {
        // createPanel runs before toolType changes, so it still sees the previous value.
        Fragment fragment = createPanel(type);
        toolType = type;
        bottomBar.setTitle(type.getTitle(this));
        // Replacing the container's fragment means only one panel fragment is attached at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.tools_content_container, fragment).commit();
        showPanel(true);
    }

    protected void closePanel() {
        toolType = ToolType.UNKNOWN;
        showPanel(false);
    }

    private void showPanel(boolean open) {
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        toolsRow.setVisibility(open ? View.GONE : View.VISIBLE);
        closePanelOnBack.setEnabled(open);
    }

    @Override
    public void onApplyClick() {
        closePanel();
    }

    @Override
    public void onDiscardClick() {
        closePanel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through the back dispatcher, so an open panel closes first instead of
            // leaving the screen.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (item.getItemId() == R.id.action_save) {
            save();
        }
        return true;
    }
}
