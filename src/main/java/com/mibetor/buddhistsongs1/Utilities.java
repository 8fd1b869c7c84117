/*
 * Converts between milliseconds and the player's time labels and 0–100 bar positions, using
 * integer division, so every result truncates rather than rounds.
 */
package com.mibetor.buddhistsongs1;

/**
 * Time and progress conversions for the player's labels and seek bar.
 */
public class Utilities {

	/**
	 * Formats a duration as m:ss, or h:mm:ss once it reaches an hour.
	 */
	public String milliSecondsToTimer(long milliseconds) {
		// Truncates, so 999 ms shows as "0:00" and 59,999 ms as "0:59".
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Position of currentDuration within totalDuration, from 0 to 100.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		// Multiplies in long before dividing, so 30,000 of 65,000 gives 3,000,000 / 65,000 = 46.
		// The result is not clamped: a current value past the total gives more than 100.
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Turns a bar position (0 to 100) back into milliseconds of a track totalDuration long.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		// Widening to long keeps progress × totalDuration from overflowing int for long tracks.
		// Example: 80 × 65,000 / 100 = 52,000 ms.
		return (int) ((long) progress * totalDuration / 100);
	}
}
