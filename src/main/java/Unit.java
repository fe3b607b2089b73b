/*
 * Reads one unit from the shared byte table, loads its frames, then runs and draws it. The
 * constructor walks dataOffset through a record with readByte, readShort and readString, then gets
 * frames from a loader or, for record 0, by cutting /rl.png. startAction and tick share
 * actionTimer, actionDuration and currentAction, so a new action starts only after the old one has
 * timed out. paint advances the per-paint counters and draws everything. It stores lastX and lastY
 * at its end so the next paint can tell movement. moveToward bounds-checks screenX/screenY and
 * calls step, which moves posX/posY and the walk frame by the same amount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit built from a fixed-size record in GameScreen.unitData. It also draws itself, its message lines,
 * its status icons and its health bar.
 */
public class Unit {

    int charLevel;
    int expPoints;
    int coins = 300;
    int hp;
    int maxHp;
    int magic = 100;

    int maxMagic = 200;
    int staminaLeft = 100;
    int maxStamina = 200;
    int baseDamage;
    int defense;
    int hitChance = 70;
    int freeStatPoints;
    int freeSkillPoints;
    int strength;
    int agility;
    int vitality;

    int energy;
    int pieceId;
    /**
     * Record 0 gets the ten frames cut from /rl.png in the constructor. Any other index loads its
     * frames through loadImageSet.
     */
    int recordIndex;
    int rank;

    String deathScript;

    int actionChoice;
	
	
    public static final byte ACTION_MOVE = 1;
	

    public static final byte STATE_FAILED = 101;
    public static final byte STATE_ABORT = 102;
	public static final byte FLAG_NONE = 0;
	public static final byte FLAG_ONE = 1;
    public static final byte FLAG_ZERO = 0;
    public static final byte FLAG_ON = 1;
	
    public static final byte TYPE_NORMAL = 0;
    public static final byte TYPE_FAST = 1;
    public static final byte TYPE_HEAVY = 3;
	
    boolean active;
    boolean alive;
    int owner;

    /**
     * Set by showMessage. It is cleared through hideMessage, which paint calls once messageTimer
     * passes messageDuration.
     */
    private boolean messageShowing;

    int messageDuration;
    int messageTimer;
    String[] messageLines;

    boolean scalePending = true;
    /**
     * Set to 1 by startAction and back to 0 by tick when the action times out. While it is 1,
     * paint adds the shiftX/shiftY lunge.
     */
    public int actionActive = 0;
    public byte currentAction = 0;
    /**
     * startAction refuses a new action until this reaches actionDuration. tick advances it by
     * GameScreen.frameMs per call.
     */
    int actionTimer;
    int actionDuration;

    int width;
    int height;

    int spawnOffsetX;
    int animFrameCount;
    int stepSize;
    public boolean triggersOnTouch;

    /**
     * Read from the second record byte. 0 picks frames grouped by facing. 1 picks a layout by
     * frames.length (6, 8 or 10).
     */
    int animMode;
    /**
     * Filled only by setDirection for directions 5..8, with the two straight directions that make
     * up the diagonal. Other directions leave it as it was.
     */
    byte[] dirPair = new byte[2];
    /**
     * A value above 4 halves the vertical step in both moveToward and step, so the two coordinate
     * pairs stay in step.
     */
    int moveDir;

    String imageRes;
    String touchScript;

    String labelText;
    /**
     * Moved and bounds-checked by moveToward, while posX/posY below are moved by step.
     */
    int screenX;
    int screenY;

    int posX;
    int posY;

    int animFrame;
    byte facingDir;
	
	
    Image[] frames;
    static Image[] healFrames;
    static Image[] boostFrames;

    /**
     * Both count paints, not milliseconds. The heal overlay shows while healTimer is below 20. The
     * boost overlay shows while boostTimer is below 30 * GameScreen.skillLevels[1].
     */
    int healTimer;
    int boostTimer;

    int hitboxOffX;
    int hitboxOffY;
    int hitboxWidth;
    int hitboxHeight;
    int tickCounter;
    /**
     * Copied from posX/posY at the end of every paint. Comparing them with the current position at
     * the next paint sets hasMoved.
     */
    int lastX;
    int lastY;
    int rotation;
    int frameIndex;
    /**
     * Starts outside the [0, 1000) window that paint checks, so no bar is drawn until
     * showHealthBar zeroes it.
     */
    int healthBarTimer = 2000;
    /**
     * Lunge offset set by setFacing and added to the drawing position for a few paints after an
     * action starts.
     */
    byte shiftX;
    byte shiftY;
    /**
     * Cursor into GameScreen.unitData. Each read helper advances it, so the reads in the
     * constructor must stay in record order.
     */
    int dataOffset;

