package app.lineup;

import app.lineup.model.LineupData;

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
	
}
