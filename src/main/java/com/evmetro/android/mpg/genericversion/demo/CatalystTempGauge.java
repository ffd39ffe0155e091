/*
 * Draws a half-dial gauge with three layers: a background bitmap scaled into a square whose center
 * lies on the bottom edge of the padded area, a caption above that center, and a needle that
 * sweeps 160 degrees across the upper half. setPercent adds 50 to its input, clamps the result to
 * maxPercent and stores it only as percentTarget. The drawn value, percent, then chases that
 * target through a spring-like step in moveNeedle. onDraw calls moveNeedle after each frame, and
 * moveNeedle invalidates again until the needle settles within 0.01. The animated setPercent
 * overload calls setPercent on every frame, so it moves the target while the stepping moves the
 * needle.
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
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CatalystTempGauge extends View
{
    private static final String TAG = PercentGauge.class.getSimpleName();

    /**
     * With the +50 offset in setPercent, an input of 350 already reaches this default maximum.
     */
    public static final float DEFAULT_MAX_PERCENT = 400.0f;
    public static final float DEFAULT_MAJOR_TICK_STEP = 25.0f;
    public static final int   DEFAULT_MINOR_TICKS = 4;

    private float     maxPercent          = DEFAULT_MAX_PERCENT;
    /**
     * The drawn value starts at 350, so on the first draws the needle sweeps from there toward
     * whatever target has been set.
     */
    private float     percent             = 350f;
    private int       defaultColor        = Color.rgb(180, 180, 180);
    private float     majorTickStep       = DEFAULT_MAJOR_TICK_STEP;
    private int       minorTicks          = DEFAULT_MINOR_TICKS;
    private List<ColoredRange> ranges     = new ArrayList<ColoredRange>();
    private LabelConverter labelConverter;
    private String gaugeName = "Gauge: %";

    private Paint     backgroundPaint;
    private Paint     txtPaint;
    private Paint     gaugeNamePaint;
    private Paint     needlePaint;

    // Mask bitmap
    private Paint maskPaint;
    private Bitmap mMask;

    /**
     * The target is where setPercent asks the needle to go; percent is where it is drawn.
     */
    private float     percentTarget       = 0.0f;
    private float     needleVelocity      = 0.0f;
    private float     needleAcceleration  = 0.0f;
    /**
     * -1 means no step is timed yet; moveNeedle sets this to the current time on its first call
     * and back to -1 when it snaps to the target.
     */
    private long      lastNeedleMoveTime  = -1;

    // ctors
    public CatalystTempGauge(Context context)
    {
        super(context);
        init();
    }

    public CatalystTempGauge(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Index 0 sets the maximum and index 1 the starting value. setMaxGauge runs first so the
        // starting value, offset by 50 in setPercent, is clamped against the configured maximum.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try
        {
        	setMaxGauge(attributes.getFloat(0, DEFAULT_MAX_PERCENT));
        	setPercent (attributes.getFloat(1, 0f));
        }
        finally
        {
            attributes.recycle();
        }

        init();
    }

    // public methods
    public void setGaugeName(String nm)
    {
    	// No invalidate is done here, so a new name appears at the next redraw.
    	this.gaugeName = nm;
    }

    public double getMaxSpeed()
    {
        return this.maxPercent;
    }

    public void setMaxGauge(float maxGauge)
    {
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

    /**
     * Inputs from -50 up are accepted: -50 maps to 0, 100 to 150, and anything from 350 on is
     * clamped to the default maximum of 400. Below -50 it throws.
     */
    public void setPercent(double per)
    {
        // The scale is offset by 50
        if ((per = per + 50.0f) < 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }
        if(per > this.maxPercent)
        {
        	per = this.maxPercent;
        }
        
        // Only the target changes; percent, and with it getPercent, keeps the old drawn value
        // until moveNeedle catches up.
        setPercentTarget((float) per);
        invalidate();
    }

    // animating and UIUpdate methods
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setPercent(double progress, long duration, long startDelay)
    {
        if (progress < 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // This clamps the input before the offset, and setPercent clamps again after adding 50:
        // 380 passes here but ends as 400.
        progress = (progress > this.maxPercent) ? this.maxPercent : progress;

        // The start is the drawn percent minus the offset, so start and end share the caller's
        // scale: a needle at 150 animates from 100.
        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>()
        {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue)
            {
                return startValue + fraction * (endValue - startValue);
            }
        }, this.getPercent() - 50.0, progress);

        va.setDuration(duration);
        va.setStartDelay(startDelay);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Double value = (Double)animation.getAnimatedValue();

                if (value != null)
                {
                    // Each frame moves only the target; the needle follows through moveNeedle and
                    // can trail the animated value.
                    setPercent(value.doubleValue());
                }
                // --- Debug msg.
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
                // --- Debug msg.
            }
        });
        va.start();

        return va;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setPercent(double progress, boolean animate)
    {
        // With animate false, the duration and delay are both zero.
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

    public double getMajorTickStep()
    {
        return majorTickStep;
    }

    public void setMajorTickStep(float majorTickStep)
    {
        if (majorTickStep <= 0)
        {
            throw new IllegalArgumentException("Non-positive value specified as a major tick step.");
        }
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public int getMinorTicks()
    {
        return minorTicks;
    }

    public void setMinorTicks(int minorTicks)
    {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public LabelConverter getLabelConverter()
    {
        return labelConverter;
    }

    public void setLabelConverter(LabelConverter labelConverter)
    {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void clearColoredRanges()
    {
        this.ranges.clear();
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color)
    {
        if (begin >= end)
            throw new IllegalArgumentException("Incorrect number range specified!");
        // Bounds are clamped to 3.125% of the maximum beyond each end: with 400 they fit within
        // -12.5 and 412.5. A begin that is not below end throws before any clamping.
        if(begin < this.maxPercent * -0.03125) begin = this.maxPercent * -0.03125;
        if(end > this.maxPercent * 1.03125) end = this.maxPercent * 1.03125;
        this.ranges.add(new ColoredRange(color, begin, end));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        this.drawBackground(canvas);
        this.drawTicks(canvas);
        // The needle is drawn at the current percent before stepping, so each frame shows the
        // result of the previous step.
        this.drawNeedle(canvas);
        
        // moveNeedle invalidates, which brings onDraw back here each frame until the needle
        // settles.
        if (this.needleNeedsToMove())
        {
            this.moveNeedle();
        }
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

        // UNSPECIFIED becomes -1, meaning no bound in that direction; when both are unbounded the
        // view measures 0x0.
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
        
        // Same 2:1 rule: 500x400 offered becomes 500x250, and 300x500 offered becomes 300x150.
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
            height = width / 2;
        }
        else if (height >= 0)
        {
            width = height * 2;
        }
        else
        {
            width = height = 0;
        }
        
        setMeasuredDimension(width, height);
    }
    
    private void drawNeedle(Canvas canvas)
    {
       RectF rect = getOval(canvas, 1f);
       // The needle is 36% of the square's side.
       float needleWidth = rect.width() * 0.36f;
       // The angle runs from 10 degrees at 0 to 170 at the maximum; percent 200 of 400 gives 90.
       float angle = 10.0f + (float)((this.getPercent() / this.getMaxSpeed()) * 160.0f);
       // x = cx - cos and y = cy - sin on a y-down canvas, so 10 degrees points left and slightly
       // up, 90 straight up and 170 right.
       canvas.drawLine(rect.centerX(), rect.centerY(), (float)(rect.centerX() - Math.cos(angle / 180.0f * Math.PI) * needleWidth), (float)(rect.centerY() - Math.sin(angle / 180.0f * Math.PI) * needleWidth), needlePaint);
       // Finally, draw knob
       RectF knobRect = getOval(canvas, 0.2f);
       // A filled half disc 20% of the full size on the same center; sweeping 180 degrees from 180
       // covers the top half. Drawn after the line, it hides the needle's base.
       canvas.drawArc(knobRect, 180, 180, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas)
    {
       RectF rect = getOval(canvas, 1f);
       float scalebase = rect.width() * 0.36f;
       // Centered horizontally by gaugeNamePaint's CENTER alignment, with its baseline 18% of the
       // side above the center: 72 px for a 400 px square.
       canvas.drawText(gaugeName, rect.centerX(), rect.centerY() - (scalebase / 2.0f), gaugeNamePaint);
    }


    /**
     * Gets a square bounding RectF
     */
    private RectF getOval(Canvas canvas, float sizeFactor)
    {
        // Side is min(content width, 2 * content height), and the center always sits at paddingTop
        // + height. For 500x200 content the side is 400, the x offset is 50 and the center is
        // (250,200).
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
    	// A new scaled bitmap is created on each draw; a zero-size square makes createScaledBitmap
    	// throw.
    	Bitmap resizedMask = Bitmap.createScaledBitmap(mMask, (int)myRect.width(), (int)myRect.height(), true);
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
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        // Loads Mask form drawables resource 
        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.catalyst_gauge_gnd);
        // createBitmap over the full decoded bounds; the result replaces mMask.
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        // Antialias paint
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(6f);
        needlePaint.setStyle(Paint.Style.STROKE);
        // semitransparent red
        needlePaint.setColor(Color.argb(200, 255, 0, 0));
    }

    // public subclasses/interfaces
    public static class ColoredRange
    {
        private int color;
        /**
         * Values are in the gauge's own units; addColoredRange clamps them, but the setters below
         * do not.
         */
        private double begin;
        private double end;

        public ColoredRange(int color, double begin, double end)
        {
            this.color = color;
            this.begin = begin;
            this.end = end;
        }

        public int getColor()
        {
            return color;
        }

        public void setColor(int color)
        {
            this.color = color;
        }

        public double getBegin()
        {
            return begin;
        }

        public void setBegin(double begin)
        {
            this.begin = begin;
        }

        public double getEnd()
        {
            return end;
        }

        public void setEnd(double end)
        {
            this.end = end;
        }
    }

    public interface LabelConverter
    {
        /**
         * Returns the label to use for a value on the scale.
         *
         * @param percent value on the scale
         * @param maxValue maximum value of the scale
         * @return label text
         */
        public String getLabelFor(double percent, double maxValue);
    }

    private boolean needleNeedsToMove()
    {
        // 0.01 is the settle tolerance, matching the stop test in moveNeedle.
        return ((Math.abs(this.percent - this.percentTarget) > 0.01f));
    }

    /**
     * Each step divides the elapsed milliseconds by 500 into delta. While the speed is under 90,
     * acceleration is 10 times the remaining distance; at 90 or above the needle coasts. Position
     * advances with the old velocity before the velocity is updated.
     */
    private void moveNeedle()
    {
        if (this.needleNeedsToMove())
        {
            if (this.lastNeedleMoveTime != -1)
            {
                long currentTime = System.currentTimeMillis();
                float delta = ((float)(currentTime - this.lastNeedleMoveTime)) / 500;
                // Sign of the velocity before this step; at rest it is 0, and the stop test below
                // cannot pass until the needle has some speed.
                float direction = Math.signum(this.needleVelocity);
                
                if (Math.abs(this.needleVelocity) < 90.0f)
                {
                    // From rest at 50 toward 100 with 16 ms frames (delta 0.032), the first step
                    // gives a = 500: percent stays at 50 and velocity becomes 16. The next step
                    // moves percent by 16 * 0.032 = 0.512.
                    this.needleAcceleration = 10.0f * (this.percentTarget - this.percent);
                }
                else
                {
                    this.needleAcceleration = 0.0f;
                }
                this.percent += this.needleVelocity * delta;
                this.needleVelocity += this.needleAcceleration * delta;
                // Make sure we'll stop
                if ((this.percentTarget - this.percent) * direction < 0.01f * direction)
                {
                    // Moving up, this snap happens once percent exceeds target - 0.01; moving
                    // down, once percent drops below target - 0.01.
                    this.percent = this.percentTarget;
                    this.needleVelocity = 0.0f;
                    this.needleAcceleration = 0.0f;
                    this.lastNeedleMoveTime = -1;
                } 
                else
                {                    
                    // Time is taken after the step, so the next delta covers the interval up to
                    // the next call.
                    this.lastNeedleMoveTime = System.currentTimeMillis();                    
                }
                // Also runs on the snapping step, so the final position gets drawn.
                invalidate();
            }
            else
            {
                // The first call only records the time and recurses; that pass sees a delta near
                // zero, so real movement starts on the next frame.
                this.lastNeedleMoveTime = System.currentTimeMillis();
                this.moveNeedle();
            }
        }
    }
    
    // Sets the target for the needle to move to.
    // WARNING:  This does not actually move the needle.  It just sets the target.
    private void setPercentTarget(float mPercent)
    {
        this.percentTarget = mPercent;
        // The redraw requested here is what starts moveNeedle stepping toward the new target.
        invalidate();
    }
}
