package com.solvenor.catcamera.collage;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/** What the collage's own panels report to their host. */
public class CollageToolsListener {

    public interface CollageToolsClickListener {
        /** layoutType names the layout to PuzzleLayoutFactory.getPuzzleLayout; position is its place in the picker. */
        void onLayoutSelected(PuzzleLayout layout, int layoutType, int position);
    }
}