    ResourceLoader dataSource;

    /**
     * Copies only ownership, position, hitbox, step size and facing. frames and the record-derived
     * stats are not set here, and other fields keep their declared initial values.
     */
    public Unit(Unit unit) {
        this.owner = unit.owner;
        this.posX = unit.posX;
        this.posY = unit.posY;
        this.hitboxOffX = unit.hitboxOffX;
        this.hitboxOffY = unit.hitboxOffY;
        this.hitboxWidth = unit.hitboxWidth;
        this.hitboxHeight = unit.hitboxHeight;
        this.stepSize = unit.stepSize;
        this.facingDir = unit.facingDir;
    }

    /**
     * The first argument selects the record and is stored in recordIndex. The second is stored in
     * pieceId. The fields read below take 44 bytes, so unitRecordSize must be at least 44. Example:
     * record 3 starts at 2 + 3*unitRecordSize.
     */
    public Unit(int recordIndex, int pieceId) {
        this.pieceId = pieceId;
        this.recordIndex = recordIndex;
        // each unit has a fixed-size record in the shared unit table
        dataOffset =  2+recordIndex* GameScreen.unitRecordSize;
        // The first byte of every record is skipped.
        readByte();
        animMode = readByte();
        // The four 16-bit stats are big-endian and unsigned, in the range 0..65535.
        hp = readShort();
        maxHp = readShort();
        baseDamage = readShort();
        defense = readShort();
        width = readByte();
        height = readByte();
        spawnOffsetX = readByte();
        animFrameCount = readByte();
        stepSize = readByte();
        // Only the exact value 1 makes touching the unit run its script.
        if (readByte () == 1) {
            this.triggersOnTouch = true;
        }
        hitboxOffX = readByte();
        hitboxOffY = readByte();
        hitboxWidth = readByte();
        hitboxHeight = readByte();
        // The hitbox is raised by 4 and made 2 taller. Example: a record offset of 10 and height
        // of 8 become 6 and 10.
        hitboxOffY -= 4;
        hitboxHeight += 2;
        // Three fixed 8-byte names close the record, taking 24 of its 44 bytes.
        imageRes = readString();
        touchScript = readString();
        deathScript = readString();

        // The loader that reports imageRes through indexOf supplies the frames. Otherwise the
        // image loader does.
        if (GameScreen.dataLoader.indexOf(imageRes) >= 0) {
            dataSource = GameScreen.dataLoader;
        } else {
            dataSource = GameScreen.imageLoader;
        }
        if (recordIndex != 0) {
            frames =  GameMIDlet.game.loadImageSet(dataSource, imageRes, width, height, false, true);
        } else {
            // The ten frames are 39 high and cut side by side from one row, with widths from 12 to
            // 28. Their order fits the frames.length 10 branch of paint: 0-1 walk facing 1, 2-4
            // walk facing 2, 5-6 walk facing 3, 7-9 idle.
            Image playerSprites = Image.createImage(GameScreen.imageLoader.loadImage("/rl.png"));
            frames = new Image[10];
            frames[0] =  GameMIDlet.game.cutSprite(playerSprites, 0,0,16, 39);
            frames[1] = GameMIDlet.game.cutSprite(playerSprites,  16,0,16, 39);
            frames[2] =  GameMIDlet.game.cutSprite(playerSprites,  32,0,26, 39);
            frames[3] = GameMIDlet.game.cutSprite(playerSprites,   58,0,28, 39);
            frames[4] = GameMIDlet.game.cutSprite(playerSprites,  86,0,13, 39);
            frames[5] = GameMIDlet.game.cutSprite(playerSprites,  99,0,16, 39);
            frames[6] = GameMIDlet.game.cutSprite(playerSprites,  115,0,16, 39);
            frames[7] = GameMIDlet.game.cutSprite(playerSprites,  131,0,16, 39);
            frames[8] = GameMIDlet.game.cutSprite(playerSprites,  147,0,12, 39);
            frames[9] = GameMIDlet.game.cutSprite(playerSprites,  159,0,14, 39);
            
        }
        // The heal and boost sheets are static. They are split by the first unit built and
        // shared by every later unit.
        if (healFrames == null) {
            // paint indexes healFrames with tickCounter % 3 and boostFrames with up to tickCounter
            // % 3 + 3. So /m0.png must split into at least three frames and /m1.png into at least
            // six.
            healFrames = GameMIDlet.game.splitFrames(GameScreen.imageLoader.loadImage("/m0.png"),45, 45);

        }
        if (boostFrames == null) {
            boostFrames = GameMIDlet.game.splitFrames(GameScreen.imageLoader.loadImage("/m1.png"),38, 12);
        }
        reset();
    }

