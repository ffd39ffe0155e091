package com.evmetro.android.mpg.genericversion.demo;

/**
 * Names the log tag that the gauge views share.
 */
public class PercentGauge {
}
