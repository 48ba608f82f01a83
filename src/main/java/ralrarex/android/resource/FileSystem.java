package ralrarex.android.resource;

import java.io.File;

import ralrarex.android.ui.IApplication;

/**
 * The folder, in the app's private files, that holds the files the game writes (the record stores).
 */
public final class FileSystem {
	private static String rootFolder = "";

	private FileSystem() {
	}

	/** The asset's bytes (ResourceLoader.readBytes), or null when it is missing. */
	public static byte[] open(String name) {
		return ResourceLoader.readBytes(name);
	}

	/** The same as open. */
	public static byte[] openFile(String name) {
		return open(name);
	}

	/** The same as open. */
	public static byte[] load(String name) {
		return open(name);
	}

	/** The same as open. */
	public static byte[] read(String name) {
		return open(name);
	}

	/** The same as open. */
	public static byte[] readFile(String name) {
		return open(name);
	}

	public static void setRootFolder(String folder) {
		rootFolder = folder;
	}

	/** The named file in the root folder, which is made when missing. */
	public static File getFile(String name) {
		File dir = new File(IApplication.getInstance().getFilesDir(), rootFolder);
		dir.mkdirs();
		return new File(dir, name);
	}
}
