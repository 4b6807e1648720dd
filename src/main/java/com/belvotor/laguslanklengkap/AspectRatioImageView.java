/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using layout attributes read once
 * in the constructor and applied on every measure pass. onMeasure takes the space left after
 * padding, may shrink it to a fraction of a chosen ancestor's size, then picks a scaling mode from
 * the fit flags and hands exact specs to the ImageView measure. With no drawable, no fit flag, or
 * a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    /**
     * Holds -1 when the attribute is absent, which tells onMeasure to skip the ancestor walk.
     */
    private final int referenceViewId;
    /**
     * Both ratios default to 1.0, and the ancestor limit applies only when at least one differs
     * from it, so a reference view with both ratios at 1.0 has no effect.
     */
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every attribute is read into a final field before the recycle call below, which must
        // follow obtainStyledAttributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // aspectFit is a bit mask: bit 1 fits width and bit 2 fits height, so a value of 3 sets
        // both flags.
        this.fitWidth = ((0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0)) == 1);
        this.fitHeight = ((0x2 & typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0)) == 2);
        this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Kept as doubles so the ratio arithmetic below does not truncate before the final
        // rounding.
        double availableWidth = widthSize - horizontalPadding;
        double availableHeight = heightSize - verticalPadding;
        if ((this.referenceViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Walk up to the reference ancestor and limit the available size to its scaled dimensions
            ViewParent parent = getParent();
            // The walk ends at the first ancestor whose id matches, or when the parent chain
            // returns null.
            while (true) {
                View view = (View) parent;
                if (view == null) {
                    break;
                }
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // Only a positive layout size is a fixed size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured size, which is 0 before it has been measured.
                        double referenceWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        // For example, a reference width of 1000 with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a limit of 480.
                        double maxWidth = referenceWidth * this.widthRatio - horizontalPadding;
                        double referenceHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double maxHeight = referenceHeight * this.heightRatio - verticalPadding;
                        // A non-positive limit is ignored, and a limit can only shrink the
                        // available space, never enlarge it.
                        if ((maxWidth > 0.0D) && (availableWidth > maxWidth)) {
                            availableWidth = maxWidth;
                        }
                        if ((maxHeight > 0.0D) && (availableHeight > maxHeight)) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if ((this.fitWidth) && (this.fitHeight)) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
                // The smaller scale keeps the drawable inside both bounds; for 400x300 available
                // and a 200x100 drawable the scales are 2 and 3, so 2 wins and the content becomes
                // 400x200.
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to nearest, and padding is added back
                // because the spec covers the whole view.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.fitWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0D) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // The width spec passes through and height follows it; 300 available width with a
                // 200x100 drawable gives 150 plus vertical padding.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.fitHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0D) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Mirror of the width case: 300 available height with a 200x100 drawable gives a
                // width of 600 plus horizontal padding.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
