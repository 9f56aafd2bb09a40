package control.image;

import connection.CommunicationThread;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Класс предназначен для получения изображения Рабочего стола, сжатия кадра,
 * создания области видимости, выборки определённого участка рабочего стола,
 * проверке положении курсора и последующем обновлении увиденной области, а
 * также упаковку изображения в пакет - <br>байтовый массив следующей
 * структуры:
 * {@code 4 byte('int') - тип пакета} - требуемый тип пакета (изображение,
 * JSON обьект)<br>{@code 4 byte('int') - размер пакета (data)} - высчитанный
 * размер                пакета данных<br>{@code ... byte - сам пакет (data)} -
 * пакет с данными (JSON, byte[], etc.)<br> <br>При изменении положении курсора
 * вызывается метод changeCoordinates(), который пересчитывает и изменяет
 * координаты относительно предоставленной области. При изменении координат меняются
 * и границы текущей области видимости (при достижения курсором конца/границы
 * предоставленной области). Если при перемещении курсора он оказывается вне
 * границ видимости, вызывается метод shiftArea(), который исправляет границы
 * и затем вызвает метод sendCoordinates(), отсылающий новые координаты курсора
 * относительно новой области видимости, и метод sendImage(), отсылающий
 * изображение экрана.
 */
public class CapturedImage {

	private Robot robot;

	private OutputStream out;
	private ByteArrayOutputStream baos;

	private BufferedImage bufferedImage;

	public static final int PACKET_JSON_OBJECT = 1;
	public static final int PACKET_SCREENSHOT = 2;

	/**
	 * The inner margin is 10% of the area size: for an 800 px wide area, the cursor may come
	 * within 80 px of either side before the area moves.
	 */
	private static final float ALMOST_BORDER = 0.1f;

	/**
	 * The comparison is strict, so only moves of 2 px or less on both axes count as no movement.
	 */
	private static final int ALLOWABLE_DEVIATION_PX = 3;

	private int screenWidth;
	private int screenHeight;

	/**
	 * androidFix* is the client's size as reported. androidWidth/Height is that size times zoom,
	 * set only in setZoom; until then it is 0, and no image is captured.
	 */
	private int androidFixWidth;
	private int androidFixHeight;

	private int androidWidth;
	private int androidHeight;

	private float zoom = 1.0F;

	private int zeroX, zeroY;
	private int lastX, lastY;

	private int almostLeftBorderX;
	private int almostRightBorderX;
	private int almostTopBorderY;
	private int almostBottomBorderY;

	private int leftBorderX;
	private int rightBorderX;
	private int topBorderY;
	private int bottomBorderY;

	private String imageQuality = "png";

	private long constantRefresh = 1500;

	private int num;

	public CapturedImage(OutputStream outputstream) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		screenWidth = dim.width;
		screenHeight = dim.height;

		try {
			out = outputstream;
			robot = new Robot();
		} catch (AWTException e) {
			System.err.println("AWTException: " + e.getMessage());
		}

