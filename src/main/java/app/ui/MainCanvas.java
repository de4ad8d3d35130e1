package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Холст приложения: передаёт события текущему экрану и регулярно обновляет его
 */
public class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Текущий экран
	 */
	public CanvasScreen screen;

	/**
	 * Флаг активности цикла обновления
	 */
	public boolean running = true;

	/**
	 * Конструктор холста: запускает цикл обновления экрана
	 */
	public MainCanvas(CanvasScreen screen)
	{
		this.screen = screen;
		new Thread(this).start();
	}

	/**
	 * Цикл обновления: экран принимает итоги запросов и перерисовывается
	 */
	public void run()
	{
		while (running)
		{
			screen.update();
			repaint();
			try
			{
				// About ten updates a second, so a result is picked up within about 100 ms.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Отрисовка текущего экрана
	 */
	protected void paint(Graphics g)
	{
		screen.paint(g);
	}

	/**
	 * Нажатие клавиши
	 */
	protected void keyPressed(int keyCode)
	{
		screen.onKeyPressed(keyCode);
		// Repaints at once instead of waiting for the next loop pass.
		repaint();
	}

	/**
	 * Отпускание клавиши
	 */
	protected void keyReleased(int keyCode)
	{
		screen.onKeyReleased(keyCode);
	}

	/**
	 * Показ холста
	 */
	protected void showNotify()
	{
		screen.onShow();
	}
}