    private byte readByte() {
        byte resultOut = GameScreen.unitData[dataOffset];
        dataOffset++;
        return resultOut;
    }

    /**
     * Masking with 0xff stops sign extension. Bytes 0x01 0x2C give 300, and 0xFF 0xFF give 65535,
     * not -1.
     */
    private int readShort() {
        byte highByte = GameScreen.unitData[dataOffset];
        dataOffset++;
        byte lowByte = GameScreen.unitData[dataOffset];
        dataOffset++;
        return (highByte & 0xff) << 8 | lowByte & 0xff;
    }

    // fixed 8-byte name, blank means no resource
    private String readString() {
        String str = null;
        // Decodes exactly 8 bytes with the platform's default charset. trim drops padding, so
        // "hero" padded with four spaces becomes "/hero".
        str = new String(GameScreen.unitData, dataOffset, 8);
        dataOffset += 8;
        str = str.trim();
        if (str.length() > 0) {
            return "/" + str;
        } else {
            return null;
        }
    }

    /**
     * Sets facing 1 and zeroes position and offsets. Starting healTimer at 200 keeps the heal
     * icon and glow, which are drawn only while it is below 20, hidden until a skill resets it.
     */
    public void  reset() {
        screenX = 0;
        screenY = 0;
        posY = 0;
        posX = 0;
        facingDir = 1;
        alive = true;
        active = true;
        boostTimer = 200;
        healTimer = 200;
    }

    public void showHealthBar() {
        healthBarTimer = 0;
    }

    public void showMessage(String msg, int time) {
        // Lines wrap at two thirds of the screen width: 2 * 176 / 3 = 117 pixels on the default
        // screen.
        messageLines = GameScreen.wrapText(msg, 2 * GameCanvas.SCREEN_WIDTH/3);
        messageDuration = time;
        messageShowing = true;
    }

    public boolean isShowingMessage() {
        return this.messageShowing;
    }

    /**
     * Hiding a message also switches GameScreen.scriptState to 3.
     */
    public void hideMessage() {
        messageShowing = false;
        GameScreen.scriptState = 3;
    }

  public void startAction(byte actionCode, int actionTime) {
    // A second call while an action runs or before actionDuration has passed does nothing.
    if (this.currentAction == 0) {
      if (this.actionTimer >= this.actionDuration) {
        this.currentAction = actionCode;
        this.actionDuration = actionTime;
        this.actionTimer = 0;
        this.actionActive = 1;
        this.tickCounter = 0;
        switch (this.currentAction) {
          default:
            break;
          // Action 1 hands the attack to the game right away. Action 3 is a skill cast.
          case 1 :
        	GameMIDlet.game.performAttack(this);
          break;
          case 3:
            // units not owned by side 1 cast for free
            int magicCost = GameMIDlet.game.readSkillEntry(this.actionChoice,
                5);
            int targetType = GameMIDlet.game.readSkillEntry(GameScreen.chosenSkill, 1);
            if (owner != 1) {
            	magicCost = 0;
            	this.actionChoice = 2;
            }
            if(magic >= magicCost)
            {
            // Choice 0 restarts the heal icon and choice 1 restarts the boost icon, even if no
            // effect is created below.
            if (this.actionChoice == 0) {
                this.healTimer = 0; 
            } else if (this.actionChoice == 1) {
                this.boostTimer = 0;
            }
            // An effect is created only for target type 2. With choice 0 (heal) the player must
            // also be below max hp. Magic is spent only when the effect is created.
            if(targetType == 2 && ((this.actionChoice != 0) || (
              GameScreen.player.hp < GameScreen.player.maxHp) )) {
            GameScreen.effects.addElement(new Effect(FLAG_NONE, this, GameMIDlet.game,  this.posX,  this.posY));
            magic -= magicCost;
            }
            }
            else
            {
            	showMessage("魔法不足", 500);
            }
        }
      }
    }
  }

