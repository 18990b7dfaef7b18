package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view whose measured size follows the drawable's aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio; // parent view will be scaled by this ratio
										// horizontally
	private final double heightRatio; // parent view will be scaled by this ratio
										// vertically

	
	public AspectRatioImageView(final Context context, final AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attr, final int defStyle) {
		super(context, attr, defStyle);
		final TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: 0x01 fits the width, 0x02 the height, and 3 sets both.
		this.adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 1;
		this.adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 2;		
		// NO_ID means there is no ancestor cap, and the lookup loop below is then skipped.
		this.parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		ta.recycle();
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// Padding is removed here and added back after scaling, so the ratio applies to the
		// content area only.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// account for scaling factor
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walk up to the first ancestor with the configured id. If none matches, the available
			// size stays as measured. The walk ends at the window's root, whose parent is no View.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the last measured size is used. Example:
						// 400 px with widthRatio 0.5 and padding 20 caps the content at 180.
						double width = lp.width > 0 ? lp.width : parent
								.getMeasuredWidth();
						double height = lp.height > 0 ? lp.height : parent .getMeasuredHeight();				
						width = width * widthRatio - paddingX;
						height = height * heightRatio - paddingY;
						// The cap only ever shrinks the space, and a non-positive result after
						// padding is ignored.
						if (width > 0 && availableWidth > width)
							availableWidth = width;
						if (height > 0 && availableHeight > height)
							availableHeight = height;
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Fit inside both the available width and height
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                	// Per-axis scale factors. The smaller one keeps the whole image inside both
                	// limits. Example: 300x200 of space over a 100x100 drawable gives min(3, 2) =
                	// 2, so 200x200 plus padding. An unbounded (UNSPECIFIED) axis sets no limit,
                	// and with both unbounded the drawable keeps its own size.
                	availableWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(availableWidth / intrinsicWidth);
                	availableHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(availableHeight / intrinsicHeight);
                	final double scale = widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED ? 1
                			: Math.min(availableWidth, availableHeight);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int width = ((int) (intrinsicWidth * scale + 0.5)) + paddingX;
                    final int height = ((int) (intrinsicHeight * scale + 0.5)) + paddingY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // It depends on the width
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so default measuring is used
                // instead of dividing by it.
                if (intrinsicWidth > 0) {
                    // Height follows width. Example: 200 wide over a 100x50 drawable gives 100
                    // plus vertical padding.
                    final int height = (int) (0.5 + intrinsicHeight * availableWidth / intrinsicWidth) + paddingY;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // It depends on the height
                final double intrinsicHeight = d.getIntrinsicHeight();
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicHeight > 0) {
                    final int width = (int) (0.5 + intrinsicWidth * availableHeight / intrinsicHeight) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}
