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
