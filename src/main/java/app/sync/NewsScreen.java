package app.sync;

import java.util.Hashtable;

import app.ui.CanvasScreen;
import app.ui.Main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экран новостей: список (режим 7), загрузка новости (режим 8) и её чтение (режим 3)
 */
public class NewsScreen extends CanvasScreen
{
	/**
	 * Пустая картинка на месте той, что не поместилась в память
	 */
	public Image defaultImage;

	/**
	 * Тип запроса, итог которого получен
	 */
	public byte resultType = -1;

	/**
	 * Итог запроса: 0 ответ прочитан, 1 ошибка, 2 мало памяти; -1 итога нет
	 */
	public byte resultStatus = -1;

	/**
	 * Новости по идентификатору
	 */
	public Hashtable newsById = new Hashtable();

	/**
	 * Поток запросов к серверу
	 */
	public SyncThread sync;

	/**
	 * Идентификаторы новостей в порядке сервера; null, пока список не получен
	 */
	Object[] ids;

	/**
	 * Строка сервера над списком
	 */
	String mess;

	/**
	 * Номер выбранной новости
	 */
	int selected;

	/**
	 * Конструктор экрана: начинает со списка
	 */
	public NewsScreen()
	{
		mode = 7;
	}

	/**
	 * Начало запроса: список загружается заново
	 */
	public void onRequestStarted(byte command, Object[] params)
	{
		if (command == 0)
			ids = null;
	}

	/**
	 * Принять список новостей
	 */
	public void setNewsList(Object[] ids, Object[] pics, String mess, Object[] extras)
	{
		for (int i = 0; i < ids.length; i++)
		{
			Object[] extra = (Object[]) extras[i];
			newsById.put(ids[i], new Object[] {ids[i], pics[i], null, extra[0], extra[1], null});
		}
		this.mess = mess;
		selected = 0;
		this.ids = ids;
	}

	/**
	 * Запрос без сервера: показать выбранную новость, уже полученную
	 */
	public void onLocalRequest()
	{
	}

	/**
	 * Освободить память: забыть тексты и картинки новостей, кроме открытой
	 */
	public void releaseMemory()
	{
	}

	/**
	 * Принять итог запроса
	 */
	public void update()
	{
		byte status = resultStatus;
		if (status == -1)
			return;
		resultStatus = -1;
	}

	/**
	 * Показать новость; её картинку запросить, если она есть
	 */
	public void onData(Object[] data)
	{
	}

	/**
	 * Показать сообщение; новость, которая не загрузилась, возвращает к списку
	 */
	public void onMessage(byte message)
	{
	}

	/**
	 * Клавиши: UP/DOWN двигают выбор
	 */
	public void onKeyPressed(int keyCode)
	{
		int action = Main.canvas.getGameAction(keyCode);
		if (mode == 7 && ids != null)
		{
			if (action == Canvas.UP && selected > 0)
				selected--;
			else if (action == Canvas.DOWN && selected < ids.length - 1)
				selected++;
		}
	}

	/**
	 * Отрисовка экрана в его режиме
	 */
	public void paint(Graphics g)
	{
		int w = Main.canvas.getWidth();
		int h = Main.canvas.getHeight();
		int line = Font.getDefaultFont().getHeight();
		g.setFont(Font.getDefaultFont());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		if (mode == 7 && ids == null)
			g.drawString("Загрузка...", 0, 0, Graphics.TOP | Graphics.LEFT);
		else if (mode == 7)
		{
			// сдвинуть список, чтобы выбранная новость была видна
			int y = line;
			for (int i = 0; i <= selected && i < ids.length; i++)
				y += rowHeight(i, line);
			y = y > h ? h - y : 0;
			g.drawString(mess, 0, y, Graphics.TOP | Graphics.LEFT);
			y += line;
			for (int i = 0; i < ids.length; i++)
			{
				Object[] news = (Object[]) newsById.get(ids[i]);
				int x = 0;
				if (news[1] instanceof Image)
				{
					g.drawImage((Image) news[1], 0, y, Graphics.TOP | Graphics.LEFT);
					x = ((Image) news[1]).getWidth() + 2;
				}
				g.drawString((String) news[3], x, y, Graphics.TOP | Graphics.LEFT);
				if (i == selected)
					g.drawRect(0, y, w - 1, rowHeight(i, line) - 1);
				y += rowHeight(i, line);
			}
		}
	}

	/**
	 * Высота строки новости в списке: по картинке или по шрифту
	 */
	private int rowHeight(int i, int line)
	{
		Object pic = ((Object[]) newsById.get(ids[i]))[1];
		return pic instanceof Image ? Math.max(line, ((Image) pic).getHeight()) : line;
	}
}