    /**
     * Both timers advance by GameScreen.frameMs per call. The action ends once actionTimer reaches
     * actionDuration.
     */
    public void tick() {
        this.actionTimer += GameScreen.frameMs;
        // Once this passes 1000 the health bar window closes again.
        healthBarTimer += GameScreen.frameMs;
        if (currentAction != 0) {
            if (this.actionTimer == GameScreen.frameMs * 5 || this.actionTimer == GameScreen
                    .frameMs * 10) {
                this.startAction(this.currentAction, 0);
            }
            if (this.actionTimer >= this.actionDuration) {
                currentAction = 0;
                this.actionActive = 0;
            }
        }
    }

    public void paintMessage(Graphics paintG) {
            if (messageShowing) {
                int msgY = 0;
                int msgLineCount = messageLines.length;
                // Lines stack upward from posY at 15 px each: two lines start 30 px above the
                // unit. Lines are drawn 14 px apart.
                msgY = this.posY + GameMIDlet.game.cameraY - (msgLineCount * 15);
                paintG.setColor(0x000000);
                for (int i = 0; i < msgLineCount; i++) {
                    // Each line is centered on screen, then moved by half the unit's offset from
                    // screen center. Example: a unit center at x 108 on a 176-wide screen gives
                    // (108 - 88) / 2 = 10 px to the right.
                    GameMIDlet.game.drawOutlinedText(paintG, messageLines[i], 
                    (GameCanvas.SCREEN_WIDTH - GameCanvas.smallFont.stringWidth(messageLines[i]))/2 + ((GameMIDlet.game.cameraX + this.posX + this.width/2)- GameCanvas.SCREEN_WIDTH/2)/2, msgY + i * 14,
                    0, 0xFFFF00);
                }
            }
    }

