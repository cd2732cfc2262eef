/*
 * An ImageView that sizes itself to keep an aspect ratio. onMeasure takes the ratio from the
 * background drawable's intrinsic size, or else from img_width and img_height given through the
 * setters. When neither is available it falls back to ImageView's own measuring. setViews only
 * stores the two button references.
 */
package com.belnenex.face.swap.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

public class FGImageView extends ImageView {
	float img_width, img_height, ar;
	Context context;

	Bitmap image;
	ImageButton rateButton;
	ImageButton moreButton;
	int kb_height;
	int imgwidth;
	int imgheight;

	public FGImageView(Context context) {
		super(context);
		this.context = context;
	}

	public FGImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public FGImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setAspectRatio(float sf) {
		ar = sf;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height, width;
		Drawable d = getBackground();
		// Width comes from the width spec and height is ceil(width / ar). When the height spec is
		// non-zero and smaller, height is capped at it and width is recomputed. Example: a 400 by
		// 300 background gives ar 1.333; width 800 gives height 600; a cap of 450 then gives 600
		// by 450.
		if (d != null) {
			ar = d.getIntrinsicWidth() * 1.0f / d.getIntrinsicHeight();
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = (int) (Math.ceil((float) width / ar));

			// Only the spec sizes are read, not their modes, so a size of 0 means no cap.
			int maxh = MeasureSpec.getSize(heightMeasureSpec);
			if (maxh != 0 && height > maxh) {
				height = maxh;
				width = (int) (Math.ceil(height * ar));
			}
			setMeasuredDimension(width, height);
		}
		else if(getImg_width() != 0 && getImg_height() != 0){
			ar = getImg_width() * 1.0f / getImg_height();
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = (int) (Math.ceil((float) width / ar));

			int maxh = MeasureSpec.getSize(heightMeasureSpec);
			if (maxh != 0 && height > maxh) {
				height = maxh;
				width = (int) (Math.ceil(height * ar));
			}
			setMeasuredDimension(width, height);		
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public float getImg_width() {
		return img_width;
	}

	public void setImg_width(float img_width) {
		this.img_width = img_width;
	}

	public float getImg_height() {
		return img_height;
	}

	public void setImg_height(float img_height) {
		this.img_height = img_height;
	}

	public void setViews(ImageButton rateButton, ImageButton moreButton) {
		this.rateButton = rateButton;
		this.moreButton = moreButton;
	}
}
