/*
 * Prints a one-line console progress indicator that overwrites itself via carriage return, showing
 * a percentage and a rotating spinner; reaching the total ends the line and resets.
 */
package com.callebex.builder.util;

public final class ProgressBar {
	private StringBuilder progress;

	public ProgressBar() {
		init();
	}

	public void update(String pre, int done, int total) {
		char[] workchars = {'|', '/', '-', '\\'};
		String format = "\r" + pre + " : %3d%% %s %c";

		// Integer division, e.g. 3 of 8 gives 37; a total of zero throws ArithmeticException.
		int percent = (done * 100) / total;

		System.out.printf(format, percent, progress, workchars[done % workchars.length]);

		if (done == total) {
			System.out.println();
			init();
		}
	}

	private void init() {
		progress = new StringBuilder(60);
	}
}
