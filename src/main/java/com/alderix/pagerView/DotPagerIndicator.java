package com.alderix.pagerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager, one per page, with the current page drawn dark. It listens to
 * the pager itself and forwards the page events to the listener set with setOnPageChangeListener.
 */
public class DotPagerIndicator extends View implements PagerIndicator {

	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mPageCount;
	private int mCurrentPage;

	public DotPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPagePaint.setColor(Color.LTGRAY);
		mCurrentPaint.setColor(Color.DKGRAY);
	}

	/**
	 * Called again after every new adapter, so the page count is read each time.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager != null && mViewPager != view) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		// Removing first keeps a single registration when the same pager is bound again.
		mViewPager.removeOnPageChangeListener(this);
		mViewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		PagerAdapter adapter = (mViewPager == null) ? null : mViewPager.getAdapter();
		mPageCount = (adapter == null) ? 0 : adapter.getCount();
		mCurrentPage = (mViewPager == null) ? 0 : mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The row is centred; dot centres are four radii apart.
		float spacing = 4 * mRadius;
		float x = (getWidth() - (mPageCount - 1) * spacing) / 2f;
		float y = getHeight() / 2f;
		for (int page = 0; page < mPageCount; page++) {
			canvas.drawCircle(x + page * spacing, y, mRadius, (page == mCurrentPage) ? mCurrentPaint : mPagePaint);
		}
	}
}