    public void paint(Graphics paintG, int offSetX, int offSetY) {
        int walkPhase = 0;
        int drawFlags = 0;
        boolean hasMoved = false;
        if (this.messageShowing) {
            // The message clock advances once per paint by frameMs. On expiry the lines and the
            // timer are also cleared, so the next showMessage starts from 0.
            messageTimer += GameScreen.frameMs;
            if (messageTimer > messageDuration) {
                hideMessage();
                messageLines = null;
                messageTimer = 0;
            }
        }
        // Counts paints since the last startAction, which zeroes it. It drives walk phases,
        // overlay frames and how long the lunge lasts.
        tickCounter++;
        healTimer++;
        boostTimer++;
        int pointX = this.posX + offSetX;
        int pointY = this.posY + offSetY;

        int lungeX = 0;
        int lungeY = 0;
        // Units of other owners lunge for the first 2 paints of an action. Owner 1 lunges for the
        // first 5.
        if (actionActive == 1) {
            if (tickCounter <= 2 && (this.owner != 1)) {
                lungeX = this.shiftX;
                lungeY = this.shiftY;
            } else {
                lungeX = 0;
                lungeY = 0;
            }
        } 
        if (actionActive == 1) {
        	if (tickCounter <= 5 && (this.owner == 1)) {
                lungeX = this.shiftX;
                lungeY = this.shiftY;
            }
        }
        paintG.setColor(0x000000);
        // Shadow ellipse drawn under the hitbox, 6 px lower and 3 px shorter than it.
        paintG.fillArc(this.posX + offSetX + this.hitboxOffX, this.posY +
            offSetY + this.hitboxOffY + 6, this.hitboxWidth,
            this.hitboxHeight - 3, 0, 360);
        // The glow depends on GameScreen.player's health, not this unit's.
        if (this.healTimer < 20 && GameScreen.player.hp < GameScreen.player.maxHp) {
            if (GameCanvas.lightingOn) {
                GameScreen.drawImageAtCameraAlways(paintG, GameScreen.mapBuffer, null, pointX - 16, pointY + 25, 
                 0, 0);
            }

        }
        
        // Boost lasts longer with skill level: level 2 gives 30 * 2 = 60 paints.
        if (GameScreen.boostActive && this.boostTimer < 30 * GameScreen.skillLevels[1]) {
        	 if (GameCanvas.lightingOn) {
                 GameScreen.drawImageAtCameraAlways(paintG, GameScreen.mapBuffer, null, pointX - 15, pointY + 25, 
                  0, 0);
             }
            paintG.drawImage(boostFrames[tickCounter % 3 ], pointX + lungeX - 13, pointY + lungeY + 10, 20);
        }
        // Shown while healthBarTimer is in [0, 1000). It starts at 2000, so the bar is hidden until
        // showHealthBar. Width is hp*20/maxHp: 150 of 300 gives 10. maxHp must be nonzero.
        if (this.healthBarTimer >= 0 && this.healthBarTimer < 1000) {
            paintG.setColor(0xFF0000);
            paintG.fillRect(pointX - ((20-this.width)/2), pointY - 3, (hp*20)/maxHp, 3);
            paintG.setColor(0x000000);
            paintG.drawRect(pointX - ((20-this.width)/2) - 1, pointY - 4, 21, 4);
        }

        // Moving since the last paint sets hasMoved and alternates walkPhase between 0 and 1.
        if (this.lastX != this.posX || this.lastY != this.posY) {
            // Only a position change since the last paint sets hasMoved and alternates walkPhase
            // between 0 and 1.
            walkPhase = tickCounter % 2;
            hasMoved = true;
        }
        switch (animMode) {
          case 0:
              // Frames are grouped by facing. Example: facingDir 2, animFrameCount 3, animFrame 1
              // gives 4. The index is clamped to the last frame.
              this.frameIndex = (this.facingDir - 1) * this.animFrameCount +
                  this.animFrame;
              if (this.frameIndex >= frames.length) {
                  this.frameIndex = frames.length - 1;
              }
              GameMIDlet.game.drawImageIfPresent(paintG,
                  frames[this.frameIndex]
                  , pointX + lungeX, pointY + lungeY);
              break;
          case 1:
            // The frame count alone picks the layout. A count other than 6, 8 or 10 draws no
            // sprite.
            switch (frames.length) {
              case 6:
                  int v = 0;
                  // Facing 4 uses frame 4, so frames 3 and 5 are never drawn here. Facings 5..8
                  // keep v at 0.
                  switch (this.facingDir) {
                    case 1:
                      v = 0;
                      break;
                    case 2:
                      v = 1;
                      break;
                    case 3:
                      v = 2;
                      break;
                    case 4:
                      v = 4;
                      break;
                  }
                  GameMIDlet.game.drawImageIfPresent(paintG, frames[v], pointX + lungeX, pointY + lungeY);
                  break;

              // Two frames per facing, picked by walkPhase: 1→0/4, 2→1/2, 3→3/7, 4→5/6.
              case 8:
                  byte walkFrame = 0;
                  switch (this.facingDir) {

                    case 1:
                      walkFrame = (byte)(walkPhase == 0? 0 : 4);
                      break;
                    case 2:
                      walkFrame = (byte)(walkPhase + 1);
                      break;
                    case 3:
                      walkFrame = (byte)(walkPhase == 0?3:7);
                      break;
                    case 4:
                      walkFrame = (byte)(walkPhase + 5);
                      break;
                  }
                  GameMIDlet.game.drawImageIfPresent(paintG, frames[walkFrame], pointX + lungeX, pointY + lungeY);
                  break;

               // Facing 4 reuses facing 2's frames 2..4 with drawFlags FLAG_MIRROR.
               case 10:
              
                  int playerFrame = 0;
                  drawFlags = 0;
                  switch (this.facingDir) {
                    // Walking frames cycle by tickCounter: facings 1 and 3 cycle through 2 frames,
                    // facings 2 and 4 through 3.
                    case 1:
                    	if(tickCounter % 2 == 0){
                    		playerFrame = 0;
                    	}else{
                    		playerFrame = 1;
                    	}
                      break;
                    case 2:

                    if(tickCounter % 3 == 0){
                    	playerFrame = 2;
                    }else if(tickCounter % 3 == 1){
                		playerFrame = 3;
                	}else{
                		playerFrame = 4;
                	}
                        break;

                    case 3:

                    if(tickCounter % 2 == 0){
                    	playerFrame = 5;
                    }else {
                		playerFrame = 6;
                	}
                    break;

                    case 4:
                    	if(tickCounter % 3 == 0){
                    		playerFrame = 2;
                    	}else if(tickCounter % 3 == 1){
                    		playerFrame = 3;
                    	}else{
                    		playerFrame = 4;
                    	}
                        drawFlags = GameScreen.FLAG_MIRROR;
                        break;
                  }
                    // Idle owner-1 units show frames 7, 8, 9, or mirrored 8 for facing 4. Side
                    // facings are nudged 2 px right.
                    if (hasMoved == false && this.currentAction == 0 && owner == 1) 
                    {
                	   if(this.facingDir == 1){
                		   playerFrame =7;
                	   }else if(this.facingDir == 2){
                		   playerFrame =8;
                	   }else if(this.facingDir == 3){
                    	  playerFrame = 9;
                	   }else if(this.facingDir ==4){
                    	   playerFrame =8;
                    	   drawFlags = GameScreen.FLAG_MIRROR;
                	   }
                    if(this.facingDir ==2||this.facingDir==4){
                    lungeX  =lungeX +2;
                    }

                       GameMIDlet.game.drawFrameTransformed(paintG, frames[playerFrame], pointX + lungeX, pointY + lungeY, drawFlags);
                    } else if (hasMoved == false && this.currentAction != 0 && owner == 1) {
                    	 if(this.facingDir == 1){
                    		 playerFrame =1;
                    	 }else if(this.facingDir == 3){
                         	  playerFrame = 6;
                   	   }
                    	 else if(this.facingDir == 2){
                    		 playerFrame =4;
                    	 }else if(this.facingDir ==4){
                       	  playerFrame =4;
                       	  drawFlags = GameScreen.FLAG_MIRROR;
                       }
                       GameMIDlet.game.drawFrameTransformed(paintG, frames[playerFrame], pointX + lungeX, pointY + lungeY, drawFlags);
                    } else if (hasMoved == true) {
                    	if(this.facingDir ==4){
                    		lungeX = lungeX -10;
                    	}
                    	if(this.facingDir ==4 && playerFrame ==4){
                   		 // Mirrored frame 4 is moved 7 px back to the right, so it sits 3 px left
                   		 // of the unshifted spot.
                   		 GameMIDlet.game.drawFrameTransformed(paintG, frames[playerFrame], pointX + lungeX +7, pointY + lungeY, drawFlags);
                    	}else
                    	{
                    		GameMIDlet.game.drawFrameTransformed(paintG, frames[playerFrame], pointX + lungeX, pointY + lungeY, drawFlags);
                    	}
                    }
                  
                  break;
          }

                }
        
 
        // Heal frames cycle every tick while healTimer is below 20.
        if(this.healTimer < 20 && this.facingDir != 4)
            paintG.drawImage(healFrames[tickCounter % 3], pointX + lungeX -16  , pointY + lungeY , 20);
        	// The lower boost frames 3..5 are drawn below the height of frame 0. Facing 4 while
        	// moving uses offset -2 instead of -13.
        	if (GameScreen.boostActive && this.boostTimer < 30 * GameScreen.skillLevels[1]) {
                if (this.facingDir == 4 && hasMoved == true) {
               	 paintG.drawImage(boostFrames[tickCounter % 3 + 3], pointX + lungeX  - 2, pointY + lungeY + boostFrames[0].getHeight() + 10, 20);
                }else
                {
                	paintG.drawImage(boostFrames[tickCounter % 3 + 3], pointX + lungeX  - 13  , pointY + lungeY +boostFrames[0].getHeight() + 10, 20);
                }
           }
        	// Must run last in paint, so the next paint compares against this paint's position.
        	this.lastX = this.posX;
            this.lastY = this.posY;
    }

