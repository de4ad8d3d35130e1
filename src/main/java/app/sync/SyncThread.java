package app.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.ui.Main;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Поток, совершающий HTTP запросы на сервер
 *
 */
public class SyncThread extends Thread
{
	/**
	 * Адрес сервера
	 */
	private String url;
	
	/**
	 * Идентификатор пользователя
	 */
	private String userId;
	
	/**
	 * Токен пользователя
	 */
	private String token;
	
	/**
	 * Экран, получающий результаты запросов
	 */
	private NewsScreen screen;
	
	/**
	 * Общий мьютекс
	 */
	private final Object lock = new Object();
	
	/**
	 * Флаг принудительной остановки
	 */
	public boolean abortRequested=false;
	
	/**
	 * Идентификатор типа исполняемой задачи
	 */
	public static byte requestType = -1;
	
	/**
	 * Очередь запросов на обработку
	 */
	public Vector queue = new Vector();
	
	/**
	 * Аргументы запроса
	 */
	public Object[] params =  null;
	
	/**
	 * Последнее системное сообщение операции
	 */
	public String lastMessage = null;
	
	/**
	 * Время ожидания
	 */
	public int timeout;
	
	/**
	 * Размер считанных данных
	 */
	public int bytesRead;
	
	/**
	 * Размер ответа сервера
	 */
	public int payloadSize;
	
	/**
	 * Флаг активности потока
	 */
	public boolean running = true;
	
	/**
	 * Записать адрес сервера
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Записать идентификатор пользователя
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Записать токен пользователя
	 */
	public void setToken(String token) {
	    this.token = token;
	}
	
    /**
     * Конструктор потока
     */
	public SyncThread(NewsScreen screen)
	{	
		this.screen = screen;
	}
	
	/**
	 * Добавить операцию в очередь
	 */
	public void enqueue(byte command, Object param)
	{
		synchronized(lock)						// запретить дублирующее чтение
		{
			Object[] obj = new Object[2];		// обьект операции
			obj[0] = new Byte(command);			// код операции
			obj[1] = param;						// аргументы операции
			
			// Command 0 goes to the head of the queue, so it is served before any request already
			// waiting; all other commands are served in arrival order.
			if (command==0)
				// разместить в начале очереди
				queue.insertElementAt(obj,0);
			else
				// разместить в конце очереди
				queue.addElement(obj);
			// Wakes the run loop if it is blocked in lock.wait() on an empty queue.
			lock.notify();						// оповестить потоки о новом запросе
		}
	}
	
	public void clearQueue()
	{
		// освободить очередь
		synchronized(lock)
		{		
			// A null queue makes the run loop return at its next take, and the notify wakes it if
			// it is waiting.
			queue=null;
			lock.notify();
		}
	}
	