		baos = new ByteArrayOutputStream();
	}

	/**
	 * A zero width or height, or no Robot, returns null, and sendImage then sends nothing.
	 */
	private BufferedImage getScreenClipping(int leftBorderX, int topBorderY, int width, int height) {
		if (width != 0 && height != 0 && robot != null) {
			Rectangle area = new Rectangle(leftBorderX, topBorderY, width, height);
			return robot.createScreenCapture(area);
		}
		return null;
	}

	private void saveScreenshot(BufferedImage image) {
		String name = String.format("screenshot_%d", num);
		save(image, name, imageQuality);
		num++;
	}

	private void save(BufferedImage image, String fileName, String ext) {
		File file = new File("images" + File.separator + fileName + "." + ext);
		try {
			ImageIO.write(image, ext, file);
		} catch (IOException e) {
			System.err.println("Write error for " + file.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * Допустимы три формата:<br>
	 * <b>png</b> - хорошее качество, высокое время, большой наклад в сети;<br>
	 * <b>jpg</b> - плохое качество, малое время, маленький наклад в сети;<br>
	 * <b>gif</b>.<br>
	 * Для любого другого значения задействуется png.
	 * 
	 * @param quality
	 */
	public void setQuality(String quality) {
		// Any value other than png, jpg or gif becomes png. A null quality throws
		// NullPointerException.
		if (!quality.equalsIgnoreCase("png") && !quality.equalsIgnoreCase("jpg") && !quality.equalsIgnoreCase("gif")) {
			imageQuality = "png";
		} else {
			imageQuality = quality;
		}
	}

	public void setAndroidDimensions(int width, int height) {
		if (width > 0 && height > 0) {
			androidFixWidth = width;
			androidFixHeight = height;

		}
	}

	/**
	 * Centres the area on the pointer and pushes it back inside the screen when it fits. Example:
	 * screen 1920, area 800, globalX 100 gives zeroX 400, borders 0 and 800, inner borders 80 and
	 * 720.
	 */
	public synchronized void createArea(int globalX, int globalY) {

		zeroX = globalX;
		zeroY = globalY;

		int androidHalfWidth = androidWidth / 2;
		int androidHalfHeight = androidHeight / 2;

		if (zeroX + androidHalfWidth > screenWidth) {
			zeroX = screenWidth - androidHalfWidth;
		} else {
			if (zeroX - androidHalfWidth < 0) {
				zeroX = androidHalfWidth;
			}
		}

		if (zeroY + androidHalfHeight > screenHeight) {
			zeroY = screenHeight - androidHalfHeight;
		} else {
			if (zeroY - androidHalfHeight < 0) {
				zeroY = androidHalfHeight;
			}
		}

		leftBorderX = zeroX - androidHalfWidth;
		rightBorderX = zeroX + androidHalfWidth;
		topBorderY = zeroY - androidHalfHeight;
		bottomBorderY = zeroY + androidHalfHeight;

		almostLeftBorderX = (int) (leftBorderX + (ALMOST_BORDER * androidWidth));
		almostRightBorderX = (int) (rightBorderX - (ALMOST_BORDER * androidWidth));
		almostTopBorderY = (int) (topBorderY + (ALMOST_BORDER * androidHeight));
		almostBottomBorderY = (int) (bottomBorderY - (ALMOST_BORDER * androidHeight));

		lastX = globalX;
		lastY = globalY;
	}

	/**
	 * Moves the area by three times the distance the pointer has passed the inner border. Example:
	 * inner right border 720 and pointer at 730 shift the area by 30 px. A move that would cross
	 * the screen edge snaps the area to that edge and keeps the margin width. An area already at
	 * the edge does not move. Coordinates and an image are sent only if the area moved.
	 */
	private synchronized void shiftArea(int globalX, int globalY) {

		int x = 0;
		if (globalX < almostLeftBorderX) {
			if (globalX >= 0) {
				x = globalX - almostLeftBorderX;
			}
		} else {
			if (globalX > almostRightBorderX) {
				if (globalX <= screenWidth) {
					x = globalX - almostRightBorderX;
				}
			}
		}

		int y = 0;
		if (globalY < almostTopBorderY) {
			if (globalY >= 0) {
				y = globalY - almostTopBorderY;
			}
		} else {
			if (globalY > almostBottomBorderY) {
				if (globalY <= screenHeight) {
					y = globalY - almostBottomBorderY;
				}
			}
		}

		if (x != 0) {
			int shiftX = x * 3;
			if (leftBorderX + shiftX < 0) {
				if (leftBorderX > 0) {
					int margin = almostLeftBorderX - leftBorderX;
					leftBorderX = 0;
					almostLeftBorderX = margin;
					zeroX = androidWidth / 2;
					almostRightBorderX = androidWidth - margin;
					rightBorderX = androidWidth;
				} else {
					x = 0;
				}
			} else {
				if (rightBorderX + shiftX > screenWidth) {
					if (rightBorderX < screenWidth) {
						int margin = almostLeftBorderX - leftBorderX;
						leftBorderX = screenWidth - androidWidth;
						almostLeftBorderX = leftBorderX + margin;
						zeroX = screenWidth - androidWidth / 2;
						almostRightBorderX = screenWidth - margin;
						rightBorderX = screenWidth;
					} else {
						x = 0;
					}
				} else {
					leftBorderX += shiftX;
					almostLeftBorderX += shiftX;
					zeroX += shiftX;
					almostRightBorderX += shiftX;
					rightBorderX += shiftX;
				}
			}

		}

		if (y != 0) {

			int shiftY = y * 3;
			if (topBorderY + shiftY < 0) {
				if (topBorderY > 0) {
					int margin = almostTopBorderY - topBorderY;
					topBorderY = 0;
					almostTopBorderY = margin;
					zeroY = androidHeight / 2;
					almostBottomBorderY = androidHeight - margin;
					bottomBorderY = androidHeight;
				} else {
					y = 0;
				}
			} else {
				if (bottomBorderY + shiftY > screenHeight) {
					if (bottomBorderY < screenHeight) {
						int margin = almostTopBorderY - topBorderY;
						topBorderY = screenHeight - androidHeight;
						almostTopBorderY = topBorderY + margin;
						zeroY = screenHeight - androidHeight / 2;
						almostBottomBorderY = screenHeight - margin;
						bottomBorderY = screenHeight;
					} else {
						y = 0;
					}
				} else {
					topBorderY += shiftY;
					almostTopBorderY += shiftY;
					zeroY += shiftY;
					almostBottomBorderY += shiftY;
					bottomBorderY += shiftY;
				}
			}
		}

		if (x != 0 || y != 0) {
			try {
				sendCoordinates(globalX, globalY);
				sendImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Besides the inner rectangle, the margin strip along a screen edge also counts as inside once
	 * the area touches that edge, since the area cannot move further there. diff is the horizontal
	 * margin, diffY the vertical one.
	 */
	public boolean isInsideArea(int globalX, int globalY) {
		if ((globalX >= almostLeftBorderX) && (globalX <= almostRightBorderX) && (globalY >= almostTopBorderY) && (globalY <= almostBottomBorderY)) {
			return true;
		}

		int diff = almostLeftBorderX - leftBorderX;
		int diffY = almostTopBorderY - topBorderY;
		if (((globalX <= diff) && (leftBorderX == 0)) && (globalY > almostTopBorderY && globalY < almostBottomBorderY)) {
			return true;
		}

		if (((globalX >= screenWidth - diff) && (rightBorderX == screenWidth)) && (globalY > almostTopBorderY && globalY < almostBottomBorderY)) {
			return true;
		}

		if (((globalY <= diffY) && (topBorderY == 0)) && (globalX > almostLeftBorderX && globalX < almostRightBorderX)) {
			return true;
		}

		if (((globalY >= screenHeight - diffY) && (bottomBorderY == screenHeight)) && (globalX > almostLeftBorderX && globalX < almostRightBorderX)) {
			return true;
		}

		if (((globalX <= diff) && (globalY <= diffY) && (leftBorderX == 0) && (topBorderY == 0))) {
			return true;
		}

		if (((globalX >= screenWidth - diff) && (globalY <= diffY) && (rightBorderX == screenWidth) && (topBorderY == 0))) {
			return true;
		}

		if (((globalX >= screenWidth - diff) && (globalY >= screenHeight - diffY && (rightBorderX == screenWidth)) && (bottomBorderY == screenHeight))) {
			return true;
		}

		if (((globalX <= diff) && (globalY >= screenHeight - diffY && (leftBorderX == 0)) && (bottomBorderY == screenHeight))) {
			return true;
		}

		return false;
	}

	public boolean compareCoordinates(int globalX, int globalY) {
		if ((lastX - ALLOWABLE_DEVIATION_PX < globalX) && (lastX + ALLOWABLE_DEVIATION_PX > globalX) && (lastY - ALLOWABLE_DEVIATION_PX < globalY) && (lastY + ALLOWABLE_DEVIATION_PX > globalY)) {
			return true;
		} else {
			return false;
		}
	}

	public void changeCoordinates(int offsetX, int offsetY) {
		// offsetX and offsetY are the offsets the pointer has already been moved by, so its current
		// position is where it is now.
		int pointerX = (int) MouseInfo.getPointerInfo().getLocation().getX();
		int pointerY = (int) MouseInfo.getPointerInfo().getLocation().getY();

		if (isInsideArea(pointerX, pointerY)) {
			if ((pointerX != lastX) || (pointerY != lastY)) {
				sendCoordinates(pointerX, pointerY);
			}
		} else {
			shiftArea(pointerX, pointerY);
		}
		lastX = pointerX;
		lastY = pointerY;
	}

	/**
	 * Отправить последние запомненные координаты курсора относительно
	 * текущей области видимости.
	 */
	public void sendCoordinates() {
		sendCoordinates(lastX, lastY);
	}

	/**
	 * Отправить переданные координаты курсора, пересчитанные относительно
	 * левой верхней границы текущей области видимости с учётом масштаба.
	 * 
	 * @param globalX
	 * @param globalY
	 */
	public synchronized void sendCoordinates(int globalX, int globalY) {
		JSONObject obj = new JSONObject();
		JSONArray list = new JSONArray();

		// Converts the position to the client's scale. Example: zoom 1.5 and a pointer 300 px
		// right of the left border gives 200.
		int relativeX = (int) (Math.abs(globalX - leftBorderX) / zoom);
		int relativeY = (int) (Math.abs(globalY - topBorderY) / zoom);

		list.add(relativeX);
		list.add(relativeY);
		obj.put("pointer", list);

		try {
			byte[] data = obj.toJSONString().getBytes(CommunicationThread.UTF8_CHARSET);
			// The order type, length, data is the packet format; the reader depends on it.
			out.write(CommunicationThread.toBytes(PACKET_JSON_OBJECT));
			out.write(CommunicationThread.toBytes(data.length));
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Снять изображение текущей области видимости и отправить его
	 * подключённому клиенту (Android).
	 */
	public synchronized void sendImage() throws IOException {
		// The capture is the zoomed area size. At zoom 1.5 on an 800x480 client, the area is
		// 1200x720 screen pixels.
		bufferedImage = getScreenClipping(leftBorderX, topBorderY, androidWidth, androidHeight);
		if (bufferedImage != null) {
			// The reset first keeps this image from being appended to one whose sending failed.
			baos.reset();
			ImageIO.write(bufferedImage, imageQuality, baos);
			byte[] data = baos.toByteArray();
			baos.flush();
			out.write(CommunicationThread.toBytes(PACKET_SCREENSHOT));
			// baos.size() equals data.length here.
			out.write(CommunicationThread.toBytes(baos.size()));
			out.write(data);
			out.flush();
		}
	}

	public void closeBaos() {
		try {
			baos.close();
		} catch (IOException e) {
			System.err.println("IOException (ByteArrayOutputStream closing): " + e.getMessage());
		}
	}

	public int getLastX() {
		return lastX;
	}

	public int getLastY() {
		return lastY;
	}

	public void setLastX(int x) {
		lastX = x;
	}

	public void setLastY(int y) {
		lastY = y;
	}

	public void setConstantRefresh(long refreshTime) {
		// Limited to 250..10000 ms.
		if (refreshTime < 250) {
			constantRefresh = 250;
		} else {
			if (refreshTime > 10000) {
				constantRefresh = 10000;
			} else {
				constantRefresh = refreshTime;
			}
		}
	}

	public long getConstantRefresh() {
		return constantRefresh;
	}

	public void setZoom(float zoom) {
		// Zoom is limited to 0.5..1.5. The area size must be recomputed before createArea, which
		// uses it.
		if (zoom > 1.5F) {
			this.zoom = 1.5F;
		} else {
			if (zoom < 0.5F) {
				this.zoom = 0.5F;
			} else {
				this.zoom = zoom;
			}
		}
		this.androidWidth = (int) (this.androidFixWidth * this.zoom);
		this.androidHeight = (int) (this.androidFixHeight * this.zoom);

		createArea((int) MouseInfo.getPointerInfo().getLocation().getX(), (int) MouseInfo.getPointerInfo().getLocation().getY());
	}
}
