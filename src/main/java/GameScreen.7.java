import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	byte[] collisionMap= null;

	static Vector effects= new Vector();
	byte bytesPerCell= 2;

	// camera
	int cameraX;
	int cameraY;

	// map size and data
	int columns;
	int mapRows;
	int tileWidth;
	int tileHeight;

	// collision state
	int checkedCell;
	boolean blockedFlag;
	boolean isEngaged;
	int chaseTimer;
	int lastCell;
	String currentMap= null;

	String blankText= new String(" ");

	// pieces
	int pieceCounter;
	int baseTurn;
	int cellOffsetX;
	int cellOffsetY;
	int LIST_CAPACITY= 5;
	int[] queueIds= new int[LIST_CAPACITY];
	int[] queueCounts= new int[LIST_CAPACITY];
	int lastKey;
	int emptyTile;

	// option toggles
	static final String[] onOffItems= {"\u5f00", "\u5173"};
	static final String[] optionLabels= {"\u97f3\u6548:", "\u5149\u5f71:", "\u63d0\u793a:"};
	public static byte[] flags= new byte[4];

	// game flow
	static byte screenState;
	byte currentState;
	public static final int FLAG_BIT= 16384;

	static ResourceLoader dataLoader;

	// status
	Image bottomIcon= null;
	public Image[] iconImages= null;
	Image backgroundImage3;
	int barHeight;
	Image[] numberImages;
	static byte[] cacheA;
	int defensePower;
	int magicPower;

	// image cache
	static Image mapBuffer;
	static Image overlayImage;
	Image[] enemyImages;

	static int[][] maskPixels= new int[3][1];
	static int[][] bufferPixels= new int[3][1];
	static int[] blockWidths= new int[3];
	static int[] blockHeights= new int[3];

	String[] cellNames= null;
	Menu mainMenu;
	Menu pauseMenu;
	Menu dialogPanel;
	Menu confirmMenu2;
	boolean bottomOpen;
	boolean firstRun2= true;

	static Vector activeEntities= new Vector();
	Menu mainMenu2;
	int durationMs;
	static String[] menuLabels;
	public static int activeIndex;
	static Unit player;
	public int offsetX;
	public int offsetY;

	/**
	 * Tints a block of blockWidths[rIndex] by blockHeights[rIndex] pixels read from src at (srcX +
	 * offsetX, srcY + offsetY). Returns null if any part of the block would fall off screen, and
	 * also whenever toImage is false, because the pixels are then drawn straight to graphics at
	 * (srcX, srcY).
	 */
	public static Image drawTintedBlock(Graphics graphics, Image src, Image dst, int srcX, int srcY, int offsetX, int offsetY, int alpha, int rIndex, boolean toImage, boolean flip)
	{
		Image image= null;
		if(srcX < 0 || srcY < 0 || srcX > GameCanvas.SCREEN_WIDTH - blockWidths[rIndex] - 1 || srcY > GameCanvas.SCREEN_HEIGHT - blockHeights[rIndex] - 1)
		{
			return null;
		}
		int[] buf= bufferPixels[rIndex];
		src.getRGB(buf, 0, blockWidths[rIndex], srcX + offsetX, srcY + offsetY, blockWidths[rIndex], blockHeights[rIndex]);
		int[] mask= maskPixels[rIndex];
		// Rounded down to a multiple of 10 so the ten-wide loop never indexes past the block. For
		// example, a 23x7 block has 161 pixels, so total is 160 and the last pixel keeps the
		// colour read by getRGB.
		int total= blockWidths[rIndex] * blockHeights[rIndex] / 10 * 10;

		// 分批处理像素，每批10个
		for(int i= 0; i < total; i+= 10)
		{
			// 处理当前批次的所有像素
			// 第1个像素
			if(mask[i] != GameCanvas.tickCount)
			{
				// The alpha argument is passed as tintPixel's mode; the per-pixel weight comes
				// from bits 16 and up of the mask word, of which tintPixel keeps only the low
				// byte.
				buf[i] = GameHolder.gameScreen.tintPixel(buf[i], alpha, mask[i] >> 16);
			}
			else
			{
				// A mask entry equal to the current tickCount makes the pixel fully transparent
				// instead of tinted.
				buf[i] = 0;
			}
			// 第2个像素
			if(mask[i + 1] != GameCanvas.tickCount)
			{
				buf[i + 1] = GameHolder.gameScreen.tintPixel(buf[i + 1], alpha, mask[i + 1] >> 16);
			}
			else
			{
				buf[i + 1] = 0;
			}
			// 第3个像素
			if(mask[i + 2] != GameCanvas.tickCount)
			{
				buf[i + 2] = GameHolder.gameScreen.tintPixel(buf[i + 2], alpha, mask[i + 2] >> 16);
			}
			else
			{
				buf[i + 2] = 0;
			}
			// 第4个像素
			if(mask[i + 3] != GameCanvas.tickCount)
			{
				buf[i + 3] = GameHolder.gameScreen.tintPixel(buf[i + 3], alpha, mask[i + 3] >> 16);
			}
			else
			{
				buf[i + 3] = 0;
			}
			// 第5个像素
			if(mask[i + 4] != GameCanvas.tickCount)
			{
				buf[i + 4] = GameHolder.gameScreen.tintPixel(buf[i + 4], alpha, mask[i + 4] >> 16);
			}
			else
			{
				buf[i + 4] = 0;
			}
			// 第6个像素
			if(mask[i + 5] != GameCanvas.tickCount)
			{
				buf[i + 5] = GameHolder.gameScreen.tintPixel(buf[i + 5], alpha, mask[i + 5] >> 16);
			}
			else
			{
				buf[i + 5] = 0;
			}
			// 第7个像素
			if(mask[i + 6] != GameCanvas.tickCount)
			{
				buf[i + 6] = GameHolder.gameScreen.tintPixel(buf[i + 6], alpha, mask[i + 6] >> 16);
			}
			else
			{
				buf[i + 6] = 0;
			}
			// 第8个像素
			if(mask[i + 7] != GameCanvas.tickCount)
			{
				buf[i + 7] = GameHolder.gameScreen.tintPixel(buf[i + 7], alpha, mask[i + 7] >> 16);
			}
			else
			{
				buf[i + 7] = 0;
			}
			// 第9个像素
			if(mask[i + 8] != GameCanvas.tickCount)
			{
				buf[i + 8] = GameHolder.gameScreen.tintPixel(buf[i + 8], alpha, mask[i + 8] >> 16);
			}
			else
			{
				buf[i + 8] = 0;
			}
			// 第10个像素
			if(mask[i + 9] != GameCanvas.tickCount)
			{
				buf[i + 9] = GameHolder.gameScreen.tintPixel(buf[i + 9], alpha, mask[i + 9] >> 16);
			}
			else
			{
				buf[i + 9] = 0;
			}
		}

		if(toImage)
		{
			image = Image.createRGBImage(buf, blockWidths[rIndex], blockHeights[rIndex], true);
		}
		else
		{
			graphics.drawRGB(buf, 0, blockWidths[rIndex], srcX, srcY, blockWidths[rIndex], blockHeights[rIndex], true);
		}
		return image;
	}

	/**
	 * Blends the pixel toward a tint chosen by mode, weighted by the low byte of alpha.
	 */
	public int tintPixel(int pixel, int mode, int alpha)
	{
		int red= (byte)(pixel >> 16) & 0xff;
		int green= (byte)(pixel >> 8) & 0xff;
		int blue= (byte)(pixel) & 0xff;
		int tintRed= 0;
		int tintGreen= 0;
		int tintBlue= 0;
		int orgAlpha= alpha & 0xff;
		// Weights below 5 give 0, a fully transparent pixel, rather than a nearly unchanged one.
		if(orgAlpha < 5)
		{
			return 0;
		}
		switch(mode)
		{
			// Any other mode leaves the tint at black, so the pixel is darkened by the weight.
			default:
				break;

			case 0:
				tintRed= red + 5;
				tintGreen= green + 100;
				tintBlue= blue + 10;
				break;

			case 1:
				tintRed= red + 5;
				tintGreen= green + 80;
				tintBlue= blue + 5;
				break;

			case 2:
				tintRed= red + 5;
				tintGreen= green + 5;
				tintBlue= blue + 80;
				break;

			case 3:
				tintRed= red + 30;
				tintGreen= green + 10;
				tintBlue= blue + 140;
				break;
		}

		// Clamping keeps each channel within 8 bits so the shifts below cannot spill into the
		// neighbouring channel.
		if(tintRed > 255)
		{
			tintRed= 255;
		}
		if(tintGreen > 255)
		{
			tintGreen= 255;
		}
		if(tintBlue > 255)
		{
			tintBlue= 255;
		}
		// The result is always opaque. Example: green 50 in mode 0 gives a tint of 150; at weight
		// 128, (150*128 + 50*127) / 255 = 100.
		return 0xff000000 | (tintRed * orgAlpha + red*(255 - orgAlpha)) / 255 << 16 | (tintGreen * orgAlpha + green*(255 - orgAlpha)) / 255 << 8 | (tintBlue * orgAlpha + blue*(255 - orgAlpha)) / 255 ;
	}

	public void paintStatus(Graphics g)
	{
		drawImageIfPresent(g, backgroundImage3 , 0, GameCanvas.SCREEN_HEIGHT - barHeight);

		if(defensePower >= 0 && cacheA[defensePower] >= 0)
		{
			g.drawImage(numberImages[cacheA[defensePower]], 99, GameCanvas.SCREEN_HEIGHT - barHeight / 2, Graphics.TOP|Graphics.LEFT);
		}

		if(magicPower >= 0 && cacheA[magicPower] >= 0)
		{
			g.drawImage(numberImages[cacheA[magicPower]], 118, GameCanvas.SCREEN_HEIGHT - barHeight / 2, Graphics.TOP|Graphics.LEFT);
		}

		// 经验计算
		int EXPLv= 100 * player.velocityY / calcLevelExp();

		if(EXPLv >= 100)
		{
			EXPLv= 100;
		}
		EXPLv= 36 * EXPLv / 100;
		if(EXPLv < 0)
		{
			EXPLv= 0;
		}
		g.setColor(16700015);
		g.fillRect(42, GameCanvas.SCREEN_HEIGHT - 14, EXPLv, 7);

		int y= iconImages[0].getHeight();
		// Fill height in pixels. Example: a 40 px icon at 30 of 60 hp gives 20.
		drawGauge(g, iconImages[0], y * player.hp / player.maxHp, 13);
		drawGauge(g, iconImages[1], y * player.magic / player.boundWidth, GameCanvas.SCREEN_WIDTH - iconImages[1].getWidth() - 13);

		g.drawImage(bottomIcon, 81, GameCanvas.SCREEN_HEIGHT - bottomIcon.getHeight() - 4, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws the gauge background, then the lower h pixels of the filled image.
	 */
	private void drawGauge(Graphics g, Image img, int h, int x)
	{
		int y= img.getHeight();
		drawImageIfPresent(g, iconImages[2], x, GameCanvas.SCREEN_HEIGHT - y);
		// The clip exposes only the bottom h rows of the filled image. It is reset to the full
		// screen because later drawing relies on that.
		g.setClip(x, GameCanvas.SCREEN_HEIGHT - h, img.getWidth(), y);
		drawImageIfPresent(g, img, x, GameCanvas.SCREEN_HEIGHT - y);
		g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	public void processMove(int speedLevel)
	{
		player.setDirection(speedLevel);
		int cell= cellIndex(player.posX + player.hitboxOffX + player.hitboxWidth / 2, player.posY + player.hitboxOffY + player.hitboxHeight / 2);
		int nameIndex= findCellIndex(cell);
		if(nameIndex != -1)
		{
			// The cell script runs only on entering a new cell while activeIndex is 5. Setting it
			// to 3 stops it from running again until something restores 5.
			if(lastCell != cell)
			{
				if(activeIndex == 5)
				{
					runScript(dataLoader, "/" + cellNames[nameIndex]);
					activeIndex = 3;
				}
			}
		}
		lastCell = cell;
		if(screenState == 11)
		{
			// In state 14's predecessor 11, maxSpeed drains by one per move while the fast step is
			// used. Above a fifth of boundHeight the step is 6, otherwise 4.
			if(this.player.maxSpeed > 0 && player.stepSize == 6)
			{
				this.player.maxSpeed--;
			}
			if(this.player.maxSpeed > (player.boundHeight/5))
			{
				player.stepSize= 6;
			}
			else
			{
				player.stepSize= 4;
			}
		}
		if(speedLevel <= 4)
		{
			player.speedLevel= speedLevel;
			if(canPlace(player))
			{
				moveView(speedLevel);
			}
		}
		else
		{
			// diagonal move: try each of the two component directions
			player.speedLevel= speedLevel;
			int len= player.dirPair.length;
			for(int i= 0; i < len; ++i)
			{
				player.setDirection(player.dirPair[i]);
				if(canPlace(player))
				{
					moveView(player.dirPair[i]);
				}
			}
			player.setFacing(player.speedLevel);
		}
	}

	public boolean canPlace(Unit pc)
	{
		// These three fields are outputs for the caller. checkedCell is left at the probe that
		// failed, or at the centre probe when all nine pass.
		checkedCell= -1;
		blockedFlag= false;
		isEngaged= false;
		int lvl= 0;
		int x= pc.posX + pc.hitboxOffX;
		int y= pc.posY + pc.hitboxOffY;
		int tmpX= pc.posX;
		int tmpY= pc.posY;
		int steps= pc.stepSize;

		if(pc.speedLevel > 4)
		{
			steps /= 2;
		}
 
		switch(pc.stateCode)
		{
			// down
			case 1:
			y+= steps;
			tmpY+= steps;
			break;

			// left
			case 2:
			x-= pc.stepSize;
			tmpX-= pc.stepSize;
			break;

			// up
			case 3:
			y-= steps;
			tmpY-= steps;
			break;

			// right
			case 4:
			x+= pc.stepSize;
			tmpX+= pc.stepSize;
			break;
		}

		// The whole sprite must stay strictly inside the map in pixels. Only team 0 clears
		// chaseTimer on leaving it.
		if(tmpX < 0 || tmpY < 0 || tmpX + pc.width >= columns * tileWidth || tmpY + pc.height >= mapRows * tileHeight)
		{
			if(pc.team == 0)
			{
				chaseTimer = -1;
			}
			return false;
		}

		// Nine probes: the four corners, the four edge midpoints and the centre of the hitbox at
		// its next position.
		int id= cellIndex(x + pc.hitboxWidth/2, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth/2, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x, y + pc.hitboxHeight);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		id= cellIndex(x + pc.hitboxWidth/2, y + pc.hitboxHeight/2);
		checkedCell= id;
		if(!isWalkable(id))
		{
			blockedFlag= true;
			return false;
		}
		boolean flag1= true;

		try
		{
			int i1= activeEntities.size();
			for(int k1= 0; k1 < i1; ++k1)
			{
				Unit pc2= (Unit)activeEntities.elementAt(k1);
				int l1 = Math.abs(pc2.posX - pc.posX) / tileWidth;
				int i2 = Math.abs(pc2.posY - pc.posY) / tileHeight;
				// Only units of another team within 2 tiles on both axes are tested for overlap.
				if(pc2.team != pc.team && l1 < 2 && i2 < 2)
				{
					if(pc2.isHitBy(x, y))
					{
						flag1= false;
					}
					else if(pc2.isHitBy(x + pc.hitboxWidth, y))
					{
						flag1= false;
					}
					else if(pc2.isHitBy(x, y + pc.hitboxHeight))
					{
						flag1= false;
					}
					else if(pc2.isHitBy(x + pc.hitboxWidth, y + pc.hitboxHeight))
					{
						flag1= false;
					}
					else if(pc2.isHitBy(x + pc.hitboxWidth/2, y + pc.hitboxHeight/2))
					{
						flag1 = false;
					}
					
					if(!flag1)
					{
						if(pc.owner != 1 && k1 == 0)
						{
							if(pc.hasShield && pc.hp > 0)
							{
								if(activeIndex == 5)
								{
									isEngaged= true;
									chaseTimer= pc.team;
									if(player.hp > 0)
									{
										runScript(dataLoader, pc.soundRes);
									}
									activeIndex= 3;
								}
							}
						}
						if(pc.owner == 1)
						{
							id= ((Unit)activeEntities.elementAt(k1)).team;
							chaseTimer= id;
							Unit pc3= findPieceById(id);
							if(pc3 != null && activeIndex == 5 && pc3.hasShield)
							{
								pc3.setDirection(player.stateCode);
								if(player.hp > 0)
								{
									runScript(dataLoader, pc3.soundRes);
								}
								activeIndex = 3;
								return false;
							}
						}
						return false;
					}
				}
			}

			return true;
		}
		catch(Exception exception)
		{
			// A failed lookup while scanning the units counts as room to move.
			return true;
		}
	}

	public void updateOptionLabels()
	{
		String val= onOffItems[0];
		// A flag of 0 shows the second item and any other value the first.
		if(flags[0] == 0)
		{
			val= onOffItems[1];
		}
		this.confirmMenu2.items[0]= optionLabels[0] + val;

		val= onOffItems[0];
		if(flags[1] == 0)
		{
			val= onOffItems[1];
		}
		this.confirmMenu2.items[1]= optionLabels[1] + val;

		val= onOffItems[0];
		if(flags[2] == 0)
		{
			val= onOffItems[1];
		}
		this.confirmMenu2.items[2]= optionLabels[2] + val;
	}

	public void randomlyTurn(Unit pc, int r)
	{
		int dir= 0;
		// Turns with roughly 1-in-r odds. r must not be 0.
		if((GameCanvas.random.nextInt()%r)==0)
		{
			dir= Math.abs(GameCanvas.random.nextInt()%4) + 1;
		}
		switch(dir)
		{
			default:
				break;

			case 1:
				pc.setFacing(1);
				break;
			case 2:
				pc.setFacing(2);
				break;
			case 3:
				pc.setFacing(3);
				break;
			case 4:
				pc.setFacing(4);
				break;
		}
	}

	public void stepAnimation(Unit pc)
	{
		if(pc.active && pc.alive)
		{
			switch(pc.stateCode)
			{
				// down
				case 1:
				// Moves without any collision check. The caller must have approved the step.
				pc.posY+= pc.stepSize;
				break;

				// left
				case 2:
				pc.posX-= pc.stepSize;
				break;

				// up
				case 3:
				pc.posY-= pc.stepSize;
				break;

				// right
				case 4:
				pc.posX+= pc.stepSize;
				break;
			}

			if(++pc.animFrame >= pc.animFrameCount)
			{
				pc.animFrame= 0;
			}
		}
	}

	public boolean isWalkable(int cellIndex)
	{
		try
		{
			// Cells are 2 bytes each after a 4-byte header. A first byte of 0 or any negative byte
			// blocks the cell, and an index outside the array counts as blocked through the catch.
			if(collisionMap[cellIndex * 2 + 4] == 0)
			{
				return false;
			}
			for(int j1= 0; j1 < bytesPerCell; j1++)
			{
				if(collisionMap[cellIndex * 2 + j1 + 4] < 0)
				{
					return false;
				}
			}

			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public int cellIndex(int x, int y)
	{
		// Row-major index. Example: with 16x16 tiles and 20 columns, (35, 50) is row 3, column 2,
		// giving 62.
		return y / tileHeight * columns + x / tileWidth;
	}

	public boolean isOnScreen(Unit pc)
	{
		// The camera is non-positive, so its absolute value is the scroll position in map pixels.
		int i= Math.abs(this.cameraX);
		int j= Math.abs(this.cameraY);
		if(pc.posX + pc.width > i && pc.posY + pc.height > j && pc.posX < i + GameCanvas.SCREEN_WIDTH && pc.posY < j + GameCanvas.SCREEN_HEIGHT)
		{
			return true;
		}
		return false;
	}

	public boolean isInDirection(int speedLevel)
	{
		int x= player.offsetX + player.width / 2;
		int y= player.screenX + player.height / 2;
		int centerX= GameCanvas.SCREEN_WIDTH / 2;
		int centerY= GameCanvas.SCREEN_HEIGHT / 2;
		// Scrolling is allowed only when the player's centre is on the far side of the screen
		// centre for this direction. Codes other than 1 to 4 always allow it.
		if(speedLevel == 2)
		{
			if(x < centerX)
			{
				return false;
			}
			return true;
		}

		if(speedLevel == 4)
		{
			if(x > centerX)
			{
				return false;
			}
			return true;
		}

		if(speedLevel == 3)
		{
			if(y < centerY)
			{
				return false;
			}
			return true;
		}
		if(speedLevel == 1)
		{
			if(y > centerY)
			{
				return false;
			}
			return true;
		}

		return true;
	}

	public Unit findPieceById(int team)
	{
		try
		{
			int i= indexOfPieceId(team);
			return (Unit)activeEntities.elementAt(i);
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	public int indexOfPieceId(int id)
	{
		int i;
		Unit pc= null;
		i= activeEntities.size();
		for(int j=0; j<i; j++)
		{
			pc= (Unit)activeEntities.elementAt(j);
			if(pc.team == id)
			{
				return j;
			}
		}
		return -1;
	}

	public boolean tryScroll(int speedLevel, int stepSize)
	{
		int step= stepSize;
		if(player.speedLevel > 4)
		{
			step= stepSize / 2;
		}
		switch(speedLevel)
		{
			default:
				return true;

			case 1:
				// The camera is a non-positive offset kept between screen size minus map size and
				// 0. The bound is checked before stepping, so it can pass the bound by less than
				// one step. A false result makes moveView move the sprite instead.
				if(cameraY < 0)
				{
					cameraY+= step;
					return true;
				}
				return false;
				
			case 2:
				if(cameraX > GameCanvas.SCREEN_WIDTH - columns * tileWidth)
				{
					cameraX-= stepSize;
					return true;
				}
				return false;
				
			case 3:
				if(cameraY > GameCanvas.SCREEN_HEIGHT - mapRows * tileHeight)
				{
					cameraY-= step;
					return true;
				}
				return false;
				
			case 4:
				if(cameraX < 0)
				{
					cameraX+= stepSize;
					return true;
				}
				return false;
		}
	}

	private void moveView(int speedLevel)
	{
		if(isInDirection(speedLevel))
		{
			if(tryScroll(speedLevel, player.stepSize))
			{
				this.player.step(speedLevel);
				return;
			}
			else
			{
				player.moveToward(speedLevel, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
				return;
			}
		}

		player.moveToward(speedLevel, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		return;
	}

	public void fillBoard(int nCols, int nRows)
	{
		int i2= 0;
		int l2= 0;
		activeIndex = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.speedLevel = 1;
		int arr2= player.stepSize;
		// Scrolls one tile per call: nCols tiles with code 2, then nRows tiles with code 3.
		// Example: 3 columns of 16 px is 48 px, so 3 calls. The step size is restored afterwards.
		player.stepSize = 	tileWidth;
		i2= nCols * tileWidth;
		l2= nRows * tileHeight;
		for(int i4=0;i4<i2;i4+=player.stepSize)
		{
			moveView(2);
		}
		
		player.stepSize = tileHeight;
		for(int i4=0;i4<l2;i4+=player.stepSize)
		{
			moveView(3);
		}
		player.stepSize = arr2;
		activeIndex = 3;
	}

	public void showMessage(String message, int durationMs, boolean scrollTop)
	{
		this.durationMs= durationMs;
		menuLabels= wrapText(message, GameCanvas.SCREEN_WIDTH - 40);
		int len= menuLabels.length;
		if(len >= 5)
		{
			len= 4;
		}
		// At most 4 rows are shown, but vertical centring uses every wrapped line at 17 px each.
		mainMenu2= new Menu(null, menuLabels, 8, (GameCanvas.SCREEN_HEIGHT - menuLabels.length * 17) / 2, len, 1, GameCanvas.SCREEN_WIDTH - 26);
		mainMenu2.selectable= false;
		mainMenu2.scrollTop= scrollTop;
		mainMenu2.setActive(true);
		mainMenu2.refresh();
		// The current state is saved so it can be restored when the message closes.
		currentState = screenState;
		screenState = 14;
		activeIndex = 4;
	}

	public void releaseResources()
	{
		effects.removeAllElements();
		blankText= " ";
		currentMap= null;
		enemyImages= null;
		cellNames= null;
		clearCache2();
		collisionMap= null;
		dialogPanel= null;
		overlayImage= null;
		mapBuffer= null;
		iconImages= null;
		backgroundImage3= null;
		bottomIcon = null;
		// References are cleared before gc so the old images can be reclaimed before loadImages
		// allocates new ones.
		System.gc();
		offsetX= 0;
		offsetY= 0;
		loadImages();
	}

	public void placeRandomWalls(int id, int c)
	{
		int x= 0;
		int y= 0;
		boolean flag= false;
		// Records at most LIST_CAPACITY - 1 entries.
		if(lastKey + 1 < LIST_CAPACITY)
		{
			queueIds[lastKey] = id;
			queueCounts[lastKey] = c;
			lastKey++;
		}

		for(int i= 0; i < c; ++i)
		{
			// pick a random free cell whose cell below is free as well
			while(!flag)
			{
				x= Math.abs(GameCanvas.random.nextInt() % columns);
				// Rows 1 to mapRows - 3, so the cell below is always inside the map. mapRows must
				// exceed 3, and this loop repeats until a fitting cell exists.
				y= Math.abs(GameCanvas.random.nextInt() % (mapRows - 3)) + 1;
				if(tileAt(x, y, 0) == emptyTile && tileAt(x, y + 1, 0) == emptyTile && isWalkable(y * columns + x) && isWalkable((y + 1) * columns + x) && !isOccupied(x, y))
				{
					flag= true;
				}
			}

			addPiece(id, Math.abs(GameCanvas.random.nextInt() % 4) + 1, x, y);
			flag= false;
		}

	}

	private boolean isOccupied(int x, int y)
	{
		Unit npc= null;
		int len= activeEntities.size();
		for(int i= 0; i < len; ++i)
		{
			npc= (Unit)activeEntities.elementAt(i);
			// Compares each unit's top-left tile with both cells of the pair.
			if(npc.posX / tileWidth == x && npc.posY / tileHeight == y)
			{
				return true;
			}
			if(npc.posX / tileWidth == x && npc.posY / tileHeight == y + 1)
			{
				return true;
			}
		}
		return false;
	}

	public Unit addPiece(int id, int speedLevel, int x, int y)
	{
		pieceCounter++;
		activeIndex = 4;
		Unit pc= new Unit(id, pieceCounter);

		// A positive turn difference scales new visible units once: 1 to 3 by 2%, 4 to 5 by 5%,
		// more by 10%. Example: hp 200 at a difference of 4 becomes 210.
		int diff= player.velocityX - baseTurn;

		if(pc.visible && diff > 0)
		{
			if(diff <= 3)
			{
				pc.hp= 102 * pc.hp / 100;
				pc.attackMin= 102 * pc.attackMin / 100;
				pc.attackMax= 102 * pc.attackMax / 100;
			}
			else
			if(diff <= 5)
			{
				pc.hp= 105 * pc.hp / 100;
				pc.attackMin= 105 * pc.attackMin / 100;
				pc.attackMax= 105 * pc.attackMax / 100;
			}
			else
			{
				pc.hp= 110 * pc.hp / 100;
				pc.attackMin= 110 * pc.attackMin / 100;
				pc.attackMax= 110 * pc.attackMax / 100;
			}
			pc.visible = false;
		}

		pc.setFacing(speedLevel);
		pc.posX = x * tileWidth;
		pc.posY = y * tileHeight;
		// Tries below, above, right and left of the chaseTimer unit, or of its own spot if there
		// is none. The last position tried is kept even if it is still blocked.
		if(pc.hp == 30000 && pc.attackMin == 0)
		{
			if(!canPlace(pc))
			{
				Unit pc2 = findPieceById(chaseTimer);
				if(pc2 != null)
				{
					pc.posY = pc2.posY + pc.hitboxHeight;
					if(!canPlace(pc))
					{
						pc.posY = pc2.posY - pc.hitboxHeight;
					}
					if(!canPlace(pc))
					{
						pc.posX = pc2.posX + pc.hitboxWidth;
						pc.posY = pc2.posY;
					}
					if(!canPlace(pc))
					{
						pc.posX = pc2.posX - pc.hitboxWidth;
						pc.posY = pc2.posY;
					}
				}
				else
				{
					int tmpX= pc.posX;
					int tmpY= pc.posY;
					pc.posY = tmpY + pc.hitboxHeight;
					if(!canPlace(pc))
					{
						pc.posY = tmpY - pc.hitboxHeight;
					}
					if(!canPlace(pc))
					{
						pc.posX = tmpX + pc.hitboxWidth;
						pc.posY = tmpY;
					}
					if(!canPlace(pc))
					{
						pc.posX = tmpX - pc.hitboxWidth;
						pc.posY = tmpY;
					}
				}
			}
		}
		else
		if(pc.owner != 1)
		{
			x=  cellOffsetX + player.hitboxOffX;
			y=  cellOffsetY + player.hitboxOffY;
			if(pc.isHitBy(x, y) || pc.isHitBy(x, y + player.hitboxHeight)|| pc.isHitBy(x + player.hitboxWidth, y + player.hitboxHeight) || pc.isHitBy(x + player.hitboxWidth, y))
			{
				pc.posY += tileHeight;
				if(!canPlace(pc))
				{
					pc.posY -= tileHeight * 2;
				}
				if(!canPlace(pc))
				{
					pc.posX += tileWidth;
					pc.posY = player.posY;
				}
				if(!canPlace(pc))
				{
					pc.posX -= tileWidth * 2;
					pc.posY = player.posY;
				}
			}
		}

		this.activeEntities.addElement(pc);
		activeIndex = 3;
		return pc;
	}

	public void removePiece(int npcId)
	{
		chaseTimer = -1;
		// An id with no unit gives index -1, and Vector throws on that.
		activeEntities.removeElementAt(indexOfPieceId(npcId));
	}

	public void startGame()
	{
		mainMenu= new Menu(null, null, 1, 1, 1, 1, 0);
		mainMenu.type= 1;
		bottomOpen= true;
		onAction(mainMenu, 0, 1);
		pauseMenu= buildItemMenu(1);
		firstRun2 = false;
	}
}
