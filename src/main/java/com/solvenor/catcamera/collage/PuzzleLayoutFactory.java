package com.solvenor.catcamera.collage;

import com.solvenor.catcamera.collage.custom.CustomShapeLayout;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts for each photo count. A layout's type is count * 10 + its place in the
 * list. One photo gets shape layouts of two areas (background and photo).
 */
public class PuzzleLayoutFactory {

    /**
     * Per photo count, each layout as the number of cells in each row, top to bottom ("|": in
     * each column, left to right).
     */
    private static final String[][] LAYOUTS = {
            {},
            {},
            {"2", "1 1"},
            {"1 2", "2 1", "|1 2", "|2 1", "3", "1 1 1"},
            {"2 2", "1 3", "|1 3", "3 1", "4", "1 1 1 1"},
            {"2 3", "3 2", "|2 3", "|3 2", "1 4"},
            {"3 3", "2 2 2", "|3 3", "1 2 3"},
            {"2 3 2", "3 4", "|3 4", "3 1 3"},
            {"3 2 3", "2 2 2 2", "|3 2 3", "4 4"},
            {"3 3 3", "2 3 4", "|2 3 4"},
    };

    public static List<PuzzleLayout> getPuzzleLayouts(int count) {
        List<PuzzleLayout> layouts = new ArrayList<>();
        if (count == 1) {
            layouts.add(new CustomShapeLayout(0.12f, 0.12f));
            layouts.add(new CustomShapeLayout(0.25f, 0.06f));
            layouts.add(new CustomShapeLayout(0.06f, 0.25f));
        } else if (count > 1 && count < LAYOUTS.length) {
            for (String spec : LAYOUTS[count]) {
                layouts.add(new RowsLayout(spec));
            }
        }
        return layouts;
    }

    public static PuzzleLayout getPuzzleLayout(int type) {
        return getPuzzleLayouts(type / 10).get(type % 10);
    }

    /** Rows (or columns) of equal height, each cut into equal cells. */
    private static class RowsLayout extends PuzzleLayout {
        private final boolean columns;
        private final String[] rows;

        RowsLayout(String spec) {
            columns = spec.startsWith("|");
            rows = spec.replace("|", "").split(" ");
        }

        @Override
        public void layout() {
            for (int r = 0; r < rows.length; r++) {
                int cells = Integer.parseInt(rows[r]);
                for (int c = 0; c < cells; c++) {
                    float top = (float) r / rows.length, bottom = (float) (r + 1) / rows.length;
                    float left = (float) c / cells, right = (float) (c + 1) / cells;
                    if (columns) {
                        addArea(top, left, bottom, right);
                    } else {
                        addArea(left, top, right, bottom);
                    }
                }
            }
        }
    }
}
