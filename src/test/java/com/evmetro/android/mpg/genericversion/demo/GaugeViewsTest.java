/*
 * Robolectric tests for five gauge views, each checked by laying the view out, drawing it onto a
 * bitmap-backed canvas and reading back what the canvas shadow recorded. Text and arc events show
 * what a frame drew. Needle movement is checked by drawing repeated frames while the shadow system
 * clock advances, until getPercent reports the target. Animated setters are driven by idling the
 * main looper. Attribute sets built by Robolectric feed maxGauge and percent to the two-argument
 * constructors.
 */
package com.evmetro.android.mpg.genericversion.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evmetro.android.mpg.genericversion.demo")
public class GaugeViewsTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets this field afresh.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures at exactly 600 by 300 and lays out at the measured size, so the view has a real
     * size before it draws. It returns the same view, so construction, layout and drawing can be
     * chained.
     */
    private static <V extends View> V laidOut(V view) {
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /**
     * Each call draws onto a new 600 by 300 canvas, so the recorded events hold only this frame.
     * Text indices passed to text therefore count from this frame's first drawText call.
     */
    private static Canvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    /**
     * Index i is the i-th text drawn on this canvas, in call order.
     */
    private static String text(Canvas canvas, int i) {
        return shadowOf(canvas).getDrawnTextEvent(i).text;
    }

    /** Draws 16 ms frames, as the invalidate loop would, until the needle reaches the target. */
    private static void needleReaches(double target, View view, DoubleSupplier needle) {
        // Exact equality is intended: the loop stops only when the needle lands on the target. The
        // 1000-frame cap, 16 seconds of simulated time, keeps a needle that never arrives from
        // looping forever, and the assertion below then fails.
        for (int i = 0; i < 1000 && needle.getAsDouble() != target; i++) {
            draw(view);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
        assertEquals(target, needle.getAsDouble(), 0);
    }

    /**
     * Values are strings, as they would be written in a layout file.
     */
    private AttributeSet attrs(String max, String percent) {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxGauge, max).addAttribute(R.attr.percent, percent).build();
    }

    @Test
    public void mpgShowsValueAtOnceAndNeedleEasesToIt() {
        MPGGaugeView mpg = laidOut(new MPGGaugeView(context));
        mpg.setPercent(60);
        Canvas canvas = draw(mpg);
        // The readout shows the target on the first frame, before the needle has moved.
        assertEquals("60.0", text(canvas, 0));
        // The hub is centred on the needle's pivot, the dial's centre (300, 300).
        RectF hub = shadowOf(canvas).getDrawnArc(0).oval;
        assertEquals(300f, hub.centerX(), 0);
        assertEquals(300f, hub.centerY(), 0);
        draw(mpg);
        // After a second frame the needle is still more than 0.01 from 60, so it eases toward the
        // value rather than jumping to it.
        assertNotEquals(60.0, mpg.getPercent(), 0.01);
        needleReaches(60.0, mpg, mpg::getPercent);
    }

    @Test
    public void avgDrawsItsFourValues() {
        AVG_MPGGaugeView avg = laidOut(new AVG_MPGGaugeView(context));
        avg.setMPG(31.5, 7.5);
        avg.setGallons(2.25, 8.5);
        Canvas canvas = draw(avg);
        assertEquals("31.5", text(canvas, 0));
        assertEquals("7.5", text(canvas, 1));
        assertEquals("2.25", text(canvas, 2));
        assertEquals("8.5", text(canvas, 3));
    }

    @Test
    public void catalystDrawsNameAndAimsFiftyAboveTheValue() {
        CatalystTempGauge cat = laidOut(new CatalystTempGauge(context));
        cat.setGaugeName("CAT");
        cat.setPercent(100);
        assertEquals("CAT", text(draw(cat), 0));
        // The needle is driven to the value plus 50: 100 gives 150.
        needleReaches(150.0, cat, cat::getPercent);
    }

    @Test
    public void mapDrawsNameAndTargetAndNeedleEasesToIt() {
        MAPGaugeView map = laidOut(new MAPGaugeView(context));
        map.setPercent(120);
        Canvas canvas = draw(map);
        assertEquals("MAP", text(canvas, 0));
        assertEquals("120.0", text(canvas, 1));
        needleReaches(120.0, map, map::getPercent);
    }

    @Test
    public void mafDrawsNameAndTargetAndNeedleEasesToIt() {
        MafRateGaugeView maf = laidOut(new MafRateGaugeView(context));
        maf.setPercent(80);
        Canvas canvas = draw(maf);
        assertEquals("MAF", text(canvas, 0));
        assertEquals("80.0", text(canvas, 1));
        needleReaches(80.0, maf, maf::getPercent);
    }

    @Test
    public void layoutAttributesSetMaximumThenStartingValue() {
        MPGGaugeView mpg = laidOut(new MPGGaugeView(context, attrs("120", "100")));
        // MPG's default maximum is 90 (see the clamp test), so a start of 100 shows only if the
        // maximum of 120 is applied before the starting value.
        assertEquals("100.0", text(draw(mpg), 0));
        // 500 is clamped to the layout maximum of 120, not to the default of 90.
        mpg.setPercent(500);
        assertEquals("120.0", text(draw(mpg), 0));
        assertEquals(120.0, new AVG_MPGGaugeView(context, attrs("120", "100")).getMaxSpeed(), 0);
    }

    @Test
    public void nonPositiveMaximumInLayoutThrows() {
        // A maximum of zero counts as non-positive, and every one of the five constructors rejects
        // it.
        AttributeSet zero = attrs("0", "10");
        assertThrows(IllegalArgumentException.class, () -> new MPGGaugeView(context, zero));
        assertThrows(IllegalArgumentException.class, () -> new AVG_MPGGaugeView(context, zero));
        assertThrows(IllegalArgumentException.class, () -> new CatalystTempGauge(context, zero));
        assertThrows(IllegalArgumentException.class, () -> new MAPGaugeView(context, zero));
        assertThrows(IllegalArgumentException.class, () -> new MafRateGaugeView(context, zero));
    }

    @Test
    public void animatedChangeFeedsSetPercentEachFrame() {
        MAPGaugeView map = laidOut(new MAPGaugeView(context));
        List<String> targets = new ArrayList<>();
        // The setter returns an object that accepts update listeners. Each update draws a frame
        // and records the second text, which is the target readout.
        map.setPercent(50, 100, 0).addUpdateListener(a -> targets.add(text(draw(map), 1)));
        shadowOf(Looper.getMainLooper()).idle();
        // From the needle's position (the maximum at first) down to 50, a target each frame.
        assertEquals("260.0", targets.get(0));
        assertTrue(targets.size() > 2);
        assertEquals("50.0", targets.get(targets.size() - 1));

        CatalystTempGauge cat = laidOut(new CatalystTempGauge(context));
        // The boolean overload animates too. After two seconds of looper time the needle still
        // settles 50 above the value.
        cat.setPercent(100, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        needleReaches(150.0, cat, cat::getPercent);
    }

    @Test
    public void animatedChangeTakesZeroAndRejectsBelow() {
        MPGGaugeView mpg = laidOut(new MPGGaugeView(context));
        mpg.setPercent(30);
        // Zero is a valid animated target: both gauges end on "0.0", while -1 throws for all five
        // gauges.
        mpg.setPercent(0, 100, 0);
        MAPGaugeView map = laidOut(new MAPGaugeView(context));
        map.setPercent(0, 100, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0", text(draw(mpg), 0));
        assertEquals("0.0", text(draw(map), 1));

        assertThrows(IllegalArgumentException.class, () -> mpg.setPercent(-1, 100, 0));
        assertThrows(IllegalArgumentException.class, () -> new AVG_MPGGaugeView(context).setPercent(-1, true));
        assertThrows(IllegalArgumentException.class, () -> new CatalystTempGauge(context).setPercent(-1, 100, 0));
        assertThrows(IllegalArgumentException.class, () -> map.setPercent(-1, 100, 0));
        assertThrows(IllegalArgumentException.class, () -> new MafRateGaugeView(context).setPercent(-1, 100, 0));
    }

    @Test
    public void valuesAboveMaximumClampAndNegativesThrow() {
        MPGGaugeView mpg = laidOut(new MPGGaugeView(context));
        mpg.setPercent(95);
        // Values above the maximum are clamped: MPG gives 95 to 90, MAP gives 300 to 260 and MAF
        // gives 300 to 200.
        assertEquals("90.0", text(draw(mpg), 0));
        MAPGaugeView map = laidOut(new MAPGaugeView(context));
        map.setPercent(300);
        assertEquals("260.0", text(draw(map), 1));
        MafRateGaugeView maf = laidOut(new MafRateGaugeView(context));
        maf.setPercent(300);
        assertEquals("200.0", text(draw(maf), 1));
        CatalystTempGauge cat = laidOut(new CatalystTempGauge(context));
        cat.setPercent(380);
        // 380 plus the offset of 50 is 430, which is clamped to 400.
        needleReaches(400.0, cat, cat::getPercent);

        assertThrows(IllegalArgumentException.class, () -> mpg.setPercent(-1));
        assertThrows(IllegalArgumentException.class, () -> new AVG_MPGGaugeView(context).setPercent(-1));
        assertThrows(IllegalArgumentException.class, () -> map.setPercent(-1));
        assertThrows(IllegalArgumentException.class, () -> maf.setPercent(-1));
        // The offset is added before the check: only values below -50 throw.
        assertThrows(IllegalArgumentException.class, () -> cat.setPercent(-51));
        cat.setPercent(-40);
        // -40 plus 50 gives a needle target of 10.
        needleReaches(10.0, cat, cat::getPercent);
    }

    @Test
    public void measureKeepsWidthTwiceTheHeight() {
        View[] views = {new MPGGaugeView(context), new AVG_MPGGaugeView(context),
                new CatalystTempGauge(context), new MAPGaugeView(context), new MafRateGaugeView(context)};
        for (View v : views) {
            // An exact width of 800 with a height of at most 300 gives 600 by 300. The width is
            // cut to twice the height.
            v.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
            assertEquals(600, v.getMeasuredWidth());
            assertEquals(300, v.getMeasuredHeight());
            // An exact width of 300 with an exact height of 500 gives a height of 150. The height
            // yields to half the width.
            v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
            assertEquals(150, v.getMeasuredHeight());
            // With both sides at most (600, 400), the width keeps 600 and the height becomes 300.
            v.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
            assertEquals(600, v.getMeasuredWidth());
            assertEquals(300, v.getMeasuredHeight());
            // An unspecified width takes twice the exact height: 200 gives 400.
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            assertEquals(400, v.getMeasuredWidth());
        }
    }

    @Test
    public void catalystNameSitsAboveDialCentreWithPadding() {
        CatalystTempGauge cat = new CatalystTempGauge(context);
        cat.setPadding(20, 20, 20, 20);
        // Dial (40, 20, 560, 540): centre y 280, less 0.36 * 520 / 2.
        assertEquals(186.4f, shadowOf(draw(laidOut(cat))).getDrawnTextEvent(0).y, 0.01f);
    }
}
