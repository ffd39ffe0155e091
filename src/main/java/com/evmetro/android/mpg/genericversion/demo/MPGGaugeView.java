/*
 * Draws a round dial from a scaled background image, the current clamped value as centred text,
 * and a needle with a round hub. All are sized to a square anchored at the view's top-left corner.
 * setPercent clamps a value to maxPercent and stores it in mpgvalue, which the text shows at once,
 * and in percentTarget. The drawn needle position, percent, chases percentTarget through
 * moveNeedle after each onDraw, re-invalidating until within 0.01. onMeasure keeps a 2:1 box and
 * sets scrScale for the text size, and the animator overloads pass interpolated values back
 * through setPercent.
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

public class MPGGaugeView extends View {
    public static final float DEFAULT_MAX_PERCENT = 90.0f;
    /**
     * Defaults for majorTickStep and minorTicks; their setters store the values and invalidate.
     */
    public static final float DEFAULT_MAJOR_TICK_STEP = 25.0f;
    public static final int DEFAULT_MINOR_TICKS = 4;

    private static final String TAG = PercentGauge.class.getSimpleName();

    private float maxPercent     = DEFAULT_MAX_PERCENT;
    /**
     * Starts at full scale, so a lower target makes the first frames sweep the needle down to it.
     */
    private float percent        = DEFAULT_MAX_PERCENT;

 
    private double              scrScale;
    private int              defaultColor = Color.rgb(180, 180, 180);
    private float			 majorTickStep	  = DEFAULT_MAJOR_TICK_STEP;
	private int    			 minorTicks	  = DEFAULT_MINOR_TICKS;
    private LabelConverter   labelConverter;

    private List<ColoredRange> ranges = new ArrayList<ColoredRange>();

    private Bitmap 		mMask ;
	private Paint    	maskPaint ;
	private Paint    	txtPaint ;
	private Paint    	gaugeNamePaint ;
	private String      gaugeName = "Gauge: %";		// Set with setGaugeName()
	private Paint    	needlePaint;
	private Paint       backgroundPaint;
	
	// Target gauge value the needle moves toward
	private float       percentTarget= 0.0f;
	/**
	 * The last clamped value from setPercent, shown by drawTicks; unlike percent, it jumps without
	 * easing.
	 */
	private float       mpgvalue= 0.0f;
	
	// Needle vars
	private float       needleVelocity = 0.0f;
	private float 		needleAcceleration =  0.0f;
	/**
	 * -1 means no step has been timed yet, so moveNeedle starts a fresh clock.
	 */
	private long        lastNeedleMoveTime =  -1L;
	
	
	public MPGGaugeView(Context context) {
		super(context);
		init();
	}

	public MPGGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the SpeedometerView styleable sets the maximum before index 1 sets the start
		// value, so the start value is clamped against it.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);

		try {
			setMaxGauge(attributes.getFloat(0, DEFAULT_MAX_PERCENT));
			setPercent(attributes.getFloat(1, 0));

		} finally {
			// The TypedArray is recycled even if either setter throws.
			attributes.recycle();
		}
		init();
	}
	
	public void setGaugeName( String nm){
		gaugeName = nm;
	}

	public double getMaxSpeed() {
        return maxPercent;
    }

    public void setMaxGauge(float maxGauge) {
        if (maxGauge <= 0)
            throw new IllegalArgumentException("Non-positive value specified as max speed.");

        maxPercent = maxGauge;
        invalidate();
    }

    public double getPercent() {
        return percent;
    }

    /**
     * A negative value throws. Anything above maxPercent is clamped, so 120 with a maximum of 90
     * stores 90, and that value goes to both the text and the needle target.
     */
    public void setPercent(double per) {
        if (per < 0)
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
 
        if (per > maxPercent){
            per = maxPercent;
        }
        mpgvalue = (float)per;
        setPercentTarget( (float)per  );
        
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ValueAnimator setPercent(double progress, long duration, long startDelay) {
        if (progress < 0)
            throw new IllegalArgumentException("Non-positive value specified as a speed.");

        if (progress > maxPercent)
            progress = maxPercent;

        ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                // For example, a fraction of 0.25 from 0 to 80 gives 20.
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent(), progress);
        va.setDuration(duration);
        va.setStartDelay(startDelay);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                if (value != null)
                    setPercent(value);

                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });
        va.start();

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

    public double getMajorTickStep() {
        return majorTickStep;
    }

    public void setMajorTickStep(float majorTickStep) {
        // Zero and negative steps throw; setMinorTicks stores any int without a check.
        if (majorTickStep <= 0)
            throw new IllegalArgumentException("Non-positive value specified as a major tick step.");

        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public int getMinorTicks() {
        return minorTicks;
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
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
        ranges.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawColor( Color.TRANSPARENT );
        
        // The needle and hub are drawn last so they sit above the image and the value text.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle(canvas);
        
        // Keep animating the needle until percent reaches percentTarget
        if( needleNeedsToMove())
           moveNeedle();
        
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = -1;
        int chosenHeight = -1;
        
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
            chosenWidth = widthSize;

        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
            chosenHeight = heightSize;

        // The same 2:1 fit is used: a 1000x400 bound gives 800x400, and an unbounded height with a
        // width of 500 gives 500x250.
        if( (chosenHeight  >=  0) && (chosenWidth  >=  0)){
	        if( chosenHeight > chosenWidth){
		        chosenWidth =  Math.min( chosenHeight , chosenWidth );
		        chosenHeight = chosenWidth / 2;
	        }
	        else{
		        chosenWidth  =  Math.min( chosenHeight * 2, chosenWidth );
		        chosenHeight = chosenWidth / 2;
	        }
        }
        else if( chosenWidth  >=  0){
        	chosenHeight = chosenWidth / 2;
        }
        else if(chosenHeight  >=  0){
        	    chosenWidth = chosenHeight * 2;
        }
        else{ //neither width nor height >= 0
        	chosenHeight = 0;
        	chosenWidth  = 0;
        }
        
        // Text scale against a 480 px reference, rounded to two decimals. A 720 px chosen width
        // gives 1.5, so the value text is 60 px.
        scrScale = Math.round( chosenWidth/480.0 *100.)/100.;
        
        setMeasuredDimension(chosenWidth,chosenHeight);
       
    }

    /**
     * Draws the value text from mpgvalue, centred horizontally 0.35 of this 0.36-width length
     * above the pivot. The text size is reset from scrScale on each draw, so a scale of 2 gives 80
     * px.
     */
    private void drawTicks(Canvas canvas) {
    	    RectF oval =getOval( canvas , 1.0f);
    	    float needleLength = oval.width() * 0.36f;
    	    
    	    // display current MPG value
    	    gaugeNamePaint.setTextSize(Math.round(40*scrScale));    	    
    	    String mpgStr =Float.toString(mpgvalue); 

    	    canvas.drawText( mpgStr,  
    	    		oval.centerX(), 
    	    		oval.centerY() - needleLength * 0.35f, 
    	    		gaugeNamePaint);
    }

    private void drawNeedle(Canvas canvas) {

    	    RectF oval =getOval( canvas , 1.0f);
    	    
        // The needle reaches 43% of the oval width, longer than the length drawTicks uses to place
        // the text.
        float needleLength = oval.width() * 0.43f;

        // The end point is the centre minus cos/sin times the length. So 0 sits at -70 degrees
        // (down and slightly left), 45 of 90 gives 50 degrees (up and left), and full scale gives
        // 170 degrees (right and slightly up).
        float angle = -70 + (float) (getPercent() / getMaxSpeed() * 240);
        
        canvas.drawLine(oval.centerX(), oval.centerY(),
        		(float) (oval.centerX()- Math.cos(angle / 180.0f * Math.PI) * (   needleLength)),
                (float) (oval.centerY() - Math.sin(angle / 180.0f * Math.PI) * (   needleLength)),
                needlePaint);
        
        // Fill whole circle
        RectF smallCircle = getOval(canvas, 0.1f);
        // getOval leaves its squares at the origin, so the hub is moved onto the big oval's
        // centre. A 0..60 square for a 600 px oval is shifted by 270 to centre on (300,300).
        smallCircle.offset(oval.centerX() - smallCircle.centerX(), oval.centerY() - smallCircle.centerY() );
        // Sweeps the full 360 degrees so the hub is a whole disc.
        canvas.drawArc(smallCircle, 0, 360, true, backgroundPaint);
        
    }

    /**
     * Returns a square whose side is scale times the usable width, or scale times twice the usable
     * height when the area is wider than 2:1. Its corner stays at the canvas origin with no
     * padding offset, so callers needing a shared centre must move it. In a 600x300 view the
     * centre lands at (300,300), on the bottom edge.
     */
    private RectF getOval(Canvas canvas, float scale ) {
        int availableWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = canvas.getHeight() - getPaddingTop()- getPaddingBottom();

        RectF rect = null;
        if(2 * availableHeight >= availableWidth ){
        	rect = new RectF(0, 0, scale *availableWidth, scale * availableWidth );
        }
        else{
        	rect = new RectF(0, 0, scale * availableHeight*2, scale * availableHeight*2 );
        }
        return rect;
    }
    
    private void drawBackground(Canvas canvas) {
    	    RectF oval =getOval( canvas , 1.0f);
    	    
        // A scaled copy of the mask is made on each draw and placed at the square's corner, so a
        // 2:1 view shows its top half.
        Bitmap scaledMask = Bitmap.createScaledBitmap(mMask, (int)oval.width(), (int) oval.height(), true );
        canvas.drawBitmap(scaledMask, oval.centerX()- oval.width()/2, oval.centerY()- oval.width()/2, maskPaint); 
        
    }

    private void init() {
        // Uses a hardware layer on API 11 and later, and skips it in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isInEditMode())
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

	        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        backgroundPaint.setStyle( Paint.Style.FILL );
	        backgroundPaint.setColor(Color.rgb(200,33,33));
	        
	        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        txtPaint.setColor(Color.WHITE);
	        txtPaint.setTextSize(18f);
	        txtPaint.setTextAlign(Paint.Align.CENTER);

	        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        gaugeNamePaint.setColor(Color.BLACK);
	        gaugeNamePaint.setTextSize(40f);
	        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);
 
	        // Loads the dial image that drawBackground scales on each frame.
	        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.mpg_gauge2);
	        mMask = Bitmap.createBitmap( mMask, 0, 0, mMask.getWidth(), mMask.getHeight() );
	        
	        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        needlePaint.setStrokeWidth(12.0f);  
	        needlePaint.setStyle(Paint.Style.STROKE);
	        needlePaint.setColor(Color.argb(200, 255, 0, 0));

    }

    /**
     * Callback shape for turning a value and its maximum into a label string.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    /**
     * Mutable holder of a colour and a begin/end pair.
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
    
    /**
     * Within 0.01 of the target, onDraw stops stepping the needle and stops re-invalidating.
     */
    private boolean needleNeedsToMove() {    
    	return ( Math.abs( percent - percentTarget)  > 0.01f);
    }
    
    private void moveNeedle() {
    	if( needleNeedsToMove() ){
    		if( lastNeedleMoveTime  != -1L ){  
    			long  curTime = System.currentTimeMillis();
    			// Elapsed time is in seconds here. A 40 ms frame gives dt 0.04, so with a target
    			// of 90 from 0 the acceleration is 900 and velocity gains 36 on that step.
    			float dt = ( curTime-lastNeedleMoveTime)/1000.0f;
    			// This is the sign before the step; at zero velocity it is 0 and the snap test
    			// cannot pass.
    			float direction = Math.signum(needleVelocity);
    		
    			if (Math.abs(needleVelocity) < 90) {
    				needleAcceleration = 10* ( percentTarget - percent );
    			} else {
    				needleAcceleration = 0.0f;
    			}
    			percent += needleVelocity * dt;
    			needleVelocity += needleAcceleration * dt;
    			// Moving up, the needle snaps once the gap is under 0.01 or overshot. Moving down,
    			// it snaps once percent is more than 0.01 below the target. All motion state and
    			// the clock are then cleared.
    			if ((percentTarget - percent) * direction < 0.01f * direction) {
    				percent = percentTarget;
    				needleVelocity = 0.0f;
    				needleAcceleration = 0.0f;
    				lastNeedleMoveTime = -1L;		//Reset to know 1st time through
    			} else {
    				lastNeedleMoveTime = System.currentTimeMillis();
    			}

    			// Occurs on draw anyway so force extra draw
    			invalidate();  
    		}
    		else{	// lastNeedleMoveTime = -1L test
    			// The first call only starts the clock; the recursive near-zero step sets the
    			// acceleration without moving the needle.
    			lastNeedleMoveTime = System.currentTimeMillis();
    			moveNeedle();
    		}
    	}	// needleNeedsToMove()
    	
    }
    /**
     * The only writer of percentTarget; invalidating starts the draw-and-step loop.
     */
    private void setPercentTarget( float mPercent  ){
    	percentTarget = mPercent;
    	invalidate();
    }
}
