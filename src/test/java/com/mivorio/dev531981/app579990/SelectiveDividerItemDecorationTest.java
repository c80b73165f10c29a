/*
 * Checks SelectiveDividerItemDecoration on a five-row RecyclerView whose rows may implement
 * DividerSelector. DIVIDED sets each row's view type: 0 for a plain Row that does not say, 1 for a
 * SelectingRow asking for a divider, and 2 for one refusing it. The tests compare each row's
 * offsets in both orientations and sample the pixel just above each row after drawing. A third
 * test expects any orientation value other than vertical or horizontal to be rejected.
 */
package com.mivorio.dev531981.app579990;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectiveDividerItemDecorationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Rows 1 and 2 ask for a divider, row 3 refuses one, rows 0 and 4 do not say. */
    private static final Boolean[] DIVIDED = {null, true, true, false, null};

    private static class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }

    /**
     * Holder that answers the decoration's question with the fixed flag it was built with.
     */
    private static class SelectingRow extends Row implements SelectiveDividerItemDecoration.DividerSelector {
        final boolean divided;

        SelectingRow(View view, boolean divided) {
            super(view);
            this.divided = divided;
        }

        @Override
        public boolean isDividerEnabled() {
            return divided;
        }
    }

    private RecyclerView list() {
        RecyclerView list = new RecyclerView(context);
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(context);
                // Every row is 50 pixels tall, so all five rows fit inside the 1000-pixel list
                // drawn below.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return viewType == 0 ? new Row(view) : new SelectingRow(view, viewType == 1);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return DIVIDED.length;
            }

            @Override
            public int getItemViewType(int position) {
                // Maps null to type 0, true to 1 and false to 2; onCreateViewHolder turns the type
                // back into a holder.
                return DIVIDED[position] == null ? 0 : DIVIDED[position] ? 1 : 2;
            }
        });
        return list;
    }

    private int dividerHeight() {
        // Height of the theme's listDivider drawable, used as the line size in the expected
        // offsets.
        return context.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
    }

    @Test
    public void offsetsLeaveRoomBeforeDividedRowsAfterTheHeaderAndPadTheFirstAndLastRows() {
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int line = dividerHeight();
        // leading, trailing gap of rows 0..4: header none, first row extra pad, last row trailing pad
        int[][] expected = {{0, 0}, {2 * pad + line, 0}, {pad + line, 0}, {0, 0}, {0, pad}};
        RecyclerView list = list();
        for (int orientation : new int[]{RecyclerView.VERTICAL, RecyclerView.HORIZONTAL}) {
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, orientation);
            for (int i = 0; i < expected.length; i++) {
                Rect offsets = new Rect();
                // The state argument is passed as null.
                decoration.getItemOffsets(offsets, list.getChildAt(i), list, null);
                // Vertical puts the leading and trailing gaps in top and bottom, horizontal puts
                // them in left and right.
                Rect want = orientation == RecyclerView.VERTICAL
                        ? new Rect(0, expected[i][0], 0, expected[i][1]) : new Rect(expected[i][0], 0, expected[i][1], 0);
                assertEquals("orientation " + orientation + ", row " + i, want, offsets);
            }
        }
    }

    @Test
    public void dividersAreDrawnOnlyAtTheTopOfDividedRowsAfterTheFirst() {
        RecyclerView list = list();
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, RecyclerView.VERTICAL));
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        Bitmap bitmap = Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        for (int i = 0; i < DIVIDED.length; i++) {
            // The line just above the row, in the gap that its offset leaves
            int above = Math.max(0, list.getChildAt(i).getTop() - 1);
            // Shifting right by 24 leaves only the alpha byte; zero means nothing was drawn at
            // that pixel.
            int alpha = bitmap.getPixel(50, above) >>> 24;
            // Dividers are expected only from row 1 on and only where DIVIDED is true, so rows 0,
            // 3 and 4 must stay clear.
            if (i > 0 && Boolean.TRUE.equals(DIVIDED[i])) {
                assertNotEquals("row " + i, 0, alpha);
            } else {
                assertEquals("row " + i, 0, alpha);
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnOrientationOtherThanVerticalOrHorizontal() {
        // 2 is neither RecyclerView.HORIZONTAL (0) nor RecyclerView.VERTICAL (1).
        new SelectiveDividerItemDecoration(context, null, 2);
    }
}