    /**
     * Directions 1 and 3 move screenY and posY by stepSize, halved when moveDir is above 4.
     * Directions 2 and 4 use the full stepSize. Bounds are checked before moving, so one step can
     * overshoot: screenY 98, max 100, step 5 gives 103.
     */
    public void moveToward(int dir, int minX, int minY, int maxX, int maxY) {

            int verticalStep = this.stepSize;
            if (this.moveDir > 4)
                verticalStep /= 2;

            // Left and right always use the full stepSize. Only up and down are halved by moveDir.
            switch (dir) {
                case 1:
                    if (this.screenY > minY) {
                        this.screenY -= verticalStep;
                        step(dir);
                    }
                    break;
                case 2:
                    if (this.screenX < maxX) {
                        this.screenX += this.stepSize;
                        step(dir);
                    }
                    break;
                case 3:
                    if (this.screenY < maxY) {
                        this.screenY += verticalStep;
                        step(dir);
                    }
                    break;
                case 4:
                    if (this.screenX > minX) {
                        this.screenX -= this.stepSize;
                        step(dir);
                    }
                    break;
        }

    }

    public void step(int dir) {
        // The walk frame advances on every second paint and wraps at animFrameCount. Example: with
        // 3 frames it runs 0, 1, 2, 0.
        if (this.tickCounter % 2 == 0)
            animFrame++;
        if (animFrame >= animFrameCount) {
            animFrame = 0;
        }

            int verticalStep = this.stepSize;
            if (this.moveDir > 4)
                verticalStep /= 2;

            switch (dir) {
                case 1:
                    this.posY -= verticalStep;
                    break;
                case 2:
                    this.posX += this.stepSize;
                    break;
                case 3:
                    this.posY += verticalStep;
                    break;
                case 4:
                    this.posX -= this.stepSize;
                    break;
        }

    }

