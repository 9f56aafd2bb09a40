/*
 * Polls the pointer every 350 ms: inside the visible area, a move beyond the 3 px tolerance sends
 * only coordinates; outside it, the area is recentered on the pointer and coordinates plus an
 * image are sent.
 */
package control.image;

import java.awt.MouseInfo;
import java.io.IOException;

public class GuardingCoordinatesThread extends Thread {

	private CapturedImage mCapturedImage;

	private int x, y;

	private volatile boolean working = true;

	private static final long REFRESH_TIME = 350;

	public GuardingCoordinatesThread(CapturedImage capturedImage) {
		mCapturedImage = capturedImage;
	}

	@Override
	public void run() {
		while (working) {
			// The try sits inside the loop, so a failed send or an interrupt is logged and polling
			// continues.
			try {
				x = (int) MouseInfo.getPointerInfo().getLocation().getX();
				y = (int) MouseInfo.getPointerInfo().getLocation().getY();

				if (mCapturedImage.isInsideArea(x, y)) {
					if (mCapturedImage.compareCoordinates(x, y)) {
						System.out.println("no need");
					} else {
						System.out.println("change only coordinates");
						// Saving the position lets the next poll compare against it.
						mCapturedImage.setLastX(x);
						mCapturedImage.setLastY(y);
						mCapturedImage.sendCoordinates(x, y);
					}
				} else {
					System.out.println("change image and coordinates");
					mCapturedImage.createArea(x, y);
					mCapturedImage.sendCoordinates(x, y);
					mCapturedImage.sendImage();
				}
				Thread.sleep(REFRESH_TIME);
			} catch (InterruptedException e) {
				System.err.println("InterruptedException (GuardingCoordinatesThread): " + e.getMessage());
			} catch (IOException e) {
				System.err.println("IOException (GuardingCoordinatesThread): " + e.getMessage());
			}

		}
	}

	public void cancel() {
		working = false;
	}
}
