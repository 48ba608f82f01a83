package app.lineup;

import app.lineup.model.LineupData;
import app.lineup.model.LineupItem;

import java.io.IOException;

public final class LineupManager extends LineupData {
	
	protected LineupManager() {}
	
	/** Singleton */
	public static LineupManager getInstance() {
		// Created on first call; every later call returns that same object.
		if (instance == null) {
			instance = new LineupManager();
		}
		return (LineupManager)instance;
	}
	
	public final void reload() {
		super.refresh();
	}

	/** The same as getSelected. */
	public final LineupItem[] getItems() {
		return getSelected();
	}

	/** The same as releaseImages. */
	public final void release() {
		releaseImages();
	}

	/** The same as readCounts. */
	public final void load(byte[] data) throws IOException {
		readCounts(data);
	}

	/** The same as serializeCounts. */
	public final byte[] save() throws IOException {
		return serializeCounts();
	}

	/** The same as hasSelection: a promotion is picked and waits to be shown. */
	public final boolean isPending() {
		return hasSelection();
	}
}