    public boolean isHitBy(int x, int y) {
        if(this.alive) {
            int hitboxX = this.posX + this.hitboxOffX;
            int hitboxY = this.posY + this.hitboxOffY;
            // Edges are inclusive: a hitbox 10 wide at x 0 accepts x from 0 to 10.
            return x >= hitboxX && y >= hitboxY && x <= hitboxX + this.hitboxWidth && y <= hitboxY + this.hitboxHeight;
        } else {
            return false;
        }
    }

    public boolean containsPoint(int x, int y) {
        // Unlike isHitBy, this tests the full sprite rectangle from width and height, not the
        // adjusted hitbox.
        return this.alive && x >= this.posX && y >= this.posY && x <= this.posX + this.width && y <= this.posY + this.height;
    }
    /**
     * Owner 1 lunges 2 px and other owners 4. The diagonal facings 5..8 use 2 for every owner. An
     * unknown value clears the shift and leaves facingDir unchanged.
     */
    public void setFacing(int facing) {
        this.shiftY = 0;
        this.shiftX = 0;
        switch (facing) {
            case 1:
                this.facingDir = 1;
                if(owner == 1){this.shiftY = 2;}else{this.shiftY = 4;}
                break;
            case 2:
                this.facingDir = 2;
                if(owner == 1){this.shiftX = -2;}else{this.shiftX = -4;}
                break;
            case 3:
                this.facingDir = 3;
                if(owner == 1){this.shiftY = -2;}else{this.shiftY = -4;}
                break;
            case 4:
                this.facingDir = 4;
                if(owner == 1){this.shiftX = 2;}else{this.shiftX = 4;}
                break;
            case 5:
                this.facingDir = 5;
                this.shiftX = -2;
                this.shiftY = -2;
                break;
            case 6:
                this.facingDir = 6;
                this.shiftX = 2;
                this.shiftY = -2;
                break;
            case 7:
                this.facingDir = 7;
                this.shiftX = -2;
                this.shiftY = 2;
                break;
            case 8:
                this.facingDir = 8;
                this.shiftX = 2;
                this.shiftY = 2;
        }

    }

    public void setDirection(int dir) {
        // Each straight direction maps to a facing with a different number. For example, direction
        // 1 sets facing 3, whose shiftY is -2 for owner 1. An unknown direction changes nothing.
        switch (dir) {
            case 1:
                setFacing(3);
                break;
            case 2:
                setFacing(4);
                break;
            case 3:
                setFacing(1);
                break;
            case 4:
                setFacing(2);
                break;
            case 5:
                setFacing(8);
                this.dirPair[0] = 1;
                this.dirPair[1] = 4;
                break;
            case 6:

                setFacing(7);
                this.dirPair[0] = 1;
                this.dirPair[1] = 2;
                break;
            case 7:

                setFacing(6);
                this.dirPair[0] = 3;
                this.dirPair[1] = 4;
                break;
            case 8:
                setFacing(5);
                this.dirPair[0] = 3;
                this.dirPair[1] = 2;
        }

    }
}