	public void run()
	{
		HttpConnection connection;
		DataInputStream dataInputStream;
		DataOutputStream dataOutputStream;
		
		// исполняем, пока активны
		while (running)
		{	
			bytesRead=0;
			connection=null;
			dataInputStream=null;
			dataOutputStream=null;

			try 
			{
				// ждем поступления запроса в очередь
				synchronized(lock)	
				{
					// The wait sits in a loop so a wakeup with nothing queued goes back to sleep;
					// a null queue also ends the wait.
					while (queue!=null && queue.size()==0)
					{
						lock.wait();	// запросов пока нет, уходим в сон				
					}
				}
				
				// получить запрос из очереди в работу
				synchronized(lock)
				{

					// очередь разрушена
					if (queue==null) return;
					
					// Each element is the two-slot array built by enqueue: the command as a Byte,
					// then its argument.
					Object [] obj = (Object [])queue.elementAt(0);
					queue.removeElementAt(0);

					byte command = ( (Byte) obj[0] ).byteValue();
					
					// для операций 1 и 2 нужны аргументы
					if (command==1 || command==2)
					{
						// Commands 1 and 2 need an Object[] argument; a null one is reported as
						// error status 1 by the catch block.
						params=(Object [])obj[1];		// массив аргументов операции
						if (params==null)
						{
							// некорректная структура запроса
							throw new Exception();
						}
					}
					// оповестить экран о начале запроса
					this.screen.onRequestStarted(command,params);
					timeout=40000;
					requestType=command;				// тип операции
				}
				
				// запрос типа 4 обрабатывается экраном без обращения к серверу
				if (requestType==4)
				{
					// Command 4 never opens a connection; continue still runs the finally block,
					// which resets requestType and abortRequested.
					this.screen.onLocalRequest();
					continue;
				}

				
				// связь с сервером
				connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
				if (timeout<0) 
				{
					// закончилось время
					throw new Exception();
				}
				
				// отправка данных
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				dataOutputStream=connection.openDataOutputStream();

				// код операции
				dataOutputStream.writeByte(requestType);	
				
				// идентификатор пользователя 
				dataOutputStream.writeUTF(userId);	

				// параметры операции
				if (requestType==0)
				{
					// Request body: command byte, then userId as writeUTF, then per-command
					// fields. writeUTF writes a 2-byte length before the bytes, and a null string
					// throws NullPointerException, which becomes error status 1.
					dataOutputStream.writeUTF(Main.clientInfo);
					dataOutputStream.writeUTF(token);	
				}
				else if (requestType==1)
				{
					dataOutputStream.writeUTF((String) params[0]);	
					dataOutputStream.writeUTF(Main.clientInfo);
					dataOutputStream.writeUTF(token);	
				}
				else if (requestType==2)
				{
					dataOutputStream.writeUTF((String) params[0]);
					dataOutputStream.writeUTF(token);	
				}

				
				// сервер ответил успешно
				if (connection.getResponseCode()==HttpConnection.HTTP_OK) 
				{
					// The reply starts with a 4-byte big-endian payload size, followed by objects
					// in the readObject format.
					dataInputStream=connection.openDataInputStream();
					// размер ответа
					payloadSize=readInt(dataInputStream);
					// свободная память в телефоне
					long freeMem=Runtime.getRuntime().freeMemory();

					// The whole reply must fit in free heap; the screen gets one chance to free
					// memory before the check is repeated.
					if (freeMem<=payloadSize)
					{
						// свободная память недостаточна для получения ответа. просим экран освободить память
						this.screen.releaseMemory();
						// повторно определить размер свободной памяти
						freeMem=Runtime.getRuntime().freeMemory();
					}
					
					// недостаточно памяти
					if (freeMem<=payloadSize)
					{
						// A request of type 2 that is dropped for lack of memory still gets the
						// default image in slot 5.
						if (requestType==2)
							params[5]=screen.defaultImage;
										
						// Status 2 is set only when the screen is still in the mode matching the
						// request kind; otherwise no status is set.
						if (
								(requestType==0 && screen.mode == 7) || 
								(requestType==1 && screen.mode == 8) ||
								(requestType==2 && screen.mode == 3)
								)
						{
							screen.resultType=requestType;
							screen.resultStatus=2;
						}
						
						// прервать без сообщения об ошибке связи
						throw new Exception("aborted");
					}
					
										
					// Reply for command 0, in order: pics, ids, message, extras. Abort is checked
					// after each read, so a stop discards a partial list and sets no error status.
					if (requestType==0)
					{
						// список новостей
						Object[] pics=(Object[]) readObject(dataInputStream);
						
						// процесс аборт
						if (abortRequested) throw new Exception("aborted");
						
						Object[] ids=(Object[]) readObject(dataInputStream);

						// процесс аборт
						if (abortRequested) throw new Exception("aborted");
						
						String mess=(String) readObject(dataInputStream);
						// процесс аборт
						if (abortRequested) throw new Exception("aborted");
						
						Object[] extras = (Object[]) readObject(dataInputStream);
						
						// процесс аборт
						if (abortRequested) throw new Exception("aborted");
						
						// передать список экрану
						screen.setNewsList(ids, pics, mess, extras);
					}
					else if (requestType==1)
					{
						// запрос новости
						Object data=readObject(dataInputStream);
						
						// процесс аборт
						if (abortRequested) throw new Exception("aborted");

						// Данные пусты
						if ( "".equals(data) )
						{
							// An empty-string reply clears the text in slot 2 and the image in
							// slot 5.
							params[2]=null;	// текст
							params[5]=null; // изображение
						}
						else
						{
							// данные получены
							Object[] news=(Object[]) data;
							// проверить, были ли ранее сохранены какая-либо иная информация о новости
							if (screen.newsById.containsKey(news[0]))
							{
								// по идентификатору проверить загруженные ранее данные о новости
								Object[] formerNews=(Object[]) screen.newsById.get(news[0]);
								
								// For a news item already stored, blank fields 3 and 4 keep the
								// stored values, an empty field 2 becomes null, and "" or "not" in
								// field 5 becomes null.
								if (news[3]==null || "".equals(news[3]))
								{
									// взять значение из ранее сохраненных данных
									news[3]=formerNews[3];								
								}
								if (news[4]==null || "".equals(news[4]))
								{
									// взять значение из ранее сохраненных данных
									news[4]=formerNews[4];								
								}
	
								if ("".equals(news[2])) news[2]=null;
								if ("".equals(news[5]) || "not".equals(news[5])) 
								{
									// значение не задано
									news[5]=null;
								}
							}
							// сохранить данные о новости как взятые
							screen.newsById.put(news[0],news);
						}
					}
					else // images + user data
					{
						// изображение
						Object image=readObject(dataInputStream);

						// "not" marks a reply with no image.
						if ("not".equals(image) )
						{
							// аватар не определен
							params[5] = null;
						}
						else
						{
							// загруженное изображение
							params[5] = image;
						}
					}
										
										
					// Status 0 means the reply was fully read.
					screen.resultType=requestType;
					screen.resultStatus=0;
				}
				else
				{
					// ошибка связи с сервером
					throw new Exception();
				}
			} 
			catch (Exception e) 
			{
				// Exceptions with the message "aborted" are stop or low-memory exits and do not
				// set error status 1.
				e.printStackTrace();
				// сообщить экрану об ошибке, если запрос не был прерван
				
				if ( !"aborted".equals( e.getMessage() ) )
				{
					screen.resultType=requestType;
					screen.resultStatus=1;
				}
			}
			finally
			{
				// отключаемся от сервера
				requestType=-1;
				// This runs after every request, including continue and return.
				abortRequested=false;
				try
				{
					if (dataOutputStream!=null)
						dataOutputStream.close();
	
					if (dataInputStream!=null)
						dataInputStream.close();
					
					if (connection!=null)
						connection.close();
				}
				catch (IOException e1)
				{
				}
			}
		}
	}
	
