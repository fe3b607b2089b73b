import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game loop on its own thread. Each pass updates, dispatches on screenState, repaints and
 * then waits out the rest of the frame.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	static Unit player; // 主角

	// 各段长度，tierIndex按累计值查找所在段
	static final int[] tierSizes = {7, 3, 3, 3, 6, 4, 6, 3};
	static final int[] next_x = {32, 48, 67, 32, 47, 65, 48},
	next_y = {48, 37, 46, 81,61, 82, 115 },
	next_s = {13, 15, 14, 14, 17, 16, 15 },
	next_d = {13, 15, 14, 19, 19, 16, 15 };
	private static int loadStep;

	private static Vector messages;
	/**
	 * Entries of -1 give empty cells in the store menu.
	 */
	static final byte[] storeIconIndices = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
	static byte screenState; // 当前屏幕状态值
	static final byte STATE_PAUSE = 9;
	public static final int FLAG_BIT = 0x4000;

	private Thread gameThread; // 主线程
	public static int frameCounter; // 帧刷新间隔时间
	static ResourceLoader dataLoader; // 当前关卡数据读取引擎
	static ResourceLoader imageLoader; // 图片数据读取引擎
	Image[] doorImages;
	Image backgroundImage;
	public Image[] frameImages;
	public Image[] iconImages;
	Image backgroundImage3;
	Image adImage = null;
	Image helpImage;
	static Image backgroundImage2 = null;
	int loadPhase;
	int introMode;
	public static byte[] flags = new byte[4];

	public static byte[] cacheBuffer;
	static Vector units = new Vector();
	static Vector effects = new Vector();
	int cameraX, cameraY; // 游戏画面坐标
	String playerName;
	int[] valueTable;
	int tileWidth, tileHeight;

	// 图片缓存
	static byte cacheCount;
	static byte CACHE_SIZE = 20;
	static String[] cacheKeys = new String[CACHE_SIZE];
	static Image[][] cacheImages = new Image[CACHE_SIZE][1];

	int tickCount;
	int messageTimer;
	String sceneName = null;
	String inputText;
	String blankText = new String(" ");

	int savedHealth;
	int moveSteps;
	int cellOffsetX;
	int cellOffsetY;
	int flashTimer;
	int hitCounter;
	byte savedLevelFlag;

	static byte[] armData;
	String[] armKeys;
	String[] armValues;
	static byte[] flagBuffer;
	String[] levelNames;
	String[] shopItems;
	Image[] numberImages;
	public static int shopCursor;
	String playerName2;
	String[] saveNames; // 游戏人物名称游戏列表
	String spaceText = " ";
	String spaceText2 = " ";
	int cameraX2;
	int cameraY2;
	int lastDirection = -1;

	static byte[] cacheA;
	static byte[] cacheB;
	static byte equipSlotCount = 7;
	static byte[] bufferA = new byte[equipSlotCount];
	static byte[] bufferB = new byte[equipSlotCount];
	int nextLevelExp;
	static byte[] itemCooldowns;
	Menu mainMenu2;
	Menu introScreen;
	int durationMs, elapsedMs;

	public static Vector itemList; // 游戏道具
	public static int activeIndex;

	boolean updateSuspended;
	boolean firstLoad = true;
	Image logoImage;
	Image titleImage;
	Image splashImage;

	public void removeSaveSlot(String name){
		try{
			int kept=0;
			String entry;
			int count;
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			if ((count = rs.getNumRecords()) <= 0){
				rs.closeRecordStore();
				return;
			}
			// The list is rebuilt without the entry whose second space-separated field equals
			// name. Records are read by 1-based id before the whole store is deleted and
			// rewritten.
			saveNames = new String[count-1];
			ByteArrayInputStream bais = null;
			DataInputStream dis=null;
			for (int i = 0; i < count; i++)
			{
				byte[] data = rs.getRecord(i + 1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				entry = dis.readUTF();
				dis.close();
				bais.close();
				if (!parseField(entry, 1, " ").equals(name))
					saveNames[kept++] = entry;
			}
			rs.closeRecordStore();
			// The store is deleted before it is rewritten. If a later step throws, the old index
			// is gone.
			RecordStore.deleteRecordStore("RLS");
		} catch(Exception e){
		}
		try{
			RecordStore rs2 = RecordStore.openRecordStore("SCENE"+name, true);
			if (rs2.getNumRecords() <= 0)
			{
				rs2.closeRecordStore();
			}
			else
			{
				rs2.deleteRecord(1);
				rs2.closeRecordStore();
				RecordStore.deleteRecordStore("SCENE"+name);
			}
		}
		catch(Exception ex){
		}
		try{
			RecordStore.openRecordStore("ROLE"+name, true).closeRecordStore();
			RecordStore.deleteRecordStore("ROLE"+name);
		}
		catch(Exception ex){
		}
		// The index is recreated from the kept entries, in their original order.
		try{
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			for (int i = 0; i<saveNames.length; i ++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 输出流字节数组
				DataOutputStream dos = new DataOutputStream(baos); // 输出流
				dos.writeUTF(saveNames[i]);
				byte[] temp = baos.toByteArray();
				rs.addRecord(temp, 0, temp.length);
				dos.close();
				baos.close();
			}
			rs.closeRecordStore();
		} catch(Exception e){
		}
	}

	/**
	 * After the first call, each call reopens /oe.pak. Every image is loaded only while its field
	 * is null, so repeat calls do not reload them.
	 */
	public void loadImages(){
		if (!firstLoad){
			dataLoader = new ResourceLoader("/oe.pak", true);
		} else {
			firstLoad = false;
		}
		if (adImage == null){
			adImage = dataLoader.loadImage("/m.png");
		}

		if (backgroundImage2 == null){
			backgroundImage2 = dataLoader.loadImage("/mbg.png");
		}

		if (numberImages == null){
			numberImages = splitFrames(dataLoader.loadImage("/a.png"), 16, 16);
		}

		if (iconImages == null){
			iconImages = splitFrames(dataLoader.loadImage("/q.png"), 28, 28);
		}

		if (backgroundImage3 == null){
			backgroundImage3 = dataLoader.loadImage("/bar.png");
		}

		if (helpImage == null){
			helpImage = dataLoader.loadImage("/ad.png");
		}

		if(doorImages==null)
		{
			doorImages = splitFrames(dataLoader.loadImage("/r.png"),8,8);
		}

		loadPhase = 0;
		// Setting state 101 moves the loop out of case 100.
		screenState = 101;

		if (overlayScene != null)
		{
			if (flags[0]==1)
			{
				overlayScene.play(true);
			}
			else
			{
				overlayScene.stop();
			}
		}
	}

	public void run(){
		long stamp;
		while (true)
		{
			stamp = System.currentTimeMillis();

			// The state dispatch, the tick counters and the repaint still run while updates are
			// suspended.
			if (!updateSuspended){
				updateFrame();
			}
			tickCount++;
			messageTimer++;

			switch (screenState)
			{
				case 11:
				{
					updateRadar();
					// Stamina is added every 8th tick and mana every 3rd tick.
					if (tickCount % 8 == 0)
					{
						addStamina(player.velocityX + 1);
					}
					if (tickCount % 3 == 0)
					{
						addMana(player.elapsed / 10 + 1);
					}
					Effect li;
					// Finished effects are removed in place. The element shifted into slot i is
					// not updated until the next frame.
					for (int i = 0; i < effects.size(); i++)
					{
						li = (Effect) effects.elementAt(i);
						if (li.finished)
						{
							effects.removeElementAt(i);
							System.gc();
						}
						else
						{
							li.update();
						}
					}
					Unit lb;
					// Index 0 is skipped here.
					for (int i = 1; i < units.size(); i++)
					{
						lb = (Unit) units.elementAt(i);
						if (isOnScreen(lb))
						{
							updateUnit(lb);
						}
					}
					break;
				}
				case 14:
					elapsedMs += frameCounter;
					mainMenu2.update();
					if (elapsedMs >= durationMs)
					{
						toggleScreenState();
					}
					break;
				case 45:
				{
					try{
						// This state blocks the loop for two seconds per frame.
						Thread.sleep(2000L);
					} catch(Exception e){
					}
					break;
				}
				case 100:
				{
					// The frames are reloaded on every tick in this state. Tick 50 performs the
					// one-time switch into loadImages.
					frameImages = splitFrames(imageLoader.loadImage("/mf.png"), 16, 16);
					if (tickCount == 50)
					{
						logoImage = null;
						titleImage = null;
						splashImage = null;
						loadImages();
					}
					break;
				}
				case 102:
				{
					if (introMode==2 || introMode == 0)
					{
						introScreen.update();
					}
					break;
				}
			}
			if (screenState != -1) {
				repaintNow();
			}
			// Busy-yields until frameCounter milliseconds have passed since the frame started.
			while(System.currentTimeMillis() - stamp < frameCounter){
				Thread.yield();
			}
		}
	}

	public void drawImageIfPresent(Graphics g, Image image, int x, int y)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}

	// 按角度(90/180/270)或水平翻转(8192)绘制图片
	public void drawRotatedImage(Graphics g, Image source, int x, int y, int angle)
	{
		int transform=0;
		switch(angle)
		{
			case 90:
				transform = Sprite.TRANS_ROT270;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			case 270:
				transform = Sprite.TRANS_ROT90;
				break;
			case 8192:
				transform = Sprite.TRANS_MIRROR;
				break;
		}
		// A new transformed image is created on every call. Angles other than the four listed draw
		// untransformed.
		source = Image.createImage(source, 0, 0, source.getWidth(),source.getHeight(), transform);
		g.drawImage(source,x,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Returns the tier whose cumulative size first exceeds value. The running totals are 7, 10,
	 * 13, 16, 22, 26, 32, 35, so value 12 falls in tier 2. Negative values give 0, and 35 or more
	 * gives -1.
	 */
	public int tierIndex(int value) {
		for (int i = 0, sum = 0; i < tierSizes.length; i++)
			if ((sum += tierSizes[i]) > value) return i;
		return -1;
	}

	private Menu buildItemMenu(int index)
	{

		Menu b;
		if (index == 0){
			b=new Menu(selectImages(cacheA), SCREEN_WIDTH / 2 + 2, 30, 5, 3);
			b.stateArray=cacheB;
		} else {
			b=new Menu(selectImages(storeIconIndices), SCREEN_WIDTH / 2 - 62, 30, 5, 3);
		}
		b.cellWidth = 17;
		b.cellHeight = 17;
		b.columns = 1;
		b.wrapAround = false;
		b.scrollable = false;

		b.rebuild();
		b.active = true;
		b.layout();
		return b;
	}

	private Menu buildEquipMenu()
	{

		Menu b = new Menu(selectImages(bufferA), 0, 0, equipSlotCount, 1);
		b.stateArray=bufferB;
		b.setBounds(next_x, next_y, next_s, next_d);
		b.wrapAround = false;
		b.scrollable = false;
		b.setEnabled(true);
		b.active = true;
		b.closable = true;
		b.layout();
		return b;
	}

	/**
	 * Negative indices leave a null image in that cell.
	 */
	private Image[] selectImages(byte[] selected)
	{
		Image[] images = new Image[selected.length];
		for (int i = 0; i < images.length; i++)
		{
			if (selected[i] >= 0)
			{
				images[i] = numberImages[selected[i]];
			}
		}
		return images;
	}

	/**
	 * The outline colour is drawn at the four 1-pixel offsets, then the text colour on top.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outline, int color){
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP|Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP|Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * A trailing newline is appended so the last line is always emitted. Empty text yields one
	 * empty line.
	 */
	public static String[] wrapText(String text, int width)
	{
		int lineCount=0, lineStart=0, lineWidth=0, length=0;
		Vector vector = new Vector();
		text += '\n';
		length = text.length();
		for (int i = 0; i < length; i++){
			lineWidth += smallFont.charWidth(text.charAt(i));
			if (lineWidth >= width || text.charAt(i) == '\n'){
				// On overflow, character i is not included in this line and starts the next one.
				vector.addElement(new String(text.substring(lineStart, i)));
				lineStart = i;
				if (text.charAt(i) == '\n'){
					lineStart++;
				}
				lineCount++;
				lineWidth = 0;
			}
		}
		String[] strings = new String[vector.size()];
		for (int i = 0; i < strings.length; i++){
			strings[i] = (String) vector.elementAt(i);
		}
		return strings;
	}

	public void initGame(boolean resumeSave)
	{
		Effect.imageCache[4]=loadImageSet(imageLoader, "/m6.png",Effect.xTable[4],Effect.yTable[4],true,false);

		resetSession("");

		cacheBuffer=dataLoader.loadBytes("/x.spr");
		player = new Unit(0, 0);
		player.owner = 1;

		nextLevelExp = calcLevelExp();

		armData = dataLoader.loadBytes("/arm.g");
		// The entry count is a big-endian unsigned 16-bit value in the first two bytes.
		int armCount=armData[0] << 8 | armData[1] & 255;

		armKeys = new String[armCount];
		armValues = new String[armCount];
		parseKeyValues("/arm.ini",armCount,armKeys,armValues);

		flagBuffer = dataLoader.loadBytes("/sk.g");
		int skillCount = flagBuffer[0] << 8 | flagBuffer[1] & 255;

		levelNames=new String[skillCount];
		shopItems=new String[skillCount];
		parseKeyValues("/sk.ini",skillCount,levelNames,shopItems);

		cameraY=0;
		cameraX=0;
		lastDirection=-1;
		cameraY2=-1;
		cameraX2=-1;

		// cacheA/bufferA use -1 for an empty cell, which selectImages leaves as null.
		itemCooldowns = new byte[skillCount];
		cacheA = new byte[30];
		cacheB = new byte[30];
		int index;
		for (index = 29; index >= 0; index--)
		{
			cacheA[index] = -1;
			cacheB[index] = 0;
		}

		for (index = equipSlotCount-1; index >= 0; index--)
		{
			bufferA[index] = -1;
			bufferB[index] = 0;
		}

		for (index = skillCount - 1; index >= 0; index--)
		{
			itemCooldowns[index]=0;
		}
		// Indices 0 and 2 are written directly, so skillCount must be at least 3.
		itemCooldowns[0]=1;
		itemCooldowns[2]=1;

		shopCursor=2;
		screenState=13;
		repaintNow();


		resetState();

		if (resumeSave){
			RecordStore recordStore;
			try {
				recordStore = RecordStore.openRecordStore("ROLE" + playerName2, true);
				if (recordStore.getNumRecords() <= 0){
					activeIndex = 3;
					recordStore.closeRecordStore();
					return;
				}
				activeIndex = 5;
				messages.removeAllElements();
				blankText = " ";
				resetSession("");
				repaintNow();
				ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(byteIn);

				// The read order here must match the write order in saveGame field by field, or
				// every later field shifts. lastDirection is read twice, and the second read is
				// the value kept.
				short slotCount = dis.readShort();
				for (int i = 0; i < slotCount; i++)
				{
					((ItemSlot) itemList.elementAt(i)).count = dis.readInt();
				}

				cameraX = dis.readShort();
				cameraY = dis.readShort();

				player.velocityX = dis.readShort();
				player.velocityY = dis.readInt();
				player.maxMagic = dis.readInt();
				nextLevelExp = dis.readInt();

				player.hp = dis.readInt();
				player.maxHp = dis.readInt();
				player.magic = dis.readInt();
				player.boundWidth = dis.readInt();
				player.attackMin = dis.readInt();
				player.attackMax = dis.readInt();
				player.posX = dis.readShort();
				player.posY = dis.readShort();
				player.offsetX = dis.readShort();
				player.screenX = dis.readShort();

				player.stateCode = dis.readByte();
				player.maxSpeed = dis.readInt();
				player.boundHeight = dis.readInt();
				player.cooldown = dis.readShort();
				player.level = dis.readShort();
				player.rewardGold = dis.readShort();
				player.elapsed = dis.readShort();
				player.idleTimer = dis.readShort();
				player.hitFlashTimer = dis.readShort();

				player.maxRange = dis.readByte();
				lastDirection = dis.readByte();
				shopCursor = dis.readByte();

				for (int i = 0; i < skillCount; i++)
				{
					itemCooldowns[i] = dis.readByte();
				}

				for (int i = 0; i < 30; i++)
				{
					cacheA[i] = dis.readByte();
					cacheB[i] = dis.readByte();
				}
				restoreFlags();

				for (int i = 0; i < equipSlotCount; i++)
				{
					bufferA[i] = dis.readByte();
					bufferB[i] = dis.readByte();
				}

				// Each string is a one-byte length followed by that many bytes, as saveGame writes
				// it. The second string is read into sectionName and passed to loadSection with a
				// "6" prefix.
				byte[] array=new byte[dis.readByte()];
				dis.read(array);
				inputText = new String(array);

				array = new byte[dis.readByte()];
				dis.read(array);
				String sectionName = new String(array);

				// These are snapshots of the values just read, taken before the reads below and
				// before loadSection runs.
				savedHealth = cameraX;
				moveSteps = cameraY;
				cellOffsetX = player.posX;
				cellOffsetY = player.posY;
				flashTimer = player.offsetX;
				hitCounter = player.screenX;
				savedLevelFlag = player.stateCode;

				cameraX2 = dis.readShort();
				cameraY2 = dis.readShort();
				lastDirection = dis.readByte();

				array = new byte[dis.readByte()];
				dis.read(array);
				spaceText = new String(array);

				array = new byte[dis.readByte()];
				dis.read(array);
				spaceText2 = new String(array);

				loadStep = 0;
				loadSection("M" + inputText);
				loadSection("6" + sectionName);

				dis.close();
				byteIn.close();
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			activeIndex = 3;
		}
		else
		{
			loadStartScreen(imageLoader, "/start.s");
			activeIndex = 3;
		}

		player.selectedIndex = shopCursor;
		backgroundImage = frameImages[0];
	}

	/**
	 * Fields are separated by commas and alternate key, value. Text after the last comma is
	 * ignored, so every field needs a trailing comma. count is not used.
	 */
	private void parseKeyValues(String fileName,int count, String[] keys, String[] values)
	{
		String content = dataLoader.loadText(fileName);
		int start=0,fields=0;
		int keyIndex=0,valueIndex=0;
		int length = content.length();
		for(int per=0;per<length;per++)
		{
			if (content.charAt(per)==',')
			{
				if (fields%2==0)
				{
					keys[keyIndex++]=new String(content.substring(start,per));
				}
				else
				{
					values[valueIndex++]=new String(content.substring(start,per));
				}
				fields++;
				start=per+1;
			}
		}
	}

	public void saveGame(){
		updateRecord(playerName2 + " " + player.velocityX + "\u7ea7", playerName2);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Every field written here is read back in the same order by initGame. Adding,
			// removing or resizing a field means changing both methods together.
			dos.writeShort(itemList.size());
			for (int i = 0, len = itemList.size(); i < len; i++)
			{
				dos.writeInt(((ItemSlot) itemList.elementAt(i)).count);
			}

			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(player.velocityX);
			dos.writeInt(player.velocityY);
			dos.writeInt(player.maxMagic);
			dos.writeInt(nextLevelExp);

			dos.writeInt(player.hp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.magic);
			dos.writeInt(player.boundWidth);
			dos.writeInt(player.attackMin);
			dos.writeInt(player.attackMax);
			dos.writeShort(player.posX);
			dos.writeShort(player.posY);
			dos.writeShort(player.offsetX);
			dos.writeShort(player.screenX);
			dos.writeByte(player.stateCode);
			dos.writeInt(player.maxSpeed);
			dos.writeInt(player.boundHeight);
			dos.writeShort(player.cooldown);
			dos.writeShort(player.level);
			dos.writeShort(player.rewardGold);
			dos.writeShort(player.elapsed);
			dos.writeShort(player.idleTimer);
			dos.writeShort(player.hitFlashTimer);
			dos.writeByte(player.maxRange);
			dos.writeByte(lastDirection);
			dos.writeByte(shopCursor);

			for (int per = 0, len = itemCooldowns.length; per < len; per++)
			{
				dos.writeByte(itemCooldowns[per]);
			}

			for (int i = 0; i < 30; i++)
			{
				dos.writeByte(cacheA[i]);
				dos.writeByte(cacheB[i]);
			}

			for (int i = 0; i < equipSlotCount; i++)
			{
				dos.writeByte(bufferA[i]);
				dos.writeByte(bufferB[i]);
			}

			// The length prefix is a single byte, and the reader uses it as a byte count.
			dos.writeByte(inputText.length());
			dos.write(inputText.getBytes());
			dos.writeByte(playerName.length());
			dos.write(playerName.getBytes());

			dos.writeShort(cameraX2);
			dos.writeShort(cameraY2);
			dos.writeByte(lastDirection);
			dos.writeByte(spaceText.length());
			dos.write(spaceText.getBytes());
			dos.writeByte(spaceText2.length());
			dos.write(spaceText2.getBytes());

			// The store holds one record. Record 1 is overwritten when present, and created
			// otherwise.
			RecordStore rs = RecordStore.openRecordStore("ROLE" + playerName2, true);
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			}
			else
			{
				rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
		}

	}

	public void clearCache2()
	{
		units.removeAllElements();
		// The references are dropped before gc so the old arrays can be collected before the new
		// ones are allocated.
		cacheKeys = null;
		cacheImages =  null;
		System.gc(); // 呼出系统垃圾处理
		cacheKeys = new String[CACHE_SIZE];
		cacheImages = new Image[CACHE_SIZE][1];
		cacheCount = 0;
	}

	/**
	 * Frames are cached by file name, and a hit returns the same array. Only clearCache2 resets
	 * cacheCount.
	 */
	public  Image[] loadImageSet(ResourceLoader loader, String fileName,int xlength,int ylength,boolean allowDir,boolean allowWay)
	{
		int b = -1;
		for (int i = 0; i < cacheCount; i++)
		{
			if (fileName.compareTo(cacheKeys[i]) == 0)
			{
				b = i;
				break;
			}
		}
		if (b == -1)
		{
			// The key is stored before loading, and cacheCount is only advanced after the frames
			// are built.
			cacheKeys[cacheCount] = fileName;
			Image image = loader.loadImage(fileName);
			cacheImages[cacheCount] = splitFrames(image, xlength, ylength);
			// With allowDir the array is 4c long. It holds the original frames, then ROT270,
			// ROT180 and ROT90 copies, each block c long. allowDir takes precedence over allowWay.
			if(allowDir)
			{
				Image[] tialst=new Image[cacheImages[cacheCount].length*4];
				int c=cacheImages[cacheCount].length;
				for(int i=0;i<c;i++)
				{
					tialst[i]=cacheImages[cacheCount][i];
					tialst[c+i]=Image.createImage(tialst[i], 0, 0, xlength, ylength, Sprite.TRANS_ROT270);
					tialst[c+c+i]=Image.createImage(tialst[i], 0, 0, xlength, ylength, Sprite.TRANS_ROT180);
					tialst[c+c+c+i]=Image.createImage(tialst[i], 0, 0, xlength, ylength, Sprite.TRANS_ROT90);
				}
				cacheImages[cacheCount]=tialst;
				tialst=null;
			}
			else if(allowWay)
			{
				// With allowWay the array is 2c long: the original frames, then mirrored copies.
				Image[] tialst=new Image[cacheImages[cacheCount].length*2];
				int c=cacheImages[cacheCount].length;
				for(int i=0;i<c;i++)
				{
					tialst[i]=cacheImages[cacheCount][i];
					tialst[c+i]=Image.createImage(tialst[i], 0, 0, xlength, ylength, Sprite.TRANS_MIRROR);
				}
				cacheImages[cacheCount]=tialst;
				tialst=null;
			}
			cacheCount++;
			return cacheImages[cacheCount-1];
		}
		else
		{
			return cacheImages[b];
		}
	}

	/**
	 * Any exception opening the store counts as having no records.
	 */
	private boolean recordStoreHasRecords(String recordStoreName)
	{
		RecordStore recordStore;
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.closeRecordStore();
				return true;
			}
			recordStore.closeRecordStore();
			return false;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * The cost of the next level depends on the current level (velocityX) and the previous
	 * requirement. Integer division truncates. For example, level 3 with nextLevelExp 1000 gives
	 * 1000*200/105 = 1904.
	 */
	public int calcLevelExp(){
		if (player.velocityX == 0){
			return 100;
		}
		if (player.velocityX == 1){
			return 400;
		}
		if (player.velocityX == 2){
			return 1000;
		}
		if (player.velocityX > 2 && player.velocityX < 7){
			return nextLevelExp * (200 - (player.velocityX - 3) * 10) / 105;
		}

		if (player.velocityX >= 7 && player.velocityX <= 10){
			return nextLevelExp * (170 - (player.velocityX - 6) * 8) / 105;
		}

		if (player.velocityX >= 11 && player.velocityX < 20){
			return nextLevelExp * (150 - (player.velocityX - 10) * 5) / 102;
		}

		if (player.velocityX >= 20 && player.velocityX < 30){
			return nextLevelExp * (130 - (player.velocityX - 19) * 2) / 105;
		}

		// Levels from 30 up grow 2% per level.
		return nextLevelExp * 102 / 100;
	}

	public void levelUp(){
		// calcLevelExp must run before velocityX is incremented, so it sees the level being left.
		player.velocityY = nextLevelExp;
		nextLevelExp = calcLevelExp();

		// Integer growth of 3%. Values up to 33 do not grow, since 33*103/100 = 33. 100 becomes
		// 103.
		player.maxHp = player.maxHp * (100+3) / 100;
		player.hp = player.maxHp;
		player.boundWidth = player.boundWidth * (100+3) / 100;
		player.magic = player.boundWidth;
		player.boundHeight = player.boundHeight * (100+5) / 100;
		player.maxSpeed = player.boundHeight;
		player.cooldown += 5;
		player.level++;
		player.velocityX++;

		// maxRange is capped at 100.
		if (player.maxRange > 100){
			player.maxRange = 100;
		}
		saveGame();
	}

	public void changeScene(String name){

		screenState = 13;
		sceneName = name;

		// Reloading the same name keeps the current loader and caches. screenState is still set to
		// 13.
		if (blankText.compareTo(name) == 0){
			return;
		}
		clearCache();
		clearCache2();
		dataLoader = null;
		System.gc();
		inputText = name;
		blankText = name;
		dataLoader = new ResourceLoader(name, true);

	}

	public final int healthRatio(){

		// A non-positive tile size returns 0 instead of dividing by it.
		if (tileWidth <= 0){
			return 0;
		}

		return Math.abs(cameraX) / tileWidth;
	}

	public final int energyRatio(){

		if (tileHeight <= 0){
			return 0;
		}

		return Math.abs(cameraY) / tileHeight;
	}
}
