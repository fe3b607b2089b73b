/**
 * A script variable: declared by opcode 7, set by 8, tested by 9, and saved with the game.
 */
public class Variable {
	String name;
	int value;
}
