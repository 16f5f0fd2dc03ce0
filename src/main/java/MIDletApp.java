/*
 * Runs a MIDlet game shell: lifecycle callbacks, a background resource loader, menus and text
 * screens, a high-score table, persistent options and saves, sound playback and drawing helpers.
 * startApp starts a thread whose run method calls loadRes for steps 0 to 9 in order, because later
 * steps need earlier results: resource tables first, then images and menus, then the record store,
 * then screens that read stored options and scores. Resources come from one packed file indexed by
 * a little-endian table; entries of size zero are fetched once over HTTP and cached in a second
 * record store. commandAction routes every soft-key press by comparing the current screen and
 * command against the shared screen and command fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the platform entry point and as the single command listener for every screen it
 * builds, so all navigation passes through commandAction.
 */
public class MIDletApp  extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Read from the application descriptor at the start of the loader thread, before step 6 builds
	 * the about screen that shows it.
	 */
	static String strNumberVersion;

	// ---------- common command objects ----------
	static final Command commandPAUSE = new Command(toLower("Пауза"), Command.ITEM, 1);
	static final Command commandSELECT = new Command(toLower("Выбор"), Command.ITEM, 1);
	static final Command commandBACK = new Command(toLower("Назад"), Command.BACK, 2);
	static final Command commandOK = new Command(toLower("ОК"), Command.ITEM, 1);
	static final Command commandDONE = new Command(toLower("ОК"), Command.ITEM, 1);
	static final Command commandCANCEL = new Command(toLower("Отмена"), Command.BACK, 2);
	static final Command commandDELETE = new Command(toLower("Удалить"), Command.BACK, 2);
	static final Command commandNONE1 = null;
	static final Command commandEXIT = new Command(toLower("Выход"), Command.BACK, 2);
	static final Command commandNEXT = new Command(toLower("Далее"), Command.ITEM, 1);
	static final Command commandYES = new Command(toLower("Да"), Command.ITEM, 1);
	static final Command commandNO = new Command(toLower("Нет"), Command.BACK, 2);

	// main Display reference
	public Display display;

	// forms
	ListMenu menuMain;
	ListMenu menuExit, menuExitGame;
	ListMenu menuNewGame, menuNewGame1, menuNewGame2, menuInstructions, menuOptions;
	TextInputScreen formEnterName;
	TextScreen formAbout, formControls, formRules, formTricks, formGameSaved, formUnlock;
	TextScreen scores;

	GameScreen game;

	// application flow control
	private boolean startup = true;
	private boolean destroying = false;
	/**
	 * Written by the lifecycle callbacks and read by the loader thread; volatile makes a change
	 * made in one thread visible in the other. It starts true, so loading waits until startApp
	 * clears it.
	 */
	volatile boolean suspend = true;

	// resources
	Image imgWallpaper = null;
	Image imgMenubanner = null;

	/**
	 * Time in milliseconds after which the sound-state banner drawn by drawToWindow is hidden.
	 */
	long timeSound;
	
	// game scores
	int[] scoresScores = null;
	byte[] scoresLevels = null;
	String[] scoresNames = null;
	String scoresLast = null;

	/**
	 * Direction codes that drawArrow accepts.
	 */
	public static final int UP = 1;
	public static final int DN = 2;
	public static final int LF = 3;
	public static final int RT = 4;

	// persistant storage
	private RecordStore m_rs;
	/**
	 * Persistent option bytes, stored as record 1: [0] sound on when nonzero, [2] number of
	 * unlocked characters, [3] last chosen character. The array is null until loader step 5 reads
	 * or creates it.
	 */
	static byte[] rs_dataOptions;

	boolean m_bShowSound;
	private Player player = null;

	/**
	 * scoresInit runs here so the score arrays exist before step 5 of the loader overwrites them
	 * from storage.
	 */
	public MIDletApp()
	{
		display = Display.getDisplay(this);
		BaseCanvas.initDisplay(display, this);
		
		game = new GameScreen(this);

		GameScreen.m_nFarScrollDiv = 10;
		GameScreen.m_nNearScrollDiv = 3;

		scoresInit();
	}

	/**
	 * The destroying flag makes repeated calls harmless. Clearing suspend lets a loader thread
	 * that is waiting on a pause wake up, see destroying and stop.
	 */
	protected void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		try
		{
			if (!destroying)
			{
				destroying = true;
				suspend = false;
				BaseCanvas.dismissCurrent();
			}
		}
		catch (Exception e)
		{
		}
	}
	protected void pauseApp()
	{
		try
		{
			suspend = true;
			BaseCanvas.releaseCurrent();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * The first call shows the loading screen and starts the loader thread. Each later call is a
	 * resume and only shows the current screen again.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		try
		{
			suspend = false;
			if (startup)
			{
				startup = false;
				game.changeScreen(1003);
				// load resources in other thread
				new Thread(this).start();
			}
			else
				BaseCanvas.showCurrentScreen();
		}
		catch (Exception e)
		{
		}
	}
	
	// loading progress
	public void run()
	{
		strNumberVersion = getAppProperty("MIDlet-Version");

		// Between steps the thread sleeps in 200 ms polls while the app is paused, and it stops if
		// the app is being destroyed. The progress value reaches 10, 20 and so on up to 100. When
		// a step fails, terminate sets destroying, so the loop breaks after that step.
		for (int loadStep = 0; loadStep < 10; loadStep++)
		{
			if (!loadRes(loadStep))
				terminate();
			try
			{
				while (suspend)
					Thread.sleep(200);
			}
			catch (Exception e)
			{
			}
			if (destroying)
				break;
			game.m_nResLoaded = (loadStep + 1) * 10;
		}
	}
	/**
	 * Runs the destroy logic first and then tells the platform the MIDlet has ended. A
	 * state-change refusal is ignored.
	 */
	public void terminate()
	{
		try
		{
			destroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
		}
		notifyDestroyed();
	}
	// loading
	private boolean loadRes(int loadStep)
	{
		try
		{
			switch (loadStep)
			{
			// Opens the record store, which sets rs_dataOptions. Step 7 below reads it, so this
			// order must be kept.
			case 5:
				rs_read();
				return true;
			case 6:
				formControls = new TextScreen("Управление",
						"5: прыгнуть\n8: пригнуться\n4: повернуться назад\n6: повернуться вперед\n"
						+ "1, 2, 3, 7, 9: выполнять трюки\n#: включить / отключить звуки в игре");
				setCommandListener(formControls, commandDONE, null);
				
				formRules = new TextScreen("Правила",
						"Пять крупнейших городов мира ждут, "
								+ "когда вы покажете свое мастерство в катании на роликах!\n"
								+ "Заработайте наибольшее число очков, уклоняясь от препятствий, выполняя различные трюки "
								+ "и собирая золотые ролики, энергетические напитки и бонусы. "
								+ "Отшлифуйте свои умения на 30 уровнях пути к вершине!\n"
								+ "Индикатор мастерства вверху экрана заполняется, "
								+ "если вы набираете скорость и не падаете. Когда он "
								+ "полностью заполнен, вы можете выполнять специальные трюки."
								+ " "+"Заработайте 10 000 очков в одном городе, чтобы открыть других персонажей!");
				setCommandListener(formRules, commandDONE, null);
				
				formTricks = new TextScreen("Трюки",
						"1: Zoulou\n2: Safety grab\n"
						+ "3: 720 safety grab\n7: Back flip\n9: Front flip");
				setCommandListener(formTricks, commandDONE, null);
				
				formAbout = new TextScreen("Об игре", "Rollerblade(R)" + "\n"
						+ "Версия" + " " + strNumberVersion + "\n(C) 2005 Sample Games\n"
						+ "All Rollerblade(R)\ntrademarks are\nproperty of\n"
						+ "Example Holdings S.p.A.");
				setCommandListener(formAbout, commandDONE, null);
				
				formGameSaved = new TextScreen("Rollerblade(R)", 
						"Эта игра сохранена.\nВы можете загрузить ее, если "
						+ "выберете \"Продолжить\" в меню Игра.");
				setCommandListener(formGameSaved, commandOK, null);
				return true;
			case 7:
				scoresCreate();
				updateMenuOptions();
				return true;
			case 8:
				formEnterName = new TextInputScreen();
				formEnterName.setText("Игрок", 10);
				setCommandListener(formEnterName, commandOK, commandDELETE);
				return true;
			case 1:
				// This step uses nummissing, which step 0 counts, so it cannot run before loadTOC.
				if (!loadTOC2())
					return false;
				return true;
			case 2:
				// init sounds
				initSounds();
				return true;
			case 3:
				imgWallpaper = getImage(28);
				imgMenubanner = getImage(2);
				break;
			case 4:
				break;
			case 0:
				boolean tocLoaded = loadTOC();
				// The screen is requested even when the table failed, and only the return value
				// reports the failure.
				game.requestScreen(1004);
				return tocLoaded;
			default:
				return true;
			}

			// steps 3 and 4 create the menus
			String[] itemsMainMenu = { "Игра", "Варианты", "Мои рекорды", "Помощь", "Выход" };
			menuMain = new ListMenu(itemsMainMenu);
			setCommandListener(menuMain, commandSELECT, commandEXIT);

			String[] itemsExit = { "Выход", "Отмена" };
			menuExit = new ListMenu(itemsExit);
			setCommandListener(menuExit, commandSELECT, commandBACK);

			menuExitGame = new ListMenu(itemsExit);
			setCommandListener(menuExitGame, commandSELECT, commandBACK);

			String[] itemsNewGame1 = { "Новая игра" };
			menuNewGame1 = new ListMenu(itemsNewGame1);
			setCommandListener(menuNewGame1, commandSELECT, commandBACK);

			String[] itemsNewGame2 = { "Новая игра", "Продолжить" };
			menuNewGame2 = new ListMenu(itemsNewGame2);
			setCommandListener(menuNewGame2, commandSELECT, commandBACK);

			String[] itemsInstructions = { "Управление", "Правила", "Трюки" };
			menuInstructions = new ListMenu(itemsInstructions);
			setCommandListener(menuInstructions, commandSELECT, commandBACK);

			// Entry 0 stays null here. updateMenuOptions fills it with the sound label at step 7.
			String[] itemsOptions = new String[2];
			itemsOptions[1] = "Об игре";
			menuOptions = new ListMenu(itemsOptions);
			setCommandListener(menuOptions, commandSELECT, commandBACK);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	/**
	 * Builds a new confirmation screen on each call. Which message it shows depends on whether a
	 * character was just unlocked.
	 */
	void startFormUnlock(boolean newChar)
	{
		formUnlock = new TextScreen(
				"Rollerblade(R)", 
				newChar ?
				"Поздравляем!!! Вы открыли нового персонажа!" : 
					"Заработайте 10 000 очков в одном городе, чтобы открыть других персонажей!");
		setCommandListener(formUnlock, commandOK, null);
		formUnlock.show();
	}
	
	// ---------- helper methods ----------
	
	static String toLower(String str)
	{
		// Requires at least one character, because substring(0, 1) throws on an empty string.
		return str.substring(0, 1) + str.substring(1, str.length()).toLowerCase();
	}
	
	/**
	 * Registers this class as the listener and adds up to two commands. A null command is skipped,
	 * so a screen can have one soft key only.
	 */
	void setCommandListener(Displayable displayable, Command command1,
			Command command2)
	{
		if (displayable == null)
			return;
		displayable.setCommandListener(this);
		if (command1 != null)
			displayable.addCommand(command1);
		if (command2 != null)
			displayable.addCommand(command2);
	}

	// ---------- persistant storage ----------
	
	byte[] scoresSave()
	{
		// The layout is a 10-char last-used name, then for each of the 3 entries an int score, a
		// byte level and a 10-char name. writeChar uses 2 bytes per char, so the record is 20 + 3
		// × 25 = 95 bytes.
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		try
		{
			baos = new ByteArrayOutputStream();
			os = new DataOutputStream(baos);
			writeName(scoresLast, os);
			for (int k = 0; k < 3; k++)
			{
				os.writeInt(scoresScores[k]);
				os.writeByte(scoresLevels[k]);
				writeName(scoresNames[k], os);
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				baos.close();
				baos = null;
			}
			catch (Exception e)
			{
			}
			try
			{
				os.close();
				os = null;
			}
			catch (Exception e)
			{
			}
		}
		
		return null;
	}
	
	/**
	 * Any read failure, for example a record shorter than 95 bytes, resets the table to its
	 * defaults. Entries already overwritten before the failure are replaced as well.
	 */
	void scoresLoad(byte[] data)
	{
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		try
		{
			bais = new ByteArrayInputStream(data);
			is = new DataInputStream(bais);
			scoresLast = readName(is);
			for (int k = 0; k < 3; k++)
			{
				scoresScores[k] = is.readInt();
				scoresLevels[k] = is.readByte();
				scoresNames[k] = readName(is);
			}
		}
		catch (Exception e)
		{
			scoresInit();
		}
		finally
		{
			try
			{
				bais.close();
				bais = null;
			}
			catch (Exception e)
			{
			}
			try
			{
				is.close();
				is = null;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Returns the first rank the new result would take, or -1 when it does not place. A tie in
	 * score is broken by the higher level. Example: scores {300, 200, 100} with levels 0 and a new
	 * score of 200 at level 5 gives 1.
	 */
	int scoresPosition(int newScore, int newLevel)
	{
		for (int k = 0; k < 3; k++)
			if (scoresScores[k] < newScore || scoresScores[k] == newScore
					&& scoresLevels[k] < newLevel)
				return k;
		return -1;
	}
	
	void scoresAdd(String newName, int newScore, byte newLevel)
	{
		// Level 30 is stored as 29, so the table, which shows level + 1, never shows more than 30.
		if (newLevel == 30)
			newLevel = 29;
		int scorePos = scoresPosition(newScore, newLevel);
		if (scorePos < 0)
			return;
		// Moves lower entries down one place from the bottom up, which drops the old third entry.
		// scoresCreate then rebuilds the text screen so it shows the new order.
		for (int k = 2; k > scorePos; k--)
		{
			scoresScores[k] = scoresScores[k - 1];
			scoresLevels[k] = scoresLevels[k - 1];
			scoresNames[k] = scoresNames[k - 1];
		}
		scoresScores[scorePos] = newScore;
		scoresLevels[scorePos] = newLevel;
		scoresNames[scorePos] = newName;
		scoresLast = newName;
		scoresCreate();
	}
	
	/**
	 * Always writes exactly 10 chars: longer names are cut, shorter ones are padded with spaces.
	 * readName depends on this fixed width.
	 */
	static void writeName(String name, DataOutputStream os) throws Exception
	{
		for (int k = 0; k < 10; k++)
			os.writeChar(k < name.length() ? name.charAt(k)
					: ' ');
	}
	static String readName(DataInputStream is) throws Exception
	{
		char[] chs = new char[10];
		for (int k = 0; k < 10; k++)
			chs[k] = is.readChar();
		// trim removes the padding, and also any leading or trailing spaces the player typed.
		return new String(chs).trim();
	}
	protected void scoresInit()
	{
		scoresScores = new int[3];
		scoresLevels = new byte[3];
		scoresNames = new String[3];
		scoresLast = "Игрок";
		String[] names = { "Brian", "Anjie", "Chazz" };
		for (int score = 0; score < 3; score++)
		{
			// The default scores are 300, 200 and 100 for ranks 1 to 3.
			scoresScores[score] = (100 * (3 - score));
			scoresLevels[score] = 0;
			scoresNames[score] = names[score];
		}
	}
	void scoresCreate()
	{
		String text = "";
		for (int k = 0; k < 3; k++)
			text += (k + 1) + "\n" + scoresNames[k] + "\n" + "Счет"
					+ " "+ scoresScores[k] + "\n" + "Уровень" + " "
					+ (scoresLevels[k] + 1) + (k == 2 ? "" : "\n\n");
		scores = new TextScreen("Мои рекорды", text);
		setCommandListener(scores, commandDONE, null);
	}
	
	// resource storage
	static int nummissing = 0;

	/**
	 * Pairs of ints: pair 0 holds the packed file length in its second int. Resource r has its
	 * offset at index 2r+2 and its size at 2r+3. A size of 0 marks a resource that is absent from
	 * the packed file.
	 */
	static int[] toc = null;
	static byte[] res = null;

	/**
	 * Same layout for the downloaded data, but pair k+1 describes the k-th missing resource.
	 * trans2[k] holds that resource's ID.
	 */
	static int[] toc2 = null;
	static byte[] res2 = null;
	static int[] trans2 = null;
	
	boolean loadTOC()
	{
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		InputStream isRES = null;
		InputStream isTOC = null;
		try
		{
			// The table file is read into a fixed 1000-byte buffer, which limits it to 250 ints,
			// so 124 resources.
			int tocbufferlen = 1000;
			// read table of contents
			byte[] tocbuffer = new byte[tocbufferlen];
			isTOC = getClass().getResourceAsStream("/restable.dat");
			int n;
			for (tocbufferlen = 0; (n = isTOC.read(tocbuffer, tocbufferlen, tocbuffer.length - tocbufferlen)) > 0; )
				tocbufferlen += n;
			bais = new ByteArrayInputStream(tocbuffer);
			is = new DataInputStream(bais);
			// each description is an offset from the beginning 
			// concatenated to a size in bytes, they are both 
			// 32 bit little endian integers
			toc = new int[tocbufferlen >> 2];
			// Reversing each 4-byte group turns the little-endian values into the big-endian order
			// that readInt expects. The stream reads the same array, so it sees the swapped bytes.
			for (int k = 0; k < toc.length; k++)
			{
				// reverse bytes endianness
				byte swp = tocbuffer[(k << 2) + 0];
				tocbuffer[(k << 2) + 0] = tocbuffer[(k << 2) + 3];
				tocbuffer[(k << 2) + 3] = swp;
				swp = tocbuffer[(k << 2) + 1];
				tocbuffer[(k << 2) + 1] = tocbuffer[(k<<2) + 2];
				tocbuffer[(k << 2) + 2] = swp;
				// and read signed integers
				toc[k] = is.readInt();
			}
			// read resources
			res = new byte[toc[1]];
			isRES = getClass().getResourceAsStream("/res0.dat");
			new DataInputStream(isRES).readFully(res, 0, res.length);
			// calculate number of missing resources
			for (int r = 0; r < toc.length / 2 - 1; r++)
				if (toc[2 * (r + 1) + 1] == 0)
					nummissing++;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (bais != null) try
			{
				bais.close();
				bais = null;
			}
			catch (Exception e)
			{
			}
			if (is != null) try
			{
				is.close();
				is = null;
			}
			catch (Exception e)
			{
			}
			if (isTOC != null) try
			{
				isTOC.close();
				isTOC = null;
			}
			catch (Exception e)
			{
			}
			if (isRES != null) try
			{
				isRES.close();
				isRES = null;
			}
			catch (Exception e)
			{
			}
		}
	}
	boolean loadTOC2()
	{
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		RecordStore rs = null;
		try
		{
			// proceed only if there are any missing resources
			if (nummissing <= 0)
				return true;
			// When the cache store has fewer than 2 records, it is deleted and filled again:
			// record 1 gets the table file and record 2 gets the data file, both downloaded. A
			// failed download throws, and the step then reports failure.
			rs = RecordStore.openRecordStore("file", true);
			if (rs.getNumRecords() < 2)
			{
				// close record store
				rs.closeRecordStore();
				rs = null;
				// delete record store
				RecordStore.deleteRecordStore("file");
				// read missing resources from server
				rs = RecordStore.openRecordStore("file", true);
				// read TOC and then missing resources
				byte[] restable = null;
				if ((restable = loadHTTP("restable.dat")) == null)
					throw new Exception();
				rs.addRecord(restable, 0, restable.length);
				if ((restable = loadHTTP("res0.dat")) == null)
					throw new Exception();
				rs.addRecord(restable, 0, restable.length);
			}
			byte[] restable = rs.getRecord(1);
			bais = new ByteArrayInputStream(restable);
			is = new DataInputStream(bais);
			toc2 = new int[restable.length >> 2];
			for (int k = 0; k < toc2.length; k++)
			{
				byte swp = restable[(k << 2) + 0];
				restable[(k << 2) + 0] = restable[(k << 2) + 3];
				restable[(k << 2) + 3] = swp;
				swp = restable[(k << 2) + 1];
				restable[(k << 2) + 1] = restable[(k << 2) + 2];
				restable[(k << 2) + 2] = swp;
				toc2[k] = is.readInt();
			}
			res2 = rs.getRecord(2);
			trans2 = new int[nummissing];
			// Lists the missing resource IDs in ascending order, giving the same order in which
			// the downloaded table lists them.
			for (int i = 0, r = 0; r < toc.length / 2 - 1; r++)
			{
				if (toc[2 * (r + 1) + 1] == 0)
					trans2[i++] = r;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (bais != null) try
			{
				bais.close();
				bais = null;
			}
			catch (Exception e)
			{
			}
			if (is != null) try
			{
				is.close();
				is = null;
			}
			catch (Exception e)
			{
			}
			if (rs != null) try
			{
				rs.closeRecordStore();
				rs = null;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Returns a new copy of the resource bytes, or null when the ID is past the table, the tables
	 * are not loaded, or a missing resource was not downloaded. Example: resID 3 reads offset
	 * toc[8] and size toc[9] from the packed file.
	 */
	static byte[] getRes(int resID)
	{
		byte[] ret = null;
		if (toc != null && res != null)
		{
			if (resID >= toc.length / 2 - 1)
				return null;
			if (toc[2 * (resID + 1) + 1] == 0)
			{
				if (toc2 == null || res2 == null || trans2 == null)
					return null;
				// A missing resource is found by its position in trans2. A zero size in the
				// downloaded table also counts as not available.
				for (int k = 0; k < trans2.length; k++)
					if (trans2[k] == resID && toc2[2 * (k + 1) + 1] != 0)
					{
						ret = new byte[toc2[2 * (k + 1) + 1]];
						System.arraycopy(res2, toc2[2 * (k + 1) + 0], ret, 0, ret.length);
						break;
					}
			}
			else
			{
				ret = new byte[toc[2 * (resID + 1) + 1]];
				System.arraycopy(res, toc[2 * (resID + 1) + 0], ret, 0, ret.length);
			}
			return ret;
		}
		return null;
	}
	protected byte[] loadHTTP(String resName)
	{
		byte[] ret = null;
		HttpConnection hc = null;
		DataInputStream dis = null;
		try
		{
			// The base address comes from the Download-URL application property, and the resource
			// name is added to it as it stands.
			hc = (HttpConnection) Connector.open(getAppProperty("Download-URL") + resName);
			hc.setRequestMethod(HttpConnection.GET);
			hc.setRequestProperty("Cache-Control", "no-transform");
			dis = hc.openDataInputStream();
			// A non-OK status or an unknown content length gives 0 bytes, so the method returns
			// null.
			int len = hc.getResponseCode() == HttpConnection.HTTP_OK ? (int) hc.getLength() : 0;
			if (len > 0)
			{
				ret = new byte[len];
				// The remaining byte count is kept on the game object so the loading screen can
				// show download progress while the loop fills the buffer.
				game.m_nResLoadedB = len;
				while (game.m_nResLoadedB > 0)
					game.m_nResLoadedB -= dis.read(ret, len - game.m_nResLoadedB, game.m_nResLoadedB);
			}
		}
		catch (Exception e)
		{
			ret = null;
		}
		finally
		{
			if (dis != null) try
			{
				dis.close();
				dis = null;
			}
			catch (Exception e)
			{
			}
			if (hc != null) try
			{
				hc.close();
				hc = null;
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}
	/**
	 * Returns null when the resource is unavailable or the bytes do not decode as an image.
	 */
	static Image getImage(int resID)
	{
		Image image = null;
		try
		{
			byte[] imagebuffer = getRes(resID);
			if (imagebuffer != null)
				image = Image.createImage(imagebuffer, 0, imagebuffer.length);
		}
		catch (Exception e)
		{
		}
		return image;
	}
	/**
	 * Treats the resource as a PNG and recolours palette entries before decoding: keys[k] is a
	 * palette index and vals[3k..3k+2] is its new RGB triple.
	 */
	static Image getModifiedImage(int resID, byte[] keys, byte[] vals)
	{
		try
		{
			byte[] imagebuffer = getRes(resID);
			if (imagebuffer != null)
			{
				// now find palette
				for (int offset = 0x8;;)
				{
					int sz = rk_read_ulong_buf(imagebuffer, offset);
					int chunk_type = rk_read_ulong_buf(imagebuffer, offset + 4);
					if (chunk_type == (('P' << 24) | ('L' << 16) | ('T' << 8) | 'E'))
					{
						offset += 8;
						for (int k = 0; k < keys.length; k++)
							for (int c = 0; c < 3; c++)
								imagebuffer[offset + 3 * keys[k] + c] = vals[3 * k + c];
						// update crc of modified chunk
						int crc = ~crc32(imagebuffer, offset - 4, sz + 4);
						imagebuffer[offset + sz + 0] = (byte) (crc >> 24);
						imagebuffer[offset + sz + 1] = (byte) (crc >> 16);
						imagebuffer[offset + sz + 2] = (byte) (crc >> 8);
						imagebuffer[offset + sz + 3] = (byte) crc;
						break;
					}
					offset += sz + 4 + 8;
				}
				return Image.createImage(imagebuffer, 0, imagebuffer.length);
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	/**
	 * Flips the sound byte between 0 and 1 and saves record 1 right away. Every caller passes item
	 * 0, so the current sound is also stopped.
	 */
	void toggleOptions(int item)
	{
		rs_dataOptions[0] = (byte) (1 - rs_dataOptions[0]);
		rs_write(1, 0);
		if (item == 0)
			stopSound();
		updateMenuOptions();
	}
	/**
	 * Builds the options menu when it is missing, so the label can be set even before the loader
	 * makes the menu.
	 */
	void updateMenuOptions()
	{
		if (menuOptions == null)
		{
			String[] itemsOptions = new String[2];
			itemsOptions[1] = "Об игре";
			menuOptions = new ListMenu(itemsOptions);
			setCommandListener(menuOptions, commandSELECT, commandBACK);
		}
		menuOptions.items[0] = "Звуки" + " " + (rs_dataOptions[0] == 0 ? "откл." : "вкл.");
	}
	/**
	 * Handles '#' only once loader step 5 has opened the record store, because toggling writes to
	 * it. The banner then shows for 1000 ms.
	 */
	public boolean keyPressedWindow(int key, BaseCanvas canvas)
	{
		// '#' toggles the sound
		if (key == Canvas.KEY_POUND && m_rs != null)
		{
			m_bShowSound = true;
			toggleOptions(0);
			
			timeSound = System.currentTimeMillis() + 1000;
			BaseCanvas.repaintRequested = true;
			return true;
		}
		return false;
	}
	public void drawToWindow(Graphics g)
	{
		// Repaints are requested on every frame while the banner is shown. This keeps drawing
		// until the time limit passes and the banner is cleared.
		if (m_bShowSound)
		{
			g.setFont(BaseCanvas.fontMedium);
			String sound = "Звуки" + " " + (rs_dataOptions[0] == 0 ? "откл." : "вкл.");
			int msgX = 1;
			int msgY = 1;
			// Padding of 2 on one side and 4 on the other around the text width, and 2 on each
			// side around the font height.
			int msgW = 2 + 4 + BaseCanvas.fontMedium.stringWidth(sound);
			int msgH = 2 + 2 + BaseCanvas.fontHeight;
			g.setColor(0xffffff);
			g.fillRect(msgX, msgY, msgW, msgH);
			g.setColor(0x0000ff);
			g.drawRect(msgX, msgY, msgW, msgH);
			g.drawString(sound, 2 + 2, 2 + 2, Graphics.TOP | Graphics.LEFT);
			
			if (System.currentTimeMillis() > timeSound)
				m_bShowSound = false;
					
			BaseCanvas.repaintRequested = true;
		}
	}
	/**
	 * Adds one unlocked character when the count is below both 6 and the limit. Example: count 2
	 * with limit 3 becomes 3 and returns true, and a second call returns false.
	 */
	boolean unlockNextCharacter(int limit)
	{
		if (rs_dataOptions != null && rs_dataOptions[2] < 6 && rs_dataOptions[2] < limit)
		{
			rs_dataOptions[2]++;
			rs_write(1, 0);
			return true;
		}
		return false;
	}
	int getUnlockedCharacters()
	{
		// Before the options are loaded, two characters are reported as unlocked.
		return rs_dataOptions == null ? 2 : rs_dataOptions[2];
	}
	void setGameOver()
	{
		// The name screen appears only when the score would enter the table. An empty name field
		// is filled with the default name again.
		if (scoresPosition(game.m_nScore, game.m_nLevel) >= 0)
		{
			formEnterName.setText(formEnterName.getText().length() == 0 ?
					"Игрок" : formEnterName.getText(), 10);
			formEnterName.show();
		}
		else
			menuMain.show();
	}
	byte getLastCharacter()
	{
		if (rs_dataOptions == null)
			return 0;
		return rs_dataOptions[3];
	}
	void setLastCharacter(byte paramValue)
	{
		if (rs_dataOptions != null)
		{
			rs_dataOptions[3] = paramValue;
			rs_write(1, 0);
		}
	}
	/**
	 * Plays only when sound is on. Any player that is still running is stopped first, so at most
	 * one player exists. The resource bytes are played as MIDI, once.
	 */
	void playSound(int resID)
	{
		if (rs_dataOptions[0] > 0)
		{
			stopSound();
			try
			{
				player = Manager.createPlayer(new ByteArrayInputStream(
					MIDletApp.getRes(resID)), "audio/midi");
				player.prefetch();
				player.setLoopCount(1);
				player.start();
			}
			catch (Exception ex)
			{
			}
		}
	}
	void stopSound()
	{
		// Each release step has its own try block, so a failing stop still lets deallocate and
		// close run.
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				player.deallocate();
			}
			catch (Exception e)
			{
			}
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
			player = null;
		}
	}
	void initSounds()
	{
	}
	void playVibration(int no)
	{
		display.vibrate(no);
	}
	/**
	 * Draws the width-by-height part of the image that starts at (left, top) at position (x, y).
	 * It moves the image by the offset and narrows the clip, then puts the previous clip back.
	 */
	public static void drawImage(Graphics g, Image image, int x, int y, 
			int left, int top, int width, int height)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - left, y - top, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
	/**
	 * Draws a filled triangle one pixel line at a time, widths growing by 2. Example: range 3 UP
	 * draws rows 1, 3 and 5 pixels wide going down from y, which puts the point at the top. DN, LF
	 * and RT build the same shape facing other ways.
	 */
	public static void drawArrow(Graphics g, int dir, int range, int x, int y)
	{
		int dotx = 1;
		int doty = 1;
		if (dir == UP)
			for (int k = 0; k < range; k++, y += doty)
				g.fillRect(x - k * dotx, y, 1 + 2 * k * dotx, doty);
		if (dir == DN)
			for (int k = range - 1; k >= 0; k--, y += doty)
				g.fillRect(x - k * dotx, y, 1 + 2 * k * dotx, doty);
		if (dir == LF)
			for (int k = 0; k < range; k++, x += dotx)
				g.fillRect(x, y - k * doty, dotx, 1 + 2 * k * doty);
		if (dir == RT)
			for (int k = range - 1; k >= 0; k--, x += dotx)
				g.fillRect(x, y - k * doty, dotx, 1 + 2 * k * doty);
	}
	/**
	 * Word-wraps text to lineW pixels by putting newlines into a copy of the text. Width counting
	 * restarts at each existing newline.
	 */
	public static String parseString(String text, int lineW, Font font)
	{
		StringBuffer buffer = new StringBuffer(text);
		// length of the buffer
		int bufferlen = buffer.length();
		// attributes
		int lineBreak = -1, cLen = 0;
		// iterate
		for (int c = 0; c < bufferlen; )
		{
			char ch = buffer.charAt(c);
			// increment line width
			cLen += font.charWidth(ch);
			// line break
			if (ch == '\n')
			{
				c++;
				lineBreak = -1;
				cLen = 0;
				continue;
			}
			// test for line break
			if (ch == ' ')
				lineBreak = c;
			// if length exceeds the maximum
			if (cLen > lineW)
			{
				cLen = 0;
				// if there was a line break
				if (lineBreak > 0)
				{
					// replace line break by newline
					buffer.setCharAt(lineBreak, '\n');
					// and start processing from next char
					c = lineBreak + 1;
					lineBreak = -1;
					continue;
				}
				else
				{
					// force line break before c
					buffer.insert(c, '\n');
					bufferlen++;
					// and start processing from next char
					c++;
					continue;
				}
			}
			c++;
		}
		return buffer.toString();
	}
	public static String[] parseText(String text, int lineW, Font font)
	{
		// Wraps first, then splits at every newline, so n newlines give n + 1 lines. A trailing
		// newline gives an empty last line.
		text = parseString(text, lineW, font);
		// calculate number of linebreaks
		int num_lines = BaseCanvas.countChar(text, '\n') + 1;
		String[] lines = new String[num_lines];
		int curpos = 0, linebreakpos = 0;
		for (int i = 0; i < num_lines; i++)
		{
			linebreakpos = text.indexOf('\n', curpos);
			if (linebreakpos < 0)
				linebreakpos = text.length();
			lines[i] = text.substring(curpos, linebreakpos);
			curpos = linebreakpos + 1;
		}
		return lines;
	}

	// ---------- form event handler ----------
	public void commandAction(Command command, Displayable form)
	{
		// if event is caused by background form
		if (form != BaseCanvas.currentScreen)
			return;
		if (form == formEnterName && command == commandOK)
		{
			String name = formEnterName.getText().trim();
			// An empty name keeps the name screen open and fills in the last saved name. A valid
			// name adds the score, shows the table and saves record 3.
			if (name.length() == 0)
				formEnterName.setText(scoresLast, 10);
			else
			{
				scoresAdd(name, game.m_nScore, game.m_nLevel);
				scores.show();
				rs_write(3, 0);
			}
		}
		else if (form == formEnterName && command == commandDELETE)
		{
			if (!formEnterName.backspace())
				menuMain.show();
		}
		else if (form == menuMain && command == commandEXIT)
		{
			stopSound();
			menuExit.setSelected(0);
			menuExit.show();
		}
		else if (form == menuMain && command == commandSELECT)
		{
			stopSound();
			switch (((ListMenu) form).getSelectedIndex())
			{
			case 1:
				menuOptions.setSelected(0);
				menuOptions.show();
				break;
			case 4:
				menuExit.setSelected(0);
				menuExit.show();
				break;
			case 2:
				scores.show();
				break;
			case 3:
				menuInstructions.setSelected(0);
				menuInstructions.show();
				break;
			case 0:
				// Bit 1 of the game flags picks the two-item menu, with the second item selected.
				// The one-item menu is used otherwise.
				menuNewGame = (game.m_nFlags & 1) > 0 ?
						menuNewGame2 : menuNewGame1;
				menuNewGame.show();
				if (menuNewGame == menuNewGame2)
					menuNewGame.setSelected(1);
				break;
			}
		}
		else if (form == menuNewGame && command == commandSELECT)
		{
			switch (((ListMenu) form).getSelectedIndex())
			{
			case 0:
				// new game
				game.changeScreen(1014);
				break;
			case 1:
				// continue
				// game has already been saved, so load again
				try
				{
					// The saved game is reloaded from record 2 before play resumes. A read failure
					// is ignored and play continues with the current state.
					game.loadState(m_rs.getRecord(2));
				}
				catch (Exception ex)
				{
				}
				game.changeScreen(1016);
				game.m_nFlags &= ~0x10;
				break;
			}
		}
		else if (form == menuInstructions && command == commandSELECT)
		{
			switch (((ListMenu) form).getSelectedIndex())
			{
			case 0:
				formControls.show();
				break;
			case 1:
				formRules.show();
				break;
			case 2:
				formTricks.show();
				break;
			}
		}
		else if (form == menuOptions && command == commandSELECT)
		{
			if (((ListMenu) form).getSelectedIndex() == 1)
				formAbout.show();
			else
			{
				toggleOptions(((ListMenu) form).getSelectedIndex());
				menuOptions.needsRepaint = true;
			}
		}
		else if ((form == menuNewGame || form == menuOptions
				|| form == menuInstructions)
				&& command == commandBACK)
			menuMain.show();
		else if (form == scores && command == commandDONE)
			menuMain.show();
		else if ((form == formControls || form == formRules || form == formTricks)
				&& command == commandDONE)
			menuInstructions.show();
		else if (form == formAbout && command == commandDONE)
			menuOptions.show();
		else if (form == menuExit)
		{
			if (command == commandSELECT && ((ListMenu) form).getSelectedIndex() == 0)
				terminate();
			else
				menuMain.show();
		}
		else if (form == game.m_pCanvas)
		{
			// Priority 1 commands map to one game key and all others to the second.
			if (command != null)
			{
				game.handleKey(command.getPriority() == 1 ? 10005
						: 10006);
			}
		}
		else if (form == menuExitGame)
		{
			if (command == commandSELECT && ((ListMenu) form).getSelectedIndex() == 0)
				game.changeScreen(1011);
			else
				game.resumeGame();
		}
		else if (form == formGameSaved)
			menuMain.show();
		else if (form == formUnlock)
		{
			game.changeScreen(game.m_nLevel == 30 ?
					1012 : 1016);
		}
	}
	/**
	 * Returns 0 to 255. The -1 from end of stream or a read error becomes 255.
	 */
	public static int rk_read_ubyte(InputStream is)
	{
		int val = -1;
		try
		{
			val = is.read();
		}
		catch (Exception e)
		{}
		return rk_ubyte2int(val);
	}
	public static int rk_read_uword(InputStream is)
	{
		// Reads two bytes as a big-endian unsigned 16-bit value.
		return rk_read_ubyte(is)*256 + rk_read_ubyte(is);
	}
	public static int rk_ubyte2int(int val)
	{
		if (val < 0)
			val += 256;
		return val;
	}
	public static void rk_draw_string(Graphics g, String str, int y)
	{
		g.drawString(str, 
				BaseCanvas.screenWidth / 2, y,
				Graphics.HCENTER | Graphics.TOP);
	}
	/**
	 * Reads four bytes big-endian. A value of 2^31 or more comes out negative as an int.
	 */
	public static int rk_read_ulong_buf(byte[] buf, int offset)
	{
		return	((((((rk_ubyte2int(buf[offset++]) << 8) +
					rk_ubyte2int(buf[offset++])) << 8) +
					rk_ubyte2int(buf[offset++])) << 8) +
					rk_ubyte2int(buf[offset++]));
	}
	private static final int CRC32_POLYNOMIAL = 0xEDB88320; 
	private static int[] CRCTable = null; 
	/**
	 * Uses the table-driven reflected CRC-32 with the standard polynomial. The table is built on
	 * the first call. The result skips the final inversion, so callers apply ~ themselves.
	 */
	public static int crc32(byte[] b, int offset, int len)
	{
		// calculate crc_table
		if (CRCTable == null)
		{
			int crc;
			CRCTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				crc = n;
				for (int k = 8; k > 0; k--)
				{
					if ((crc&1) == 1)
						crc = (crc>>>1) ^ CRC32_POLYNOMIAL;
					else
						crc = crc>>>1;
				}
				CRCTable[n] = crc;
			}
		}
		// and compute crc
		int crc = 0xFFFFFFFF;
		while (len-- != 0)
			crc = ((crc >>> 8) & 0x00FFFFFF) ^
				CRCTable[(crc ^ b[offset++]) & 0xFF];
		return crc;
	}

	// ---------- persistance storage routines ----------

	private void rs_read() throws Exception
	{
		// read options, saved game and scores from persistant storage;
		// if there is no record in recordstore
		// then we have to create it ourselves
		m_rs = RecordStore.openRecordStore("rs", true);
		// In an empty store the three records are created in order, so they get IDs 1, 2 and 3,
		// which rs_write and the continue option depend on. Defaults are sound on and two
		// characters unlocked.
		if (m_rs.getNumRecords() == 0)
		{
			// create records
			rs_dataOptions = new byte[4];
			rs_dataOptions[0] = 1;
			rs_dataOptions[1] = 1;
			rs_dataOptions[2] = 2;
			// add newly created record to storage
			m_rs.addRecord(rs_dataOptions, 0, rs_dataOptions.length);
			byte[] temp = game.saveState(false);
			m_rs.addRecord(temp, 0, temp.length);
			temp = scoresSave();
			m_rs.addRecord(temp, 0, temp.length);
		}
		else
		{
			rs_dataOptions = m_rs.getRecord(1);
			game.loadState(m_rs.getRecord(2));
			scoresLoad(m_rs.getRecord(3));
		}
	}

	/**
	 * Replaces one record with fresh data: 1 for options, 2 for the saved game (forSaving nonzero
	 * is passed to saveState as true), 3 for scores. Nothing is written before the store is
	 * opened, and write errors are ignored.
	 */
	void rs_write(int recordNum, int forSaving)
	{
		byte[] value = null;
		switch (recordNum)
		{
		case 1:
			value = rs_dataOptions;
			break;
		case 2:
			value = game.saveState(forSaving != 0);
			break;
		case 3:
			value = scoresSave();
			break;
		}

		try
		{
			if (value != null && m_rs != null)
				m_rs.setRecord(recordNum, value, 0, value.length);
		}
		catch (Exception ex)
		{
		}
	}
}
