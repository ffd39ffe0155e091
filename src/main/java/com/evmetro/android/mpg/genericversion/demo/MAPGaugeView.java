/*
 * Draws a half-circle gauge from a scaled background image, a name label, a needle with a hub, and
 * the numeric target value. All of these are placed on one square whose centre sits on the bottom
 * edge of a 2:1 view. setPercent clamps a value to maxPercent and stores it in percentTarget. The
 * drawn needle position, percent, then chases that target in moveNeedle, which onDraw calls after
 * each frame and which invalidates again until the gap is 0.01 or less. onMeasure sets scrScale,
 * which sizes the value text and is 0 until measuring has run. The animator overloads feed
 * interpolated values back through setPercent, so each animation frame only moves the target.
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

public class MAPGaugeView extends View {
    /**
     * Full-scale value used when no attribute supplies one.
     */
    public static final float DEFAULT_MAX_PERCENT = 260.0f;

    private static final String TAG = PercentGauge.class.getSimpleName();

    private float maxPercent     = DEFAULT_MAX_PERCENT;
    /**
     * Starts at full scale, so with a lower target the first frames sweep the needle down to it;
     * the constructors change only the target.
     */
    private float percent        = DEFAULT_MAX_PERCENT;

	/**
	 * Width-based text scale written by onMeasure and read by drawNeedle for the value text size.
	 */
	private float scrScale;
    private int              defaultColor = Color.rgb(180, 180, 180);
    private LabelConverter   labelConverter;

    private List<ColoredRange> ranges = new ArrayList<ColoredRange>();

    private Bitmap 		mMask ;
	private Paint    	maskPaint ;
	private Paint    	txtPaint ;
	private Paint    	valuePaint ;
	private Paint    	gaugeNamePaint ;
	private String      gaugeName = "MAP";
	private Paint    	needlePaint;
	private Paint       backgroundPaint;
	
	// Target gauge value the needle moves toward
	private float       percentTarget= 0.0f;
	
	// Needle vars
	private float       needleVelocity = 0.0f;
	/**
	 * Recomputed on each step in moveNeedle from the remaining gap; it is zero while the speed is
	 * 90 or more.
	 */
	private float 		needleAcceleration =  0.0f;
	/**
	 * -1 means no step has been timed yet, so moveNeedle starts a fresh clock instead of using a
	 * stale or huge elapsed time.
	 */
	private long        lastNeedleMoveTime =  -1L;
	
	
	public MAPGaugeView(Context context) {
		super(context);
		init();
	}

	public MAPGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the SpeedometerView styleable, with index 0 as the maximum and index 1 as the
		// start value; the maximum is applied first so the start value is clamped against it.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);

		try {
			setMaxGauge(attributes.getFloat(0, DEFAULT_MAX_PERCENT));
			
			setPercent(attributes.getFloat(1, 0));

		} finally {
			// The finally block recycles the TypedArray even when setMaxGauge or setPercent throws
			// on a non-positive maximum or a negative value.
			attributes.recycle();
		}
		// Paints and the mask are built after the attributes, since setMaxGauge and setPercent
		// only store values and invalidate.
		init();
	}
	
	public void setGaugeName( String nm){
		gaugeName = nm;
	}

	public double getMaxSpeed() {
        return maxPercent;
    }

    /**
     * Zero is rejected because drawNeedle divides by this value. The current target is not
     * re-clamped to the new maximum.
     */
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
     * Only the target moves here: 300 with a maximum of 260 is clamped to 260 and stored in
     * percentTarget, while percent is advanced later by moveNeedle during onDraw. A negative value
     * throws.
     */
    public void setPercent(double per) {
        if (per < 0)
            throw new IllegalArgumentException("Non-positive value specified as a speed.");

        if (per > maxPercent)
            per = maxPercent;
        setPercentTarget((float)per);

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
                // Linear interpolation: a fraction of 0.5 from 20 to 80 gives 50.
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

    /**
     * Rejects empty or reversed ranges, then clamps to 3.125% past each end of the scale. With a
     * maximum of 260, begin is raised to at least -8.125 and end lowered to at most 268.125.
     * Ranges keep the order they were added in, and duplicates are kept.
     */
    public void addColoredRange(double begin, double end, int color) {
        if (begin >= end)
            throw new IllegalArgumentException("Incorrect number range specified!");

        if (begin < maxPercent * -0.03125)
            begin = -0.03125 * maxPercent;

        if (end > maxPercent * 1.03125)
            end = maxPercent * 1.03125;

        ranges.add(new ColoredRange(color, begin, end));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawColor( Color.TRANSPARENT );
        
        // The call order sets the layering: the image first, then the label, then the needle, hub
        // and value text on top.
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

        // Keeps a 2:1 box. If height exceeds width, width stays and height is halved: 300x500
        // gives 300x150. Otherwise width is twice the height, at most the width: 800x300 gives
        // 600x300. An UNSPECIFIED side is derived from the other one; both unspecified gives 0x0.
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
        
        // Text scale against a 260 px reference, rounded to two decimals. A 520 px chosen width
        // gives 2.0, so the value text is 52 px.
        scrScale = Math.round( chosenWidth/260.0 *100.)/100.f;
        
        setMeasuredDimension(chosenWidth,chosenHeight);
       
    }
    
    private void drawNeedle(Canvas canvas) {

    	    RectF oval =getOval( canvas , 1.0f);
    	    
        // The needle reaches 36% of the oval width, for example 216 px on a 600 px oval.
        float needleLength = oval.width() * 0.36f;

        // The end point is the centre minus cos/sin times the length. So 0 sits at 24 degrees
        // (left and a little up), 130 of 260 gives 90 degrees (straight up), and full scale gives
        // 156 degrees (right and a little up).
        float angle = 24 + (float) (getPercent() / getMaxSpeed() * 132);
        
        canvas.drawLine(oval.centerX(), oval.centerY(),
        		(float) (oval.centerX()- Math.cos(angle / 180.0f * Math.PI) * (   needleLength)),
                (float) (oval.centerY() - Math.sin(angle / 180.0f * Math.PI) * (   needleLength)),
                needlePaint);
        
        // Fill top half circle
        RectF smallCircle = getOval(canvas, 0.2f);
        // Android angles run clockwise from 3 o'clock, so starting at 180 and sweeping 180 fills
        // the upper half of the small disc over the needle's pivot. The hub is concentric because
        // getOval centres every scale on the same point.
        canvas.drawArc(smallCircle, 180, 180, true, backgroundPaint);
        
        valuePaint.setTextSize( Math.round(scrScale * 26));
        
        // Shows the target, not the animated needle, so the text jumps while the needle eases.
        // With default left alignment the text starts 0.4 needle lengths right of centre.
        // MAP val near center
        canvas.drawText( Float.toString(percentTarget), 
        		0.4f * needleLength + oval.centerX(), 
        		- 0.06f * needleLength + oval.centerY(), 
        		valuePaint);        
        
    }
    
    /**
     * Draws only the gauge name, centred horizontally because the paint aligns CENTER, one third
     * of a needle length above the pivot.
     */
    private void drawTicks(Canvas canvas) {
    	    RectF oval =getOval( canvas , 1.0f);
    	    float needleLength = oval.width() * 0.36f;
    	    
    	    canvas.drawText( gaugeName,  
    	    		oval.centerX(), 
    	    		oval.centerY() -( needleLength /3), 
    	    		gaugeNamePaint);
 }

    
    /**
     * Returns a square whose side is scale times the usable width, or scale times twice the usable
     * height when the area is wider than 2:1. It is centred horizontally, and vertically on a box
     * twice the usable height, so its centre lands on the bottom edge of the padded area. For a
     * 600x300 view without padding, scale 1 gives a 0..600 square centred at (300,300), and scale
     * 0.2 gives 240..360 with the same centre.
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
        rect.offset(( availableWidth - rect.width()) / 2+ getPaddingLeft(),
        		(2*availableHeight- rect.height()) / 2+ getPaddingTop() ); 
        return rect;
    }
    
    private void drawBackground(Canvas canvas) {
    	    RectF oval =getOval( canvas , 1.0f);
    	    
        // A new scaled copy of the mask is made on every draw. Its top-left sits at the square's
        // corner, so in a 2:1 view only the top half falls inside the view.
        Bitmap scaledMask = Bitmap.createScaledBitmap(mMask, (int)oval.width(), (int) oval.height(), true );
        canvas.drawBitmap(scaledMask, oval.centerX()- oval.width()/2, oval.centerY()- oval.width()/2, maskPaint); 
        
    }

    /**
     * Builds the paints and loads the mask; both constructors call it last.
     */
    private void init() {
        // Uses a hardware layer on API 11 and later, and skips it in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isInEditMode())
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

	        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        backgroundPaint.setStyle( Paint.Style.FILL );
	        backgroundPaint.setColor(Color.rgb(23,13,128));
	        
	        txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        txtPaint.setColor(Color.WHITE);
	        txtPaint.setTextSize(18f);
	        txtPaint.setTextAlign(Paint.Align.CENTER);
	        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        valuePaint.setColor(Color.BLACK);
	        valuePaint.setTextSize(26f);
	        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        gaugeNamePaint.setColor(Color.WHITE);
	        gaugeNamePaint.setTextSize(20f);
	        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);
 
	        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.map_gauge);
	        mMask = Bitmap.createBitmap( mMask, 0, 0, mMask.getWidth(), mMask.getHeight() );
	        
	        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        needlePaint.setStrokeWidth(6.0f);
	        needlePaint.setStyle(Paint.Style.STROKE);
	        needlePaint.setColor(Color.argb(200, 220, 11, 11));

    }

    /**
     * Callback shape for turning a value and its maximum into a label string; setLabelConverter
     * stores it.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    /**
     * Mutable holder of a colour and a begin/end pair, as built by addColoredRange.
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
     * Once the gap is within 0.01, onDraw stops calling moveNeedle and so stops re-invalidating.
     */
    private boolean needleNeedsToMove() {    
    	return ( Math.abs( percent - percentTarget)  > 0.01f);
    }
    
    /**
     * Takes one Euler step of a spring toward the target, with elapsed milliseconds divided by 500
     * as the time unit. Percent moves by the old velocity, then velocity grows by 10 times the
     * gap, but only while the speed is below 90. Example: with a target of 100 from 0 and a 40 ms
     * frame, dt is 0.08, percent does not move on the first timed step, and velocity becomes 1000
     * * 0.08 = 80.
     */
    private void moveNeedle() {
    	if( needleNeedsToMove() ){
    		if( lastNeedleMoveTime  != -1L )
    		{
    			long  curTime = System.currentTimeMillis();
    			float dt = ( curTime- lastNeedleMoveTime)/500.0f;
    			// Taken from the velocity before this step; at zero velocity it is 0, so the snap
    			// test below cannot pass.
    			float direction = Math.signum(needleVelocity);
    		
    			if (Math.abs(needleVelocity) < 90) {
    				needleAcceleration = 10* ( percentTarget - percent );
    			} else {
    				needleAcceleration = 0.0f;
    			}
    			percent += needleVelocity * dt;
    			needleVelocity += needleAcceleration * dt;
    			// Moving up, the needle snaps once the gap is under 0.01, including an overshoot.
    			// Moving down, it snaps once percent has fallen more than 0.01 below the target.
    			// Snapping clears all motion state and the clock.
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
    			// The first call only starts the clock; the recursive step then runs with an
    			// elapsed time near zero, which sets the acceleration without moving the needle.
    			lastNeedleMoveTime = System.currentTimeMillis();
    			moveNeedle();
    		}
    	}	// needleNeedsToMove()
    	
    }
    /**
     * The only writer of percentTarget; invalidating starts the onDraw and moveNeedle loop.
     */
    private void setPercentTarget( float mPercent  ){
    	percentTarget = mPercent;
    	invalidate();
    }
}
