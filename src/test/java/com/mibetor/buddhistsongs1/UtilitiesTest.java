/*
 * Checks Utilities' timer text and percentage conversions at their boundaries: truncation, the
 * hour switch and a zero total.
 */
package com.mibetor.buddhistsongs1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

	private final Utilities utils = new Utilities();

	@Test
	public void timerTextUnderAndPastAnHour() {
		// 999 ms truncates to 0 s.
		assertEquals("0:00", utils.milliSecondsToTimer(999));
		assertEquals("4:05", utils.milliSecondsToTimer(245_000));
		assertEquals("1:00:00", utils.milliSecondsToTimer(3_600_000));
		// 7,389,000 ms is 7,389 s: 2 h with 189 s left over, which is 3 min 9 s.
		assertEquals("2:03:09", utils.milliSecondsToTimer(7_389_000));
	}

	@Test
	public void percentageAndBackToMilliseconds() {
		assertEquals(0, utils.getProgressPercentage(0, 65_000));
		assertEquals(46, utils.getProgressPercentage(30_000, 65_000));
		assertEquals(100, utils.getProgressPercentage(65_000, 65_000));
		// A zero total returns 0 instead of throwing ArithmeticException.
		assertEquals(0, utils.getProgressPercentage(0, 0));
		assertEquals(52_000, utils.progressToTimer(80, 65_000));
		// 100 × 7,200,000 = 720,000,000, divided by 100, gives the full 2 h back exactly.
		assertEquals(7_200_000, utils.progressToTimer(100, 7_200_000));
	}
}
