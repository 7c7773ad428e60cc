/*
 * Builds its whole view tree in code: a horizontal header of two equally wide titles, hidden at
 * first, above a RecyclerView that takes the remaining height. Callers reach the children through
 * the public bindView and set rows through setAdapter. The header appears on the first setText or
 * setStopProfitLossText call and stays shown after that.
 */
package com.peltalix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A list with a header row: the two column titles of setText (or the one of setStopProfitLossText) above a RecyclerView. */
public class PositionListView extends LinearLayout {
    /** The child views. */
    public static final class Views {
        public final TextView first;
        public final TextView second;
        public final RecyclerView rv;

        Views(Context context) {
            first = new TextView(context);
            second = new TextView(context);
            rv = new RecyclerView(context);
            // LinearLayoutManager defaults to a vertical list.
            rv.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    public final Views bindView;
    private final LinearLayout header;

    public PositionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        bindView = new Views(context);
        header = new LinearLayout(context);
        header.setVisibility(GONE);
        // Zero width with weight 1 splits the header's width evenly between the two titles.
        header.addView(bindView.first, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(bindView.second, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the list all the height the header leaves.
        addView(bindView.rv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        bindView.rv.setAdapter(adapter);
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return bindView.rv.getAdapter();
    }

    public void setText(String first, String second) {
        bindView.first.setText(first);
        bindView.second.setText(second);
        header.setVisibility(VISIBLE);
    }

    public void setStopProfitLossText(String text) {
        // Only the second title changes; the first keeps its earlier text, or none if setText
        // never ran.
        bindView.second.setText(text);
        header.setVisibility(VISIBLE);
    }
}
