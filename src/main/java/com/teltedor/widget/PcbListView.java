/*
 * ListView that drives pull-to-refresh and load-more from its own touch handling and scroll
 * callbacks. The header's visible part is the height of mHeaderContainer: onTouchEvent changes it
 * with finger movement at the top, and startRefresh, stopRefresh and the release branch set it.
 * The footer never changes size, only its text, and that text also serves as its armed state.
 * mPullRefreshing and mPullLoading block repeat callbacks until the owner calls stopRefresh or
 * stopLoadMore.
 */
package com.teltedor.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull to refresh and load more. A header row (always list position 0, so item
 * positions start at 1) shows when the top of the list is pulled down; pulled past its full
 * height and released it calls onRefresh. A footer row shows while load more is enabled; tapping
 * it, pulling up past the end, or a scroll that stops at the end calls onLoadMore. The owner ends
 * each state with stopRefresh / stopLoadMore. Header and footer rows are not list items, so item
 * click listeners never see them.
 */
public class PcbListView extends ListView implements AbsListView.OnScrollListener {

	/** Pulling moves the header by this fraction of the finger's travel. */
	private static final float OFFSET_RADIO = 1.8f;

	private static final String HEADER_NORMAL = "下拉刷新";
	private static final String HEADER_READY = "松开刷新数据";
	private static final String HEADER_REFRESHING = "正在刷新...";
	private static final String FOOTER_NORMAL = "查看更多";
	private static final String FOOTER_READY = "松开载入更多";
	private static final String FOOTER_LOADING = "正在加载...";

	/**
	 * -1 means no gesture is in progress. onTouchEvent then takes the current raw Y as the start,
	 * so the first move does not jump.
	 */
	private float mLastY = -1;

	private PcbListViewListener mListViewListener;

	// 头部：mHeaderContainer 的高度就是露出来的部分
	private LinearLayout mHeaderContainer;
	private TextView mHeaderTextView;
	/**
	 * Full header height of 60dp. Pulling past it arms a refresh, and startRefresh holds the
	 * header at exactly this height.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private LinearLayout mFooterView;
	private TextView mFooterTextView;
	/**
	 * 50dp; a pull-up longer than this arms load more.
	 */
	private int mFooterHeight;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Upward pull gathered over the current gesture, already divided by OFFSET_RADIO; reset on
	 * down and on release.
	 */
	private int mPullUpDistance = 0;

	public PcbListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public PcbListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PcbListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		float density = getResources().getDisplayMetrics().density;
		// Truncated to whole pixels: 60dp at density 1.5 is 90.
		mHeaderHeight = (int) (60 * density);
		mFooterHeight = (int) (50 * density);
		// Registers this view as its own scroll listener so that onScrollStateChanged is reached.
		// AbsListView keeps a single listener, so a later outside setOnScrollListener would
		// replace it and stop load more on scroll.
		super.setOnScrollListener(this);

		// 头部
		LinearLayout headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setGravity(Gravity.BOTTOM);
		mHeaderTextView = new TextView(context);
		mHeaderTextView.setGravity(Gravity.CENTER);
		mHeaderTextView.setTextColor(Color.GRAY);
		mHeaderTextView.setText(HEADER_NORMAL);
		mHeaderContainer.addView(mHeaderTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		// The container starts at height 0, so the header stays hidden until it is pulled.
		headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so it is left out of item clicks, but it still takes list position 0.
		addHeaderView(headerView, null, false);

		// 底部，默认不显示
		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterTextView = new TextView(context);
		mFooterTextView.setGravity(Gravity.CENTER);
		mFooterTextView.setTextColor(Color.GRAY);
		mFooterTextView.setText(FOOTER_NORMAL);
		// The footer row always exists, but its text is GONE, and so takes no height, until
		// setPullLoadEnable(true).
		mFooterTextView.setVisibility(View.GONE);
		mFooterView.addView(mFooterTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mFooterHeight));
		addFooterView(mFooterView, null, false);
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// A refresh in progress keeps its header open; stopRefresh closes it later.
		if (!enable && !mPullRefreshing) {
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * 是否可以加载更多：打开时显示底部“查看更多”，关闭时隐藏
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterTextView.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending load flag and resets the text, so a load begun before
			// load more was disabled no longer blocks.
			mPullLoading = false;
			mFooterTextView.setText(FOOTER_NORMAL);
			mFooterTextView.setVisibility(View.VISIBLE);
			mFooterView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 停止刷新，收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTextView.setText(HEADER_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * 停止加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterTextView.setText(FOOTER_NORMAL);
		}
	}

	public void setPcbListViewListener(PcbListViewListener l) {
		mListViewListener = l;
	}

	private int getHeaderVisibleHeight() {
		// Reads the layout params height that setHeaderVisibleHeight maintains; it is 0 before any
		// pull.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Upward moves can push the sum below 0, and clamping here keeps the header closed instead
		// of giving it a negative height.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer
				.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderTextView.setText(HEADER_REFRESHING);
		// Holds the header open at its full height while the refresh runs.
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Guards all three triggers (a tap, a pull-up and a scroll that stops at the end) against
		// a second call before stopLoadMore, and against a footer that is disabled.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterTextView.setText(FOOTER_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose down event never reached this method.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down, measured in raw screen pixels since the last
			// event.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Moves the header only while the first position is showing, and only if the header is
			// already open or the finger is moving down. Moving up while it is open shrinks it.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 第一项显示，头部露出或向下拉
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				// For example, a 180px downward move adds 100px, and with mHeaderHeight at 90 the
				// text switches to ready. The text is only a label here; on release the height
				// itself is checked again.
				mHeaderTextView.setText(getHeaderVisibleHeight() > mHeaderHeight ? HEADER_READY
						: HEADER_NORMAL);
				// Keeps the list pinned to its top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 最后一项显示，向上拉
				mPullUpDistance += (int) (-deltaY / OFFSET_RADIO);
				// The footer text is the armed flag, and release starts loading only if it reads
				// FOOTER_READY. For example, a 180px pull-up adds 100, which is past a 75px footer
				// at density 1.5.
				mFooterTextView.setText(mPullUpDistance > mFooterHeight ? FOOTER_READY
						: FOOTER_NORMAL);
			}
			break;
		// Up, cancel and every other action all count as a release.
		default:
			// 松开
			mLastY = -1;
			// On release while not refreshing, a header past its full height starts the refresh;
			// otherwise it snaps shut without animation.
			if (!mPullRefreshing && getHeaderVisibleHeight() > 0) {
				if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			// Only a gesture that pulled up can trigger loading here. The text is reset before
			// startLoadMore, which then sets it to the loading label.
			if (mPullUpDistance > 0) {
				mPullUpDistance = 0;
				if (FOOTER_READY.equals(mFooterTextView.getText().toString())) {
					mFooterTextView.setText(FOOTER_NORMAL);
					startLoadMore();
				}
			}
			break;
		}
		// Every event is still passed on, so normal scrolling and flinging go on alongside the
		// pull handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑动停在底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// The last position counts the footer row, so this fires when scrolling stops with the
			// footer in view. startLoadMore ignores it when load more is disabled or already
			// running.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * The owner has to end each call with the matching stop method, or further triggers of that
	 * kind stay blocked.
	 */
	public interface PcbListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

}
