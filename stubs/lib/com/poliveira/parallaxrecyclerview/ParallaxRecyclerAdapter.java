// Stand-in for the parallax-header RecyclerView adapter library (com.poliveira
// parallaxrecyclerview), which is not served here. Row 0 is the header view; the rows after it
// are the subclass's, passed to the *Impl methods with the header left out. The header does not
// move with a parallax effect; scrolling only reports to the OnParallaxScroll callback.
package com.poliveira.parallaxrecyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int VIEW_TYPE_HEADER = 2;
    static final int VIEW_TYPE_NORMAL = 1;

    private View header;
    private OnParallaxScroll parallaxScroll;
    private int scrolled;

    public interface OnParallaxScroll {
        void onParallaxScroll(float currentScroll, float maxScroll, View header);
    }

    /** The rows come from the *Impl methods; the list is the subclass's own. */
    public ParallaxRecyclerAdapter(List<T> data) {
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<T> adapter, int viewType);

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<T> adapter, int position);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    /** Shows the header as row 0 and reports the list's scroll to the OnParallaxScroll callback. */
    public void setParallaxHeader(View header, RecyclerView view) {
        this.header = header;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                scrolled = Math.max(0, scrolled + dy);
                if (parallaxScroll != null && ParallaxRecyclerAdapter.this.header != null) {
                    float max = ParallaxRecyclerAdapter.this.header.getHeight();
                    parallaxScroll.onParallaxScroll(Math.min(scrolled, max), max, ParallaxRecyclerAdapter.this.header);
                }
            }
        });
    }

    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll) {
        this.parallaxScroll = parallaxScroll;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            FrameLayout holderView = new FrameLayout(parent.getContext());
            holderView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(holderView) {};
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // The one header view moves into whichever holder row 0 is bound to.
            ViewGroup holderView = (ViewGroup) holder.itemView;
            if (header != null && header.getParent() != holderView) {
                if (header.getParent() != null) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                holderView.addView(header);
            }
            return;
        }
        onBindViewHolderImpl(holder, this, position - 1);
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + 1;
    }
}
