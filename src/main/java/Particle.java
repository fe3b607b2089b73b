/**
 * One moving point of an Effect: position, velocity, gravity, remaining life and size.
 */
public class Particle {
	int x;
	int y;
	int vx;
	int vy;
	int gravity;
	int life;
	int size;
}
