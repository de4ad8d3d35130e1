package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Экранный объект, способный принимать сообщения для отображения
 */
public abstract class CanvasScreen
{
	
	/**
	 * Код отображаемого экрана
	 */
	public byte mode = -1;
	
	protected CanvasScreen()
	{
		
	}
	
	/**
	 * Отрисовка объекта
	 */
	public void paint(Graphics g)
	{
		
	}
	
	public abstract void update();
	
	/**
	 * Событие нажатия на клавишу
	 */
	public void onKeyPressed(int keyCode)
	{
		
	}

	/**
	 * Событие отпускания клавиши
	 */
	public void onKeyReleased(int keyCode)
	{
		
	}

	/**
	 * Событие отображения элемента
	 */
	public void onShow()
	{
		
	}
	
	/**
	 * Событие выбора команды
	 */
	public void onCommand(Command c)
	{
		
	}
	
	/**
	 * Обработчик сообщений для отображения на экранном объекте
	 */
	public abstract void onMessage(byte message);
	
	/**
	 * Обработчик данных
	 */
	public abstract void onData(Object[] data);

	/**
	 * Передача сообщения для отображения на экранном объекте
	 */
	public synchronized void dispatchMessage(byte message)
	{
		// The method is synchronized on the screen, so messages from different threads are handled
		// one at a time. serviceRepaints makes the repaint finish before it returns.
		onMessage(message);
		Main.canvas.repaint();
		Main.canvas.serviceRepaints();
	}

	/**
	 * Можно ли выйти из приложения?
	 */
	public boolean canExit()
	{
		// By default the screen does not allow the application to exit; subclasses override this
		// to permit it.
		return false;
	}
}
