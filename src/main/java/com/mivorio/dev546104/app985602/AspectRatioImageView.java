package com.mivorio.dev546104.app985602;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An Image View which can be configured to resize itself based on the image's dimensions.
 * 
 * With fitWidth the height is derived from the available width, with fitHeight the width is
 * derived from the available height, and with both the image is scaled to fit inside the
 * available space while keeping its aspect ratio.
 * If a parent id is set together with a widthRatio or heightRatio other than 1, the available
 * space is limited to that ancestor's size multiplied by the ratio.
 * 
 * For configuration settings see R.styleable.AspectRatioImageView.
 */
public class AspectRatioImageView extends ImageView {
	
	private final double widthRatio;
	private final double heightRatio;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs,R.styleable.AspectRatioImageView,defStyle,0);
        
        // The fit attribute is a bit mask: 1 sets fitWidth and 2 sets fitHeight, so a value of 3
        // enables both.
        fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit,0) & 1) == 1);
        fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit,0) & 2) == 2);

        // -1 means no ancestor limit, and the check before the ancestor walk relies on it.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        typedArray.recycle();//Always recycle a TypedArray after obtaining attributes!
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();
        // The available space excludes padding, which is added back onto the final size.
        double wspace = (double) MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double hspace = (double) MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        //Allow the size of the component to be limited by a ratio of an ancestor layout's size
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
        	ViewParent parentObj = getParent();
        	View parent = null;
        	while (parentObj instanceof View) {
        		parent = (View) parentObj;
        		if (parent.getId() == parentId) {
	        		ViewGroup.LayoutParams parentParms = parent.getLayoutParams();
	        		double wspace_off = -1;
	        		double hspace_off = -1;
	        		if (parentParms != null) {
	        			// A fixed positive layout size is used directly. MATCH_PARENT and
	        			// WRAP_CONTENT are negative, so those fall back to the measured size,
	        			// which may still be 0.
	        			if (parentParms.width > 0) {
	        				wspace_off = (double) parentParms.width * widthRatio - hpadding;
	        			} else {
	        				wspace_off = (double) parent.getMeasuredWidth() * widthRatio - hpadding;
	        			}
	        			if (parentParms.height > 0) {
	        				hspace_off = (double) parentParms.height * heightRatio - vpadding;
	        			} else {
	        				hspace_off = (double) parent.getMeasuredHeight() * heightRatio - vpadding;
	        			}
	        		}
	        		// The ancestor limit can only shrink the space, and a limit that is not
	        		// positive is ignored.
	        		if (wspace_off > 0 && wspace > wspace_off) {
	           			wspace = wspace_off;
	           		}
	        		if (hspace_off > 0 && hspace > hspace_off) {
	           			hspace = hspace_off;
	           		}
	        		// Only the nearest ancestor with a matching id is used.
	        		break;
        		} else {
        			parentObj = parent.getParent();
        		}
        	}
        }
        
        Drawable image = getDrawable();
        if (image != null) {
	        if (fitWidth && fitHeight) {
	        	double iwidth = image.getIntrinsicWidth();
	        	double iheight = image.getIntrinsicHeight();
	        	// Drawables without an intrinsic size report -1, so they fall through to the
	        	// default measure.
	        	if (iwidth > 0 && iheight > 0) {
	        		double wscale = wspace / iwidth;
	        		double hscale = hspace / iheight;
	        		// The smaller scale keeps the whole image inside. Example: for a 300x200 space
	        		// and a 100x100 image the scales are 3 and 2, so the result is 200x200 plus
	        		// padding.
	        		double scale = Math.min(Math.abs(wscale), Math.abs(hscale));
	        		iwidth = iwidth * scale;
	        		iheight = iheight * scale;
	        		// adding 0.5 before the int cast rounds to the nearest pixel
	        		widthSize = (int) (iwidth + 0.5) + hpadding;
	        		heightSize = (int) (iheight + 0.5) + vpadding;
	        		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
	        				MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	        		return;
	        	}
	        } else if (fitWidth) {
	        	double iwidth = image.getIntrinsicWidth();
	        	if (iwidth > 0) {
	        		double iheight = image.getIntrinsicHeight();
	        		// Example: with wspace 300 and a 150x100 image, the height is 200 plus
	        		// vpadding. The width spec passes through unchanged.
	        		heightSize = (int) (wspace * iheight / iwidth + 0.5) + vpadding;
	        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	        		return;
	        	}
	        } else if (fitHeight) {
	        	double iheight = image.getIntrinsicHeight();
	        	if (iheight > 0) {
		        	double iwidth = image.getIntrinsicWidth();
		        	widthSize = (int) (hspace * iwidth / iheight + 0.5) + hpadding;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
		        	return;
	        	}
	        }
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
}
