package control;

/**
 * Данный интерфейс содержит необходимые методы для управления компьютером,
 * которые будут реализованы классом ControlPCNative, представляющим собой
 * объект посредник. ControlPCNative будет передавать команды высокоуровневых
 * объектов низкоуровневым(Mac, Windows)
 */
public interface IControlPC {

	/**
	 * Mouse, click and key arguments are passed straight to the platform class; their units and
	 * ranges are set there.
	 */
	void mouseMovement(int x, int y);

	void mouseWheeling(int n);

	void mouseLeftClick(int count);

	void mouseRightClick(int count);


	void multimediaStop();

	void multimediaSkipBackward();

	void multimediaSkipBackward(boolean pressed);

	void multimediaPlay();

	void multimediaSkipForward();

	void multimediaSkipForward(boolean pressed);

	void multimediaRepeat();

	void multimediaSound();

	void multimediaSoundOn();

	void multimediaSoundOff();


	void presentationLaunch();

	void presentationPreviousSlide();

	void presentationNextSlide();

	void presentationClose();


	void powerSwitchUser();

	void powerLock();

	void powerCommand(ControlPCNative.PowerCommand command);

	
	void keyboardShortcutPress(String keyboardShortcut);

	void keyPress(int code);

	void writeText(String text);


	void initializationKeys();

	void initializationHexKeymap();


	/**
	 * These setters pick the platform and the multimedia and presentation modes that later
	 * commands act on.
	 */
	void setOperatingSystem(ControlPCNative.OperatingSystem operatingSystem);

	void setMultimediaMode(int mode);

	void setPresentationMode(String mode);

}
