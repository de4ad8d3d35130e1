package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.sync.NewsScreen;
import app.sync.SyncThread;

/**
 * Мидлет новостей: создаёт экран, поток запросов и холст
 */
public class Main extends MIDlet implements CommandListener
{
	/**
	 * Холст приложения
	 */
	public static MainCanvas canvas;

	/**
	 * Описание клиента, передаваемое серверу
	 */
	public static String clientInfo;

	/**
	 * Экран новостей
	 */
	private NewsScreen screen;

	/**
	 * Запуск мидлета
	 */
	protected void startApp()
	{
		// после паузы всё уже создано
		if (screen != null)
			return;
		clientInfo = getAppProperty("MIDlet-Version") + " " + System.getProperty("microedition.platform");
		screen = new NewsScreen();
		canvas = new MainCanvas(screen);
		screen.sync = new SyncThread(screen);
		screen.sync.setUrl(getAppProperty("News-Url"));
		screen.sync.setUserId(getAppProperty("News-User"));
		screen.sync.setToken(getAppProperty("News-Token"));
		screen.sync.start();
		canvas.addCommand(new Command("Назад", Command.BACK, 1));
		canvas.setCommandListener(this);
		Display.getDisplay(this).setCurrent(canvas);
		screen.sync.enqueue((byte) 0, null);
	}

	/**
	 * Пауза мидлета
	 */
	protected void pauseApp()
	{
	}

	/**
	 * Завершение мидлета
	 */
	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Выбор команды: команда экрану
	 */
	public void commandAction(Command c, Displayable d)
	{
		canvas.screen.onCommand(c);
	}
}