	// считать обьект из входного потока аргументов
	// массив аргументов имеет следующий формат:
	// код типа аргумента + длина + поток байтов
	public Object readObject(DataInputStream dataInputStream) throws IOException
	{
		try
		{
			byte[] lastbyte=new byte[1];
			lastbyte[0]=0;
			dataInputStream.readFully(lastbyte,0,1);	//код типа аргумента
			
			byte objectCode=lastbyte[0];
			
			int objectLength = readInt(dataInputStream);  //длина аргумента в байтах
			// 5 bytes are counted: 1 type byte and 4 length bytes.
			bytesRead+=5;
			
			// длина аргумента не может превышать размер ответа
			if (objectLength < 0 || objectLength > payloadSize)
				throw new IOException("invalid length");
					
			// строка текста, изображение или массив байтов
			if ( (objectCode==0) || (objectCode==1) || (objectCode==2) )
			{
				byte[] bytes = new byte[objectLength];		// для потокового ввода
				
				for (int i=0;i<bytes.length;i++)				// накапливаем байты аргумента в массиве для дальнейшего преобразования
				{
					dataInputStream.readFully(lastbyte,0,1);
					bytes[i]=lastbyte[0];
					bytesRead++;
				}
				
				if (objectCode==0) 	//строка байтов в строку текста
				{
					// Full UTF-8 decoding, unlike the modified UTF-8 used by writeUTF.
					return new String(bytes,0,objectLength,"UTF-8");
				}
				else if (objectCode==1)	//строка байтов в изображение
				{
					try
					{
						return Image.createImage(bytes, 0, objectLength);
					}
					catch (Exception e)
					{
						// Image bytes that cannot be decoded give null, not an exception.
						return null;
					}
				}
				else if (objectCode==2) // массив байтов
				{
					return bytes;
				}
				return null;
			}
			else if	(objectCode==3)
			{
				//сами массивы, элементами которых являются еще массивы. элементы массива уже сами содержат код типа в своих первых байтах.
				int arraySize = readInt(dataInputStream);	// количество экземпляров во внутреннем массиве
				// Arrays carry a 4-byte element count after the length field; each element then
				// has its own type byte and length.
				bytesRead+=4;
				// количество элементов не может превышать размер ответа
				if (arraySize < 0 || arraySize > payloadSize)
					throw new IOException("invalid length");
				Object[] elements = new Object[arraySize];	// массив элементов внутри массива
				for (int j=0;j<elements.length;j++)			// заполняем массив внутри основного
					elements[j]=readObject(dataInputStream);	// рекурсия
				return elements;
			}
			else
			{
				//вернуть NULL при неизвестном типе аргумента
				return null;
			}
		} 
		catch (Error e)
		{
			//ошибка виртуальной машины (например, нехватка памяти) прерывает запрос: поток ответа уже не выровнен
			throw new IOException(e.toString());
		}

	}
	
	// считать код длины аргумента из потока
	public int readInt(DataInputStream dataInputStream) throws IOException
	{
		byte[] lastbyte = new byte[1];
		lastbyte[0]=0;
		byte[] bytes = new byte[4];						// для потокового ввода
		
		for (int i=0;i<bytes.length;i++)			        // байты размерности
		{
			dataInputStream.readFully(lastbyte,0,1);
			bytes[i]=lastbyte[0];
		}
		
		// вычислить длину. код длины хранится в 4-х байтах
		return (((bytes[0]&0xFF)<<24)+((bytes[1]&0xFF)<<16)+((bytes[2]&0xFF)<<8)+(bytes[3]&0xFF));
	}
	
}
