import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Career progress, kept in record "vl", and the round boundary of the level being played. */
public final class SettingsStore {
	// Levels completed in the career.
	public static int progress;
	// The level's round boundary around its centre, 0 for none.
	public static float boundaryRadius;

	public static void load(byte[] data) {
		progress = 0;
		if (data != null) {
			try {
				progress = new DataInputStream(new ByteArrayInputStream(data)).readInt();
			} catch (IOException e) {
			}
		}
	}

	public static void reset() {
		progress = 0;
		save();
	}

	public static void levelWon(int level) {
		if (level + 1 > progress) {
			progress = level + 1;
			save();
		}
	}

	private static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeInt(progress);
		} catch (IOException e) {
		}
		Display2.writeRecord("vl", bytes.toByteArray());
	}

	public static boolean hasProgress() {
		return progress > 0;
	}

	public static boolean boundaryEnabled() {
		return boundaryRadius > 0.0F;
	}

	public static void playSound(int n) {
		Display2.playSound(65536 + n, 1);
	}
}
