/*
 * Draws a background bitmap scaled into a square whose center sits on the bottom edge of the
 * padded area, so only its upper half shows, then writes four numbers over it: average MPG and
 * L/100km in a left column, and fuel gallons and liters in a right column. Callers push values
 * with setMPG and setGallons; each stores floats and requests a redraw, and onDraw reads them
 * back. onMeasure fixes a 2:1 width-to-height size and records scrScale, which drawTicks uses to
 * size the text, so a measure pass has to come before drawing.
 */
package com.evmetro.android.mpg.genericversion.demo;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AVG_MPGGaugeView extends View
{
    private static final String TAG = PercentGauge.class.getSimpleName();

    /**
     * Used when the layout does not supply attribute index 0.
     */
    public static final float DEFAULT_MAX_PERCENT = 24.0f;

    private float     maxPercent          = DEFAULT_MAX_PERCENT;
    private float     percent             = 0.0f;
    private int       defaultColor        = Color.rgb(180, 180, 180);
    private float	  fuelGallons		  = 0.0f;
    private float	  fuelLiters		  = 0.0f;
    private float     avg_mpg 			  = 0.0f;
    private float     avg_l100km 		  = 0.0f;

    private Paint     backgroundPaint;
    private Paint     txtPaint;
    private Paint     gaugeNamePaint;
    private Paint     valuePaint;
    private Paint     needlePaint;
    /**
     * Measured width divided by 480 px, rounded to two decimals in onMeasure; it holds 0 until the
     * first measure.
     */
    private float	  scrScale;

    // Mask bitmap
    private Paint maskPaint;
    private Bitmap mMask;

    // ctors
    public AVG_MPGGaugeView(Context context)
    {
        super(context);
        init();
    }

    public AVG_MPGGaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Index 0 supplies the maximum; the TypedArray is recycled in finally even when
        // setMaxGauge throws on a non-positive value.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try
        {
        	setMaxGauge(attributes.getFloat(0, DEFAULT_MAX_PERCENT));
        }
        finally
        {
            attributes.recycle();
        }

        // init runs after the attribute read, so the paints and mask exist only from here on; the
        // invalidate inside setMaxGauge only schedules a draw.
        init();
    }

    // public methods
    /**
     * Validates a percent value and redraws the view; the stored percent is not changed.
     *
     * @param per percent value
     */
    public void setPercent(double per)
    {
        // Zero is accepted here, as in the animated overload.
        if (per < 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }
        // With the default maximum of 24, an input of 30 becomes 24 here.
        if(per > maxPercent)
        {
        	per = maxPercent;
        }
        invalidate();
    }
    
    /**
     * Both values are narrowed to float and printed by drawTicks with Float.toString, so no fixed
     * number of decimals is applied: 31.25 prints as 31.25.
     */
    public void setMPG(double mpg, double l100k)
    {
    	this.avg_mpg = (float)mpg;
    	this.avg_l100km = (float)l100k;
    	invalidate();
    }
    
    /**
     * The two units are stored side by side; nothing converts one into the other or checks that
     * they agree.
     */
    public void setGallons(double gal, double ltr)
    {
    	this.fuelGallons = (float)gal;
    	this.fuelLiters = (float)ltr;
    	invalidate();
    }

    public double getMaxSpeed()
    {
        return this.maxPercent;
    }

    public void setMaxGauge(float maxGauge)
    {
        // Zero and negative maxima throw before any state changes; the constructor also sets its
        // maximum through this method.
        if (maxGauge <= 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        }
        this.maxPercent = maxGauge;
        invalidate();
    }

    public double getPercent()
    {
        return this.percent;
    }

    // animating and UIUpdate methods
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setPercent(double progress, long duration, long startDelay)
    {
        if (progress < 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // Clamps to the maximum, then interpolates from the stored percent up to this value.
        progress = (progress > this.maxPercent) ? this.maxPercent : progress;

        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>()
        {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue)
            {
                // Linear interpolation: at fraction 0.5 from 0 to 20 the result is 10.
                return startValue + fraction * (endValue - startValue);
            }
        }, this.getPercent(), progress);

        va.setDuration(duration);
        va.setStartDelay(startDelay);

        // Each animation frame logs its value under TAG.
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Double value = (Double)animation.getAnimatedValue();

                if (value != null)
                {
                    // --- Debug msg.
                    Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
                    // --- Debug msg.
                }
            }
        });
        // The animator is started before it is returned, so callers receive one that is already
        // running.
        va.start();

        return va;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setPercent(double progress, boolean animate)
    {
        // With animate false, both values are 0 and the animator has no duration and no delay.
        return this.setPercent(progress, animate ? 1500 : 0, animate ? 200 : 0);  // 1500 ms duration and 200 ms start delay, or at once
    }

    public int getDefaultColor()
    {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor)
    {
        this.defaultColor = defaultColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The background goes first and the text after it; in the other order the bitmap would
        // cover the numbers.
        canvas.drawColor(Color.TRANSPARENT);
        this.drawBackground(canvas);
        this.drawTicks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get view width
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // Get view height
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        // EXACTLY and AT_MOST both take the offered size as the bound; UNSPECIFIED is marked with
        // -1, meaning no bound.
        if (widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST)
        {
        	width = widthSpecSize;
        }
        else
        {
        	width = -1;
        }
        
        if (heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST)
        {
        	height = heightSpecSize;
        }
        else
        {
        	height = -1;
        }
        
        // The view is kept at 2:1, width to height. For 400x600 it becomes 400x200; for 600x400 it
        // becomes 600x300.
        if (height >= 0 && width >= 0)
        {
        	if(height > width)
        	{
        		width = Math.min(height, width);
                height = width / 2;
        	}
        	else
        	{
        		width = Math.min(height * 2, width);
                height = width / 2;
        	}
        }
        else if (width >= 0)
        {
            // Only the width is bounded: 500 gives 500x250.
            height = width / 2;
        }
        else if (height >= 0)
        {
            // Only the height is bounded: 150 gives 300x150.
            width = height * 2;
        }
        else
        {
            // Neither dimension is bounded, so the view measures 0x0.
            width = height = 0;
        }
        
        // Text scale of the chosen width relative to a 480 px wide reference layout
        scrScale = Math.round((width / 480.0) * 100.0) / 100.0f;
        // The ratio uses the width after the 2:1 adjustment. A 600 px width gives 1.25, so
        // drawTicks sets the text size to round(62.5) = 63; a 960 px width gives 2.0 and size 100.
        setMeasuredDimension(width, height);
    }

    private void drawTicks(Canvas canvas)
    {
       // Positions come from the getOval square, whose center lies on the content's bottom edge,
       // so each row uses a negative y offset to stay in the visible upper half. For 400x200
       // content with no padding, the center is (200,200) and scalebase is 360. The left column
       // then starts at x = 38, the right column at x = 236, and the baselines fall at y = 84.8
       // and 178.4.
       RectF rect = getOval(canvas, 1f);
       float scalebase = rect.width() * 0.9f;
       String valueText = Float.toString(this.avg_mpg);
       // Recomputed on every draw from scrScale, replacing the 50 set in init; valuePaint keeps
       // left alignment, so each x is the text's left edge.
       valuePaint.setTextSize(Math.round(50f * scrScale));
       canvas.drawText(valueText, rect.centerX() - (scalebase * 0.45f), rect.centerY() - (scalebase * 0.32f), valuePaint);
       valueText = Float.toString(this.avg_l100km);
       canvas.drawText(valueText, rect.centerX() - (scalebase * 0.45f), rect.centerY() - (scalebase * 0.06f), valuePaint);
       valueText = Float.toString(this.fuelGallons);
       canvas.drawText(valueText, rect.centerX() + (scalebase * 0.10f), rect.centerY() - (scalebase * 0.32f), valuePaint);
       valueText = Float.toString(this.fuelLiters);
       canvas.drawText(valueText, rect.centerX() + (scalebase * 0.10f), rect.centerY() - (scalebase * 0.06f), valuePaint);
    }


    /**
     * Gets a square bounding RectF
     */
    private RectF getOval(Canvas canvas, float sizeFactor)
    {
        // The side is the smaller of the content width and twice the content height. The vertical
        // offset centers the square in a 2*height span, which puts its center at paddingTop +
        // height, on the bottom edge. Example: 300x200 content gives side 300 and y offset (400 -
        // 300) / 2 = 50, so the center is at y = 200.
        int width = canvas.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int height = canvas.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        RectF rect;

        if ((2 * height) >= width)
            rect = new RectF(0, 0, width * sizeFactor, width * sizeFactor);
        else
            rect = new RectF(0, 0, (2 * height) * sizeFactor, (2 * height) * sizeFactor);

        rect.offset((width - rect.width()) / 2 + this.getPaddingLeft(), ((2 * height) - rect.height()) / 2 + this.getPaddingTop());

        return rect;
    }

    private void drawBackground(Canvas canvas)
    {
    	RectF myRect = getOval(canvas, 1f);
    	// A new scaled bitmap is made on each draw to fit the square exactly; createScaledBitmap
    	// throws if the square has zero size.
    	Bitmap resizedMask = Bitmap.createScaledBitmap(mMask, (int)myRect.width(), (int)myRect.height(), true);
    	// Left and top are the center minus half the side; the width serves for both because the
    	// square's sides are equal.
    	canvas.drawBitmap(resizedMask, myRect.centerX() - (myRect.width() / 2.0f), myRect.centerY() - (myRect.width() / 2.0f), maskPaint);
    }

    private void init()
    {
        // A hardware layer is used only on API 11 and up and outside the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !this.isInEditMode())
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextSize(18f);
        txtPaint.setTextAlign(Paint.Align.CENTER);
        
        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.DKGRAY);
        gaugeNamePaint.setTextSize(40f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);
        
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextSize(50f);        
        Typeface currentTypeFace = valuePaint.getTypeface();
        Typeface bold = Typeface.create(currentTypeFace, Typeface.BOLD);
        valuePaint.setTypeface(bold);

        // Loads Mask form drawables resource 
        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.avg_mpg_gauge);
        // createBitmap over the full bounds of the decoded resource; the result replaces mMask.
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        // Antialias paint
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(6f);
        needlePaint.setStyle(Paint.Style.STROKE);
        // semitransparent red
        needlePaint.setColor(Color.argb(200, 255, 0, 0));
    }
}
