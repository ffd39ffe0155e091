/*
 * Draws a half-circle gauge from a bitmap dial, with the gauge name, a needle and the target value
 * as text, and eases the needle toward a target instead of jumping. The setPercent overloads only
 * store a clamped target. Each onDraw paints the frame and, while the shown value `percent`
 * differs from the target by more than 0.01, calls moveNeedle, which steps the value and
 * invalidates so the next frame keeps going. The animated overload runs a ValueAnimator that keeps
 * resetting that target. onMeasure fixes a 2:1 size and the text scale that drawNeedle reads.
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

public class MafRateGaugeView extends View {
	  private static final String TAG = PercentGauge.class.getSimpleName();

	    public static final float DEFAULT_MAX_PERCENT = 200;

	    private float maxPercent = DEFAULT_MAX_PERCENT;
	    /**
	     * The shown value starts at 200 while the target starts at 0, so with the default maximum
	     * the first frames sweep the needle down from the far end.
	     */
	    private float percent = DEFAULT_MAX_PERCENT;
	    private int defaultColor = Color.rgb(180, 180, 180);
	    private LabelConverter labelConverter;
	    private List<ColoredRange> ranges = new ArrayList<ColoredRange>();

	    private Paint backgroundPaint;
	    private Paint txtPaint;
	    private Paint valuePaint;
	    private Paint maskPaint;
	    private Paint needlePaint;
	    private Paint gaugeNamePaint;
	    private Bitmap mMask;

	    private String gaugeName = "MAF";
	    private float scrScale;
	    // This is the place where we keep the target value when we're moving the needle
	    private float percentTarget = 0;
	    private float needleVelocity = 0;
	    private float needleAcceleration = 0;
	    private long lastNeedleMoveTime = -1;

	    public MafRateGaugeView(Context context) {
	        super(context);
	        init();
	    }

	    public MafRateGaugeView(Context context, AttributeSet attributeSet) {
	        super(context, attributeSet);

	        // Reads the first two entries of this styleable array by index: the maximum, then the
	        // starting target. This runs before init, so the paints and bitmap do not exist yet.
	        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.SpeedometerView, 0, 0);
	        try 
	        {
	            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
	            setPercent(a.getFloat(1, 0));
	        } finally 
	        {
	            a.recycle();
	        }

	        init();
	    }

	    public void setGaugeName(String nm){
	    	gaugeName = nm;
	    }
	    
	    public double getMaxSpeed() {
	        return maxPercent;
	    }

	    public void setMaxGauge(float maxGauge) {
	        // drawNeedle divides by the maximum, so zero is rejected as well. An existing target
	        // above a lowered maximum is not re-clamped here.
	        if (maxGauge <= 0) {
	            throw new IllegalArgumentException("Non-positive value specified as max speed.");
	        }

	        this.maxPercent = maxGauge;
	        invalidate();
	    }

	    public double getPercent() {
	        return percent;
	    }

	    /**
	     * Sets only the target; the needle reaches it over later frames. A value above the maximum
	     * is clamped, so with maximum 200 a request of 250 targets 200.
	     */
	    public void setPercent(double per) {

	        if (per < 0) {
	            throw new IllegalArgumentException("Non-positive value specified as a speed.");
	        }

	        this.setPercentTarget((float) (per > maxPercent ? maxPercent : per));
	        invalidate();
	    }

	    /**
	     * Animates the gauge to the given value
	     *
	     * @param progress desired value, capped at the maximum
	     * @param duration animation duration in milliseconds
	     * @param startDelay delay before the animation starts in milliseconds
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    public ValueAnimator setPercent(double progress, long duration, long startDelay) {
	        if (progress < 0) {
	            throw new IllegalArgumentException("Non-positive value specified as a speed.");
	        }

	        final double desiredPercent = progress > maxPercent ? maxPercent : progress;

	        // Interpolates linearly between Doubles: from 50 to 150 at fraction 0.5 gives 100.
	        ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
					@Override
					public Double evaluate(float fraction, Double startValue,
							Double endValue) {
						  return startValue + fraction * (endValue - startValue);
					}
	            		
	            },
	            getPercent(),
	            desiredPercent);

	        va.setDuration(duration);
	        va.setStartDelay(startDelay);
	        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	            @Override
	            public void onAnimationUpdate(ValueAnimator animation) {
	            	 Double value = (Double) animation.getAnimatedValue();
	                 if (value != null) {
	                     // Each frame only moves the target, so the needle physics still trails
	                     // behind the animator.
	                     setPercent(value);
	                 }
	                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
	            }
	        });
	        va.start();
	        // Returned so a caller can cancel or chain the animation.
	        return va;
	    }

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    public ValueAnimator setPercent(double progress, boolean animate) {
	        // 1500 ms after a 200 ms delay, or at once when animate is false.
	        return setPercent(progress, animate ? 1500 : 0, animate ? 200 : 0);
	    }

	    public int getDefaultColor() {
	        return defaultColor;
	    }

	    public void setDefaultColor(int defaultColor) {
	        this.defaultColor = defaultColor;
	        invalidate();
	    }

	    public LabelConverter getLabelConverter() {
	        return labelConverter;
	    }

	    public void setLabelConverter(LabelConverter labelConverter) {
	        this.labelConverter = labelConverter;
	        invalidate();
	    }

	    public void clearColoredRanges() {
	        this.ranges.clear();
	        invalidate();
	    }

	    public void addColoredRange(double begin, double end, int color) {
	        if (begin >= end) {
	            throw new IllegalArgumentException("Incorrect number range specified!");
	        }

	        // We allow 1/32 outside boundaries on both sides
	        if (begin < -maxPercent * 0.03125) {
	            begin = -maxPercent * 0.03125;
	        }

	        if (end > maxPercent * 1.03125) {
	            end = maxPercent * 1.03125;
	        }

	        this.ranges.add(new ColoredRange(color, begin, end));
	        invalidate();
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        // Order matters: dial bitmap first, then the name, then the needle and hub on top.
	        canvas.drawColor(Color.TRANSPARENT);
	        drawBackground(canvas);
	        drawTicks(canvas);
	        drawNeedle(canvas);
	        // moveNeedle invalidates, so each frame schedules the next until the needle lands.
	        if(needleNeedsToMove())
	        	moveNeedle();
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int chosenWidth = 0;
	        int chosenHeight = 0;

	        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
	        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

	        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
	            chosenWidth = widthAllowed;
	        } else {
	            // -1 marks an unspecified dimension for the ratio logic below.
	            chosenWidth = -1;
	        }

	        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
	            chosenHeight = heightAllowed;
	        } else {
	            chosenHeight = -1;
	        }

	        // Keep a 2:1 width to height ratio
	        if (chosenHeight >= 0 && chosenWidth >= 0) {
	            // Examples: 300 wide by 500 high gives 300 by 150; 400 wide by 300 high gives
	            // min(600, 400) = 400 by 200.
	            if (chosenHeight > chosenWidth) {
	                chosenWidth = Math.min(chosenHeight, chosenWidth);
	                chosenHeight = chosenWidth / 2;
	            } else {
	                chosenWidth = Math.min(chosenHeight * 2, chosenWidth);
	                chosenHeight = chosenWidth / 2;
	            }
	        } else if (chosenWidth >= 0) {
	            // Width is more important than height
	            chosenHeight = chosenWidth / 2;
	        } else if (chosenHeight >= 0) {
	            // Height has value, width is undefined
	            chosenWidth = chosenHeight * 2;
	        } else {
	            // Width and height undefined
	            chosenWidth = chosenHeight = 0;
	        }

	        // scale text according to the chosen width, relative to a 260 px reference width
	        scrScale = (Math.round(100 * (chosenWidth / 260.0))) / 100f;
	       
	        setMeasuredDimension(chosenWidth, chosenHeight);
	    }

	    private void drawNeedle(Canvas canvas) {
	        RectF oval = getOval(canvas, 1f);
	        float needleRadius = 0.36f * oval.width();
	        // Maps 0 to max onto 24 to 156 degrees. Because cos and sin are subtracted, 0 points
	        // up-left 24 degrees above horizontal, half the maximum points straight up, and the
	        // maximum points up-right.
	        float angle = 24 + (float) (getPercent() / getMaxSpeed() * 132);
	        float sourceX = oval.centerX();
	        float sourceY = oval.centerY();
	        float targetX = (float) (oval.centerX() - Math.cos(angle / 180 * Math.PI) * needleRadius);
	        float targetY = (float) (oval.centerY() - Math.sin(angle / 180 * Math.PI) * needleRadius);

	        canvas.drawLine(sourceX, sourceY, targetX, targetY, needlePaint);

	        // A fifth-size oval with the same centre, drawn as a filled upper half-disc, covers
	        // the needle's base as a hub.
	        oval = getOval(canvas, 0.2f);
	        canvas.drawArc(oval, 180, 180, true, backgroundPaint);
	        valuePaint.setTextSize(Math.round(26 * scrScale));
	        // shows the target value rather than the animated needle position
	        canvas.drawText(Float.toString(percentTarget), oval.centerX() + 0.4f * needleRadius, oval.centerY() - 0.06f * needleRadius, valuePaint);
	    }
	    
	    private void drawTicks(Canvas canvas) {
	    	
	        RectF oval = getOval(canvas, 1f);
	        float needleRadius = 0.36f * oval.width();

	        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - needleRadius/3, gaugeNamePaint);
	    }

	    /**
	     * Returns a square whose side is the content width, or twice the content height when that
	     * is smaller, times scaleFactor. The square is always centred on the bottom middle of the
	     * content area, so only its upper half lies inside it. Example: content 400 by 200 gives a
	     * 400 square centred at (200, 200), and a needle radius of 144.
	     */
	    private RectF getOval(Canvas canvas, float scaleFactor){
	    	
	    	int dx = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
	        int dy = canvas.getHeight() - getPaddingTop() - getPaddingBottom();
	    
	    	RectF oval;
	    	if(dy * 2 >= dx){
				oval = new RectF(0, 0, dx * scaleFactor, dx * scaleFactor);
			} else{
				oval = new RectF(0, 0, dy * 2 * scaleFactor, dy * 2 * scaleFactor);
			}
	    	//shift to fix up and center and align with background oval
	    	oval.offset((dx - oval.width()) / 2 + getPaddingLeft(), (dy * 2 - oval.height()) / 2 + getPaddingTop());
	    	return oval;
	    }
	    
	    private void drawBackground(Canvas canvas) {
	        RectF background = getOval(canvas, 1f);
	        // Rescales the dial to the oval on every frame; since the oval is square, the top-left
	        // corner is (centerX - w/2, centerY - w/2), and the lower half falls below the content
	        // area.
	        Bitmap b = Bitmap.createScaledBitmap(mMask,(int) background.width(),(int) background.height(), true);
	        canvas.drawBitmap(b, background.centerX() - background.width()/2, background.centerY() - background.width()/2, maskPaint);
	    }

	    private void init() {
	        // Hardware layer only on API 11 and up, and not in the layout editor.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isInEditMode()) {
	            setLayerType(View.LAYER_TYPE_HARDWARE, null);
	        }

	        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        backgroundPaint.setStyle(Paint.Style.FILL);
	        backgroundPaint.setColor(Color.rgb(23, 13, 128));

	        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        txtPaint.setColor(Color.WHITE);
	        txtPaint.setTextSize(18);
	        txtPaint.setTextAlign(Paint.Align.CENTER);
	        
	        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        valuePaint.setColor(Color.BLACK);
	        valuePaint.setTextSize(26);
	        
	        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        gaugeNamePaint.setColor(Color.WHITE);
	        gaugeNamePaint.setTextSize(20);
	        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);
	        
	        mMask = BitmapFactory.decodeResource(this.getResources(), R.drawable.mafrate_gauge);
	        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

	        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        needlePaint.setStrokeWidth(6);
	        needlePaint.setStyle(Paint.Style.STROKE);

	        needlePaint.setColor(Color.argb(200, 220, 11, 11));
	    }

	    private boolean needleNeedsToMove() {
	        // The 0.01 tolerance keeps onDraw from starting moves the landing check in moveNeedle
	        // would end at once.
	        return Math.abs(percent - percentTarget) > 0.01f;
	    }

	    private void moveNeedle() {
	        if (needleNeedsToMove()) {
	            if (lastNeedleMoveTime != -1) {
	                long currentTime = System.currentTimeMillis();
	                float elapsedHalfSeconds = (currentTime - lastNeedleMoveTime) / 500.0f;
	                // The sign is taken from the velocity before this step, so the landing check
	                // below uses the direction the needle was already moving.
	                float direction = Math.signum(needleVelocity);

	                // Simulating needle acceleration
	                if (Math.abs(needleVelocity) < 90) {
	                    needleAcceleration = 10.0f * (percentTarget - percent);
	                } else {
	                    needleAcceleration = 0.0f;
	                }

	                // Moving the needle up to desired position with velocity and acceleration
	                percent += needleVelocity * elapsedHalfSeconds;
	                needleVelocity += needleAcceleration * elapsedHalfSeconds;

	                // Checking if the needle has reached or passed the target
	                if ((percentTarget - percent) * direction < 0.01f * direction) {
	                    percent = percentTarget;
	                    needleVelocity = 0.0f;
	                    needleAcceleration = 0.0f;
	                    lastNeedleMoveTime = -1;
	                } else {
	                    lastNeedleMoveTime = System.currentTimeMillis();
	                }

	                // To make it moving
	                invalidate();
	            } else {
	                // Just beginning
	                lastNeedleMoveTime = System.currentTimeMillis();
	                // The first call only stamps the time and recurses; with about zero elapsed
	                // time it moves nothing but sets acceleration, so motion begins on the next
	                // frame.
	                moveNeedle();
	            }
	        }
	    }

	    private void setPercentTarget(float mPercent) {
	        // The invalidate triggers onDraw, which starts moveNeedle when the target differs from
	        // the shown value.
	        percentTarget = mPercent;
	        invalidate();
	    }

	    /**
	     * Converts a value and the maximum into label text; instances are only stored through
	     * setLabelConverter and returned by getLabelConverter.
	     */
	    public interface LabelConverter {

	        String getLabelFor(double progress, double maxProgress);
	    }

	    /**
	     * Holds a color with begin and end in gauge units, as clamped by addColoredRange.
	     */
	    public static class ColoredRange {

	        private int color;
	        private double begin;
	        private double end;

	        public ColoredRange(int color, double begin, double end) {
	            this.color = color;
	            this.begin = begin;
	            this.end = end;
	        }

	        public int getColor() {
	            return color;
	        }

	        public void setColor(int color) {
	            this.color = color;
	        }

	        public double getBegin() {
	            return begin;
	        }

	        public void setBegin(double begin) {
	            this.begin = begin;
	        }

	        public double getEnd() {
	            return end;
	        }

	        public void setEnd(double end) {
	            this.end = end;
	        }
	    }
}
