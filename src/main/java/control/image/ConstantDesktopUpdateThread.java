/*
 * Loops resending the last pointer coordinates and a capture of the visible area through the
 * shared CapturedImage, pausing between rounds for its refresh interval.
 */
package control.image;

import java.io.IOException;

public class ConstantDesktopUpdateThread extends Thread {

	private CapturedImage mCapturedImage;
	private volatile boolean working = true;

	public ConstantDesktopUpdateThread(CapturedImage capturedImage) {
		mCapturedImage = capturedImage;
	}

	public void run() {
		// The try wraps the whole loop, so one failed write or an interrupt ends the updates for
		// good.
		try {
			while (working) {
				System.out.println("update");
				mCapturedImage.sendCoordinates();
				mCapturedImage.sendImage();
				Thread.sleep(mCapturedImage.getConstantRefresh());
			}
		} catch (IOException e) {
			System.err.println("IOException (ConstantDesktopUpdateThread): " + e.getMessage());
		} catch (InterruptedException e) {
			System.err.println("InterruptedException (ConstantDesktopUpdateThread): " + e.getMessage());
		}
	}

	public void cancel() {
		working = false;
	}
}
