import java.util.Vector;

/** The tornado's lives and health in a round. */
public final class Player {
	public static int lives;
	public static float reserve;
	public static float health;
	public static float respawnTimer;
	public static int activeGroup;
	// The targets swallowed in career mode.
	public static Vector targets = new Vector();
}
