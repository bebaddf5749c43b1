/*
 * Listens to its own scrolling and calls onLoadMore when the last rows come into view. The loading
 * flag blocks further calls until the owner reports back with hideLoading, markFinished or
 * showLoadError. The footer is one FrameLayout holding a spinner and an error text, with only one
 * of them visible; it is added on demand and removed when a page arrives. After an error,
 * scrolling no longer asks; a tap on the footer clears failed and asks again.
 */
package ir.renvavik.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.renvavik.app.AppUtils;
import ir.renvavik.app.R;

/**
 * A list that asks its listener for the next page when its end scrolls into view. A footer shows
 * a spinner while a page loads, or an error that asks for the page again when tapped.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    public interface EndlessListener {
        void onLoadMore();
    }

    private EndlessListener listener;
    private final FrameLayout footer;
    private final ProgressBar progress;
    private final TextView error;
    /**
     * Guards addFooterView and removeFooterView, so each is called once per showing of the footer.
     */
    private boolean footerAdded;
    /** A page asked for by this view is on its way; cleared by hideLoading, markFinished and showLoadError. */
    private boolean loading;
    /**
     * Once set, nothing in this class clears it.
     */
    private boolean finished;
    /** The last page failed: only a tap on the error asks for it again. */
    private boolean failed;

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp of padding on every side of the footer, converted to pixels for the screen's
        // density.
        int padding = (int) AppUtils.dpToPx(context, 8);
        footer = new FrameLayout(context);
        footer.setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(context);
        footer.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        error = new TextView(context);
        error.setGravity(Gravity.CENTER);
        error.setText(context.getString(R.string.connectionError) + " - " + context.getString(R.string.tryAgain));
        error.setVisibility(GONE);
        footer.addView(error, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the footer shows the spinner does nothing.
                if (failed) {
                    failed = false;
                    loadMore();
                }
            }
        });
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    /** Shows the spinner footer; the page itself is asked for by the caller or by a scroll. */
    public void showLoading() {
        // After markFinished the footer is never added again, even by showLoadError.
        if (finished) return;
        if (!footerAdded) {
            // The footer is added with no data and not selectable.
            addFooterView(footer, null, false);
            footerAdded = true;
        }
        progress.setVisibility(VISIBLE);
        error.setVisibility(GONE);
    }

    /** The page arrived and more may follow: the footer goes until the next page is asked for. */
    public void hideLoading() {
        loading = false;
        if (footerAdded) {
            removeFooterView(footer);
            footerAdded = false;
        }
    }

    /** No more pages: the footer goes and onLoadMore is not called again. */
    public void markFinished() {
        finished = true;
        hideLoading();
    }

    /** A later page failed: the footer shows the error, and a tap on it asks again. */
    public void showLoadError() {
        loading = false;
        failed = true;
        // Adds the footer back if hideLoading removed it, then swaps the spinner for the error
        // text.
        showLoading();
        progress.setVisibility(GONE);
        error.setVisibility(VISIBLE);
    }

    private void loadMore() {
        // Set before the listener is called, so scroll events fired during onLoadMore do not ask
        // again.
        loading = true;
        showLoading();
        if (listener != null) listener.onLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row (or the footer) is in view
        if (!loading && !finished && !failed && listener != null && getAdapter() != null
                && totalItemCount > getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            // Example: with 20 rows and no footer, first 11 and 8 visible gives 19 >= 19, so
            // loading starts when row 18 (counting from 0), the one before the last, shows. A list
            // holding only the footer, or nothing, never asks.
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
