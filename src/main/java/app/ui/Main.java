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
		// sync is set after the canvas thread starts. update() ignores sync until a result
		// arrives, which needs sync running.
		screen.sync = new SyncThread(screen);
		screen.sync.setUrl(getAppProperty("News-Url"));
		screen.sync.setUserId(getAppProperty("News-User"));
		screen.sync.setToken(getAppProperty("News-Token"));
		screen.sync.start();
		canvas.addCommand(new Command("Назад", Command.BACK, 1));
		canvas.addCommand(new Command("Выход", Command.EXIT, 1));
		canvas.setCommandListener(this);
		Display.getDisplay(this).setCurrent(canvas);
		// The first list request goes out only once the sync thread is started and the canvas is
		// shown.
		screen.sync.enqueue((byte) 0, null);
	}

	/**
	 * Пауза мидлета
	 */
	protected void pauseApp()
	{
	}

	/**
	 * Завершение мидлета: остановить потоки
	 */
	protected void destroyApp(boolean unconditional)
	{
		canvas.running = false;
		// NewsReaderTest.step5 expects the sync thread to end after this.
		screen.sync.clearQueue();
	}

	/**
	 * Выбор команды: выход, если экран его разрешает, иначе команда экрану
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() != Command.EXIT)
			canvas.screen.onCommand(c);
		else if (canvas.screen.canExit())
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
