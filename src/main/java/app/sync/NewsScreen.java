package app.sync;

import java.util.Enumeration;
import java.util.Hashtable;

import app.ui.CanvasScreen;
import app.ui.Main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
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
	public Image defaultImage = Image.createImage(16, 16);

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
	 * Открытая новость
	 */
	Object[] item;

	/**
	 * Сдвиг текста новости
	 */
	int scroll;

	/**
	 * Высота текста новости
	 */
	int height;

	/**
	 * Показываемое сообщение: 0 нет, 1 ошибка запроса, 2 мало памяти
	 */
	byte message;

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
			// Slots: 0 id, 1 list picture, 2 text (null until loaded), 3 and 4 the two extra
			// strings, 5 reading picture (a String until fetched, then an Image). A repeated id
			// replaces its entry, so that news' loaded text is dropped.
			newsById.put(ids[i], new Object[] {ids[i], pics[i], null, extra[0], extra[1], null});
		}
		this.mess = mess;
		selected = 0;
		// ids is set last, so code that tests ids for null finds every entry already in newsById.
		this.ids = ids;
	}

	/**
	 * Запрос без сервера: показать выбранную новость, уже полученную
	 */
	public void onLocalRequest()
	{
		// Relies on selected still naming the news that open() found loaded.
		onData((Object[]) newsById.get(ids[selected]));
	}

	/**
	 * Освободить память: забыть тексты и картинки новостей, кроме открытой
	 */
	public void releaseMemory()
	{
		for (Enumeration e = newsById.elements(); e.hasMoreElements();)
		{
			Object[] news = (Object[]) e.nextElement();
			// The open news keeps its text and picture so the screen in mode 3 still has them. A
			// cleared slot 5 is null, not a String, so onData will not ask for that picture again.
			if (news != item)
			{
				news[2] = null;
				news[5] = null;
			}
		}
	}

	/**
	 * Принять итог запроса
	 */
	public void update()
	{
		byte status = resultStatus;
		if (status == -1)
			return;
		// Reset before handling so each result is taken once.
		resultStatus = -1;
		if (status != 0)
			dispatchMessage(status);
		else if (resultType == 1 && mode == 8)
			onData((Object[]) newsById.get(item[0]));
	}

	/**
	 * Показать новость; её картинку запросить, если она есть
	 */
	public void onData(Object[] data)
	{
		item = data;
		scroll = 0;
		mode = 3;
		// Only a String in slot 5 triggers the picture request (command 2).
		if (data[5] instanceof String)
			sync.enqueue((byte) 2, data);
	}

	/**
	 * Показать сообщение; новость, которая не загрузилась, возвращает к списку
	 */
	public void onMessage(byte message)
	{
		this.message = message;
		if (mode == 8)
			mode = 7;
	}

	/**
	 * Выход разрешён из списка
	 */
	public boolean canExit()
	{
		return mode == 7;
	}

	/**
	 * Команда Назад: из новости к списку
	 */
	public void onCommand(Command c)
	{
		if (c.getCommandType() == Command.BACK && mode != 7)
		{
			if (mode == 8 && SyncThread.requestType == 1)
				sync.abortRequested = true;
			mode = 7;
			// Without item, releaseMemory may also free the news just closed.
			item = null;
		}
	}

	/**
	 * Клавиши: сообщение закрывается, UP/DOWN двигают выбор или текст, FIRE открывает
	 */
	public void onKeyPressed(int keyCode)
	{
		int action = Main.canvas.getGameAction(keyCode);
		// While a message shows, any key only closes it.
		if (message != 0)
			message = 0;
		else if (mode == 3)
		{
			if (action == Canvas.UP && scroll > 0)
				scroll -= Font.getDefaultFont().getHeight();
			else if (action == Canvas.DOWN && scroll + Main.canvas.getHeight() < height)
				scroll += Font.getDefaultFont().getHeight();
		}
		else if (mode == 7 && ids == null)
		{
			// Asks for the list again only when a list request is not already running.
			if (action == Canvas.FIRE && SyncThread.requestType != 0)
				sync.enqueue((byte) 0, null);
		}
		else if (mode == 7)
		{
			if (action == Canvas.UP && selected > 0)
				selected--;
			else if (action == Canvas.DOWN && selected < ids.length - 1)
				selected++;
			else if (action == Canvas.FIRE && ids.length > 0)
				open((Object[]) newsById.get(ids[selected]));
		}
	}

	/**
	 * Открыть новость: полученную показать без сервера, иначе запросить
	 */
	private void open(Object[] news)
	{
		// Loaded text goes through the queue as command 4 instead of a server request.
		if (news[2] != null)
			sync.enqueue((byte) 4, null);
		else
		{
			item = news;
			mode = 8;
			sync.enqueue((byte) 1, news);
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
		// Reads as mode 8, or mode 7 with no list yet.
		if (mode == 8 || mode == 7 && ids == null)
			g.drawString(mode == 7 && SyncThread.requestType != 0 ? "Обновить: FIRE" : "Загрузка...", 0, 0, Graphics.TOP | Graphics.LEFT);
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
				int row = rowHeight(i, line);
				if (i == selected)
					g.drawRect(0, y, w - 1, row - 1);
				y += row;
			}
		}
		else
		{
			int y = -scroll;
			if (item[5] instanceof Image)
			{
				g.drawImage((Image) item[5], 0, y, Graphics.TOP | Graphics.LEFT);
				y += ((Image) item[5]).getHeight();
			}
			y = wrap(g, (String) item[3], y, w);
			y = wrap(g, (String) item[4], y, w);
			// wrap returns a position shifted by -scroll, so scroll is added back. Returning 100
			// at scroll 20 gives a text height of 120.
			height = wrap(g, (String) item[2], y, w) + scroll;
		}
		if (message != 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, h / 3, w, h / 3);
			g.setColor(0);
			g.drawRect(0, h / 3, w - 1, h / 3);
			// The message box covers the middle third of the screen.
			wrap(g, message == 1 ? "Ошибка связи с сервером" : "Недостаточно памяти", h / 3 + 2, w);
		}
	}

	/**
	 * Высота строки новости в списке: по картинке или по шрифту
	 */
	private int rowHeight(int i, int line)
	{
		Object pic = ((Object[]) newsById.get(ids[i]))[1];
		// A row is at least one text line, taller when its picture is.
		return pic instanceof Image ? Math.max(line, ((Image) pic).getHeight()) : line;
	}

	/**
	 * Вывести текст с переносом по ширине; вернуть позицию под ним
	 */
	private int wrap(Graphics g, String text, int y, int w)
	{
		if (text == null)
			return y;
		Font f = g.getFont();
		int start = 0;
		while (start < text.length())
		{
			int end = start;
			int i = start;
			// набрать слова, пока строка помещается
			while (i < text.length() && text.charAt(i) != '\n' && f.substringWidth(text, start, i + 1 - start) <= w)
			{
				i++;
				if (i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\n')
					end = i;
			}
			// слово длиннее строки разрывается
			if (end == start)
				end = i;
			g.drawString(text.substring(start, end), 0, y, Graphics.TOP | Graphics.LEFT);
			y += f.getHeight();
			start = end;
			// Only the one separator at the break is skipped, so further spaces start the next
			// line.
			if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
				start++;
		}
		return y;
	}
}
