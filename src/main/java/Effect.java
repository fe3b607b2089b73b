/*
 * Runs a short-lived particle effect for one unit's action, picking its behaviour from the unit's
 * actionChoice, stored as kind. The constructor picks an image set and lays out particles for that
 * kind. Each tick, update moves the particles, applies hits to enemies (owner 1) or to the player
 * (any other owner), and ends the effect once the count of spent particles reaches the array
 * length. render draws live particles either as red squares (kind -1) or as rotated image frames.
 * renderOverlay adds a second image below some kinds. The frame counter is advanced by update and
 * wrapped by render, so both must run each tick after construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {
	public static final byte MODE_RANDOM = 0;
	public static final byte MODE_PATH = 1;

	/**
	 * directionCodes[n] is n + 1, turning an array index 0..15 into a direction code 1..16 for
	 * createParticle and for the rotation switch in render.
	 */
	byte[] directionCodes = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};

	/**
	 * Cosine and sine scaled by 1000 at 15-degree steps, 24 entries for a full turn. Kind 5 uses
	 * them to place its orbiting particle.
	 */
	int[] cosTable = {1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256,0,256,500,707,866,966}; 
	int[] sinTable = {0,256,500,707,866,966,1000,966,866,707,500,256,0,-256,-500,-707,-866,-966,-1000,-966,-866,-707,-500,-256};
	static int[] frameWidths = {15, 7, 20, 21, 26, 30};
	static int[] frameHeights = {15, 18, 35, 22, 26, 30};

	Unit unit;
	GameScreen canvas;
	Particle[] particles;
	boolean finished;
	byte heading;
	int frame;

	int kind;
	Image[] images;
	byte type;
	public static Image[][] imageCache;

	static {
		// One row per kind 2..7, read by the constructor as imageCache[kind - 2] for owner 1.
		imageCache = new Image[6][1];
	}
	/**
	 * Only kinds 2..7 get an image set. Units with any owner other than 1 load a sheet chosen by a
	 * baseDamage threshold of 700. Owner 1 shares the cached row for its kind. kind must be set
	 * before initParticles runs, because it picks the layout.
	 */
	public Effect(byte effectType, Unit sourceUnit, GameScreen gameScreen, int startX, int startY) {
		type = effectType;
		unit = sourceUnit;
		canvas = gameScreen;
		finished = false;
		kind = sourceUnit.actionChoice;
		if (kind >= 2 && kind <= 7)
		{
			if (images == null)
			{
				if (sourceUnit.owner != 1)
				{
					if (sourceUnit.baseDamage>=700)
						images = canvas.loadImageSet(GameScreen.imageLoader, "/mf1.png", 22, 33, true, false);	
					else
						images = canvas.loadImageSet(GameScreen.imageLoader, "/m2.png", 15, 15, true, false);
				}
				else
				{
					images = imageCache[kind - 2];
				}
				
			}
			
		}
		initParticles(startX, startY);
	}

	public Particle createRandomParticle() {
		Particle particle = new Particle();

		// Java's % keeps the sign, so each random offset lies in -39..39. x spreads around posX,
		// and y lies from 29 above to 49 below posY - screenY. vx is -1, 0 or 1.
		particle.x = unit.posX + GameCanvas.random.nextInt() % 40;
		particle.y = (unit.posY - unit.screenY) + GameCanvas.random.nextInt() % 40 + 10;
		particle.vx = GameCanvas.random.nextInt() % 2;
		particle.vy = 5;
		particle.gravity = 0;
		particle.life = 36;
		particle.size = 0;

		return particle;
	}

	/**
	 * The particle starts on the unit with no velocity. Its life of 72 matches the 72-frame wrap
	 * that render uses to move it around the unit.
	 */
	public Particle createOrbitParticle() {
		Particle particle = new Particle();

		particle.x = unit.posX;
		particle.y = unit.posY;
		particle.vx = 0;
		particle.vy = 0;
		particle.gravity = 0;
		particle.life = 72;
		particle.size = 0;

		return particle;
	}

	/**
	 * Maps a direction code 1..16 to a velocity with unitStep 4, using integer math. Codes 1..4
	 * move 8 px on one axis and zero the offset on that axis. 4*7/5 gives 5, so codes 5..8 move 5
	 * px on both axes. 4*4/5 gives 3 and 4*9/5 gives 7, so codes 9..16 use a 3/7 mix. Some codes
	 * mirror offsetX. Any other code leaves the particle still. Every particle lives 20 ticks.
	 */
	public Particle createParticle(int dir, int offsetX, int offsetY) {
		int vX = 0, vY = 0;
		Particle particle = new Particle();
		int unitStep = 4;

		switch (dir) {
		case 1:
			vX = 0;
			vY = unitStep*2;
			offsetY = 0;
			break;
		case 2:
			vX = -unitStep*2;
			vY = 0;
			offsetX = 0;
			break;
		case 3:
			vX = 0;
			vY = -unitStep*2;
			offsetY = 0;
			break;
		case 4:
			vX = unitStep*2;
			vY = 0;
			offsetX = 0;
			break;
		case 5:
			vX = -unitStep*7/5;
			vY = -unitStep*7/5;
			offsetX = -offsetX;
			break;
		case 6:
			vX = unitStep*7/5;
			vY = -unitStep*7/5;
			break;
		case 7:
			vX = -unitStep*7/5;
			vY = unitStep*7/5;
			break;
		case 8:
			vX = unitStep*7/5;
			vY = unitStep*7/5;
			offsetX = -offsetX;
			break;
		case 9:
			vX = -unitStep*4/5;
			vY = unitStep*9/5;
			offsetX = -offsetX;
			break;
		case 10:
			vX = -unitStep*9/5;
			vY = -unitStep*4/5;
			break;
		case 11:
			vX = unitStep*4/5;
			vY = -unitStep*9/5;
			offsetX = -offsetX;
			break;
		case 12:
			vX = unitStep*9/5;
			vY = unitStep*4/5;
			break;
		case 13:
			vX = -unitStep*9/5;
			vY = unitStep*4/5;
			offsetX = -offsetX;
			break;
		case 14:
			vX = -unitStep*4/5;
			vY = -unitStep*9/5;
			break;
		case 15:
			vX = unitStep * 9/5;
			vY = -unitStep*4/5;
			offsetX = -offsetX;
			break;
		case 16:
			vX = unitStep*4/5;
			vY = unitStep*9/5;
			break;
		default:
			break;
		}

		particle.x = unit.posX + offsetX;
		particle.y = unit.posY + offsetY;
		particle.vx = vX;
		particle.vy = vY;
		particle.gravity = 0;
		particle.life = 20;
		particle.size = 0;

		return particle;
	}

	private void initParticles(int startX, int startY) {
		heading = unit.facingDir;

		if (kind == -1) {
			particles = new Particle[10];

			for (int i = 0; i < particles.length; i++) {
				particles[i] = new Particle();
				// Kind -1 scatters 10 sparks within ±4 px of the start. Their velocities are
				// stored as multiples of 200 in -1200..1200, which update divides back into -6..6
				// px per tick. Each spark has gravity 100, life 6 and a square size of 0..3.
				particles[i].x = startX + (canvas.random.nextInt() % 5);
				particles[i].y = startY + (canvas.random.nextInt() % 5);
				particles[i].vx = (canvas.random.nextInt() % 7 * 200);
				particles[i].vy = (canvas.random.nextInt() % 7 * 200);
				particles[i].gravity = 100;
				particles[i].life = 6;
				particles[i].size = Math.abs(canvas.random.nextInt()) % 4;
			}
		} else {
			switch (kind) {
			case 2:
				particles = new Particle[1];
				// For heading 1 the offsetY of 10 is zeroed, so the bolt starts on the unit. For
				// heading 2 the offsetX is zeroed and the 10 px y offset stays.
				particles[0] = createParticle(heading, 0, 10);
				heading = unit.facingDir;
				break;
			case 3:
				// charLevel picks 2, 3 or 5 bolts. directionCodes[n] is n+1, so for facingDir 1 the
				// 3-bolt fan is directions 9, 1 and 16. A facingDir above 8 leaves the slots null,
				// and null slots are skipped.
				if (unit.charLevel <= 5) {
					particles = new Particle[2];
					particles[0] = createParticle(heading, -5, 0);
					particles[1] = createParticle(heading, 2, 5);
				} else if (unit.charLevel <= 15) {
					// The middle bolt always uses directionCodes[facingDir - 1], which is the
					// facing itself. Traced: facingDir 2 gives 10, 2, 13; facingDir 5 gives 10, 5,
					// 14; facingDir 8 gives 12, 8, 16.
					particles = new Particle[3];
					if (unit.facingDir==1){
						particles[0] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 14], 0, 0);
					}
					else if (unit.facingDir<=4){
						particles[0] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 10], 0, 0);
					}
					else if (unit.facingDir<=6){
						particles[0] = createParticle(directionCodes[unit.facingDir + 4], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 8], 0, 0);
					}
					else if (unit.facingDir==7){
						particles[0] = createParticle(directionCodes[unit.facingDir + 1], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 5], 0, 0);
					}
					else if (unit.facingDir==8){
						particles[0] = createParticle(directionCodes[unit.facingDir + 3], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
					}
				} else {
					// Five bolts are the three-bolt fan plus two extras. Traced: facingDir 1 adds
					// 7 and 8, facingDir 2 adds 5 and 7, facingDir 5 adds 2 and 3, and facingDir 8
					// adds 1 and 4.
					particles = new Particle[5];
					if (unit.facingDir==1){
						particles[0] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 14], 0, 0);
						particles[3] = createParticle(directionCodes[unit.facingDir + 5], 0, 0);
						particles[4] = createParticle(directionCodes[unit.facingDir + 6], 0, 0);
					}
					else if (unit.facingDir<=4){
						particles[0] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 10], 0, 0);
						if (unit.facingDir==2){
							particles[3] = createParticle(directionCodes[unit.facingDir + 2], 0, 0);
							particles[4] = createParticle(directionCodes[unit.facingDir + 4], 0, 0);
						}
						else if (unit.facingDir==3){
							particles[3] = createParticle(directionCodes[unit.facingDir + 1], 0, 0);
							particles[4] = createParticle(directionCodes[unit.facingDir + 2], 0, 0);
						}
						else if (unit.facingDir==4){
							particles[3] = createParticle(directionCodes[unit.facingDir + 1], 0, 0);
							particles[4] = createParticle(directionCodes[unit.facingDir + 3], 0, 0);
						}
					}
					else if (unit.facingDir<=6){
						particles[0] = createParticle(directionCodes[unit.facingDir + 4], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 8], 0, 0);
						particles[3] = createParticle(directionCodes[unit.facingDir - 4], 0, 0);
						particles[4] = createParticle(directionCodes[unit.facingDir - 3], 0, 0);
					}
					else if (unit.facingDir==7){
						particles[0] = createParticle(directionCodes[unit.facingDir + 1], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 5], 0, 0);
						particles[3] = createParticle(directionCodes[unit.facingDir - 6], 0, 0);
						particles[4] = createParticle(directionCodes[unit.facingDir - 7], 0, 0);
					}
					else if (unit.facingDir==8){
						particles[0] = createParticle(directionCodes[unit.facingDir + 3], 0, 0);
						particles[1] = createParticle(directionCodes[unit.facingDir - 1], 0, 0);
						particles[2] = createParticle(directionCodes[unit.facingDir + 7], 0, 0);
						particles[3] = createParticle(directionCodes[unit.facingDir - 8], 0, 0);
						particles[4] = createParticle(directionCodes[unit.facingDir - 5], 0, 0);
					}
					
					
				}
				break;
			case 4:
				// The count is 3, 6 or 9, split at charLevel 7 and 20. render draws these in
				// groups of three, each group with its own image pair.
				if (unit.charLevel <= 7) {
					particles = new Particle[3];
					for (int i = 0; i < particles.length; i++)
						particles[i] = createRandomParticle();
				} else if (unit.charLevel <= 20) {
					particles = new Particle[6];
					for (int i = 0; i < particles.length; i++)
						particles[i] = createRandomParticle();
				} else {
					particles = new Particle[9];
					for (int i = 0; i < particles.length; i++)
						particles[i] = createRandomParticle();
				}
				break;
			case 5:
				particles = new Particle[1];
				particles[0] = createOrbitParticle();
				break;
			case 6:
				particles = new Particle[2];
				// Two parallel bolts start on mirrored offsets. Along a cardinal heading, the
				// offset on the travel axis is zeroed.
				particles[0] = createParticle(heading, -12, 12);
				particles[1] = createParticle(heading, 12, -12);
				break;
			case 7:
				// One particle per direction code, a 16-way burst.
				particles = new Particle[16];
				for (int i = 0; i < particles.length; i++)
					particles[i] = createParticle(directionCodes[i], 0, 0);
				break;
			}
		}
	}

	public void update() {
		if (finished)
			return;
		// frame advances before the null check, so it keeps counting even after the particles are
		// released.
		frame++;
		if (particles == null)
			return;

		int particlesCount = particles.length;
		if (particlesCount <= 0)
			return;

		int deadCount = 0;
		for (int i = 0; i < particlesCount; i++) {
			if (particles[i] != null) {
				if (particles[i].life > 0) {
					if (kind == -1) {
						// Velocity is held at 200 times the pixel rate. Integer division
						// truncates, so vy 150 moves 0 px.
						particles[i].x += particles[i].vx / 200;
						particles[i].y += particles[i].vy / 200;

						// The divisor is normally 1..19 after remainder 0 is mapped to 1. vy
						// therefore grows by 100 / divisor, between 5 and 100 per tick.
						int gravityDivisor = Math.abs(canvas.random.nextInt()) + 1;
						gravityDivisor %= 20;
						if (gravityDivisor == 0)
							gravityDivisor = 1;

						particles[i].vy += particles[i].gravity / gravityDivisor;
						particles[i].life--;
					} else {
						particles[i].x += particles[i].vx;
						particles[i].y += particles[i].vy;
						particles[i].life--;
						// Only owner 1 particles test enemies. The scan starts at index 1, so
						// element 0 of activeEntities is never tested. Enemies are tested only
						// while on screen and during STATE_PLAYING.
						if (unit.owner == 1) {
							int enemiesCount = canvas.activeEntities.size();
							for (int enemyIndex = 1; enemyIndex < enemiesCount; enemyIndex++) {
								Unit enemy = (Unit) canvas.activeEntities.elementAt(enemyIndex);

								if (canvas.isOnScreen(enemy))
								{
									if (GameScreen.screenState == GameScreen.STATE_PLAYING)
								{
									// The hit point is the particle position plus half the first
									// image's size, so this path needs a non-null image set.
									if (enemy.containsPoint(particles[i].x + images[0].getWidth()/2, particles[i].y + images[0].getHeight()/2)){
										
										// Hits land with a chance of hitChance percent: the roll is
										// 1..100, so 100 always lands.
										if ((Math.abs(canvas.random.nextInt()%100)+1)<=GameScreen.player.hitChance)
											enemy.hp = enemy.hp-(canvas.computeSkillPower(kind) + GameScreen.player.maxMagic/10);
										// The orbit particle survives hits: each hit costs it 5
										// extra ticks of life. Every other kind is consumed by its
										// first hit.
										if (kind == 5)
											particles[i].life -= 5;
										else
											particles[i].life = 0;
										if (enemy.baseDamage > 0)
											enemy.showHealthBar();
										if (enemy.hp <= 0)
											canvas.giveReward(enemy, enemy.pieceId);
										// A particle damages at most one enemy per tick.
										break;
									}
								}
								}
							}
						} else {
							if (GameScreen.player.containsPoint(particles[i].x + images[0].getWidth()/2, particles[i].y + images[0].getHeight()/2)){
								// The roll is 0..99, so 81 of 100 rolls land. The damage divisor
								// reads the unit's current actionChoice, not kind: baseDamage 100
								// deals 20 for actionChoice 1 and 50 otherwise.
								if ((Math.abs(canvas.random.nextInt()%100))<=80){
									if(this.unit.actionChoice == 1)
										GameScreen.player.hp -= unit.baseDamage/5;
									else GameScreen.player.hp -= unit.baseDamage/2;
									// A missed roll leaves the particle alive, so it can roll
									// again next tick while it still overlaps.
									particles[i].life = 0;
								}
								// checkDefeat runs after every overlap, whether the roll landed or
								// not.
								canvas.checkDefeat();
								continue;
							}
						}
					}
				} else {
					// Only non-null particles with no life left are counted.
					deadCount++;
				}
			}
		}

		if (deadCount >= particlesCount) {
			// Dropping particles makes render and renderOverlay return at once from then on.
			images = null;
			finished = true;
			particles = null;
		}
	}

	public void render(Graphics g, int camX, int camY) {
		if (particles == null)
			return;  

		if (finished)
			return;

		// Any exception while drawing is caught and ignored. One bad image index ends that frame's
		// drawing for the particles that follow.
		try{
			int particlesCount = particles.length;
			for (int i = 0; i < particlesCount; i++) {
				if (particles[i] != null) {
					if (particles[i].life > 0) {
						if (kind == -1) {
							g.setColor(0xff0000);
							g.fillRect(particles[i].x + camX, particles[i].y + camY, particles[i].size, particles[i].size);
						} else {						
							// Kinds 0 and 1 draw nothing.
							if (kind > 1) {
								// Kind 7 rotates each particle by its own code. Kind 5 has only
								// index 0, which gives code 1. Kind 4 uses code 3, which is
								// rotation 0.
								if (kind == 7) 
									heading = directionCodes[i];
								if (kind == 5) 
									heading = directionCodes[i];
								if (kind == 4)
									heading = 3;
								int rotation = 0;
								int imageIndex = 0;
								// Codes 1..4 and 9..16 cycle 180, 90, 0, 270. Codes 5..8 give 90,
								// 0, 180, 270. So heading 2 gives 90 and heading 7 gives 180. Any
								// other code leaves rotation 0.
								switch (heading) {
								case 1:
									rotation = 180;
									break;
								case 2:
									rotation = 90;
									break;
								case 3:
									rotation = 0;
									break;
								case 4:
									rotation = 270;
									break;
								case 5:
									rotation = 90;
									break;
								case 6:
									rotation = 0;
									break;
								case 7:
									rotation = 180;
									break;
								case 8:
									rotation = 270;
									break;
								case 9: 
									rotation = 180;
									break;
								case 10:
									rotation = 90;
									break;
								case 11:
									rotation = 0;
									break;
								case 12:
									rotation = 270;
									break;
								case 13:
									rotation = 180;
									break;
								case 14:
									rotation = 90; 
									break;
								case 15:
									rotation = 0;
									break;
								case 16:
									rotation = 270;
									break;
								}



								// Owner 1 alternates two frames. frame resets to 0 once it reaches
								// the image count. Other owners show index 1 only.
								if (kind == 2 && unit.owner == 1)
								{
									if (frame >= images.length)
										frame = 0;

									imageIndex += frame % 2;
								}
								else if (kind == 2)
								{
									 imageIndex+=1;
								}
								else if (kind == 3)
								{
									// Cycles three frames.
									if (frame >= images.length)
										frame = 0;

									imageIndex += frame % 3;

								}
								else if (kind == 4)
								{
									// Kind 4 draws here and skips the rotated draw below.
									// Particles 0-2, 3-5 and 6-8 use image pairs 0-1, 2-3 and 4-5,
									// alternating each tick.
									if (frame >= 24)
										frame = 0;
									imageIndex = frame;
									if (i == 0 || i == 1 || i == 2)
									GameMIDlet.game.drawImageIfPresent(g,(images[imageIndex%2]),particles[i].x +camX,particles[i].y +camY);
									if (i == 3 || i == 4 || i == 5)
										GameMIDlet.game.drawImageIfPresent(g,images[imageIndex%2+2],particles[i].x +camX,particles[i].y +camY);
									if (i == 6 || i == 7 || i == 8)
										GameMIDlet.game.drawImageIfPresent(g,images[imageIndex%2+4],particles[i].x +camX,particles[i].y +camY);

								}
								else if (kind == 5)
								{
									// Orbit of radius 40: frame % 24 picks the angle. At frame 3,
									// 707*40/1000 gives 28, so the particle sits at posX+28,
									// posY+28. It makes three laps over 72 frames. The position
									// written here is the one that update's next hit test reads.
									if (frame >= 72)
										frame = 0;
									imageIndex += frame % 4;
									particles[i].x = unit.posX + cosTable[frame%24] * 40/1000;
									particles[i].y = unit.posY + sinTable[frame%24] * 40/1000;

								}
								else if (kind == 7)
								{
									if (frame >= images.length)
										frame = 0;
									// No animation: codes 1-4 use frame 0, codes 5-8 frame 1,
									// codes 9-16 frame 2.
									if (directionCodes[i]<=4)
										imageIndex += 0;
									else
										if (directionCodes[i]<=8)
											imageIndex += 1;
										else 
											if (directionCodes[i]<=16)
												imageIndex += 2;

								}
								else if (kind == 6) 
								{ 
									if (frame >= images.length)
										frame = 0;
									// Alternates two frames.
									imageIndex += frame % 2;
								}

								// the image set holds four equal blocks, one per rotation
								switch (rotation) { 
								case GameScreen.ANGLE_90:
									// With 12 images, a block is 3, so a rotation matching
									// ANGLE_180 adds 6. A rotation matching none of the ANGLE
									// constants adds no offset.
									imageIndex += (images.length / 4 * 1);
									break;
								case GameScreen.ANGLE_180:
									imageIndex += (images.length / 4 * 2);
									break;
								case GameScreen.ANGLE_270:
									imageIndex += (images.length / 4 * 3);
									break;
								}
								if (kind != 4)
								{
									
									if (kind==6 || kind == 7)
									{
										// Kinds 6 and 7 draw 4 px left. Kind 3 draws 4 px right
										// for facingDir 1 or 3.
										canvas.drawImageIfPresent(g, images[imageIndex], particles[i].x + camX - 4, particles[i].y + camY);
									}
									else if (kind==3 && (unit.facingDir==1 || unit.facingDir==3)){
										canvas.drawImageIfPresent(g, images[imageIndex], particles[i].x +4 + camX, particles[i].y + camY);
									}
									else
										canvas.drawImageIfPresent(g, images[imageIndex], particles[i].x + camX, particles[i].y + camY);
								}

							}
						}
					}
				}
			}
		}
		catch(Exception e){}
	}
	public void renderOverlay(Graphics g, int camX, int camY) {
		if (particles == null)
			return;  

		if (finished)
			return;
		// Only kinds 2, 3, 5 and 6 draw an overlay, taken from effectTintModes[kind] 20 px below each
		// live particle. Kind 6 draws a count of 2.
		if (kind<2 || kind > 6)	
			return;
		if (kind == 4)
			return;

		int count = 1; 
		int particlesCount = particles.length;
		// One overlay per live particle. Null and spent slots are skipped.
		for (int i = 0; i < particlesCount; i++) {
			if (particles[i] != null) {
				if (particles[i].life > 0) {
					if (kind==6) count = 2;
					GameMIDlet.game.drawImageAtCamera(g, GameScreen.mapBuffer, null, particles[i].x + camX,
							particles[i].y + camY + 20, canvas.effectTintModes[kind], count,GameCanvas.lightingOn);
				}
			}
		}
	}
}
