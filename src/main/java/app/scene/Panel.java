package app.scene;

import ralrarex.android.ui.SpriteFrame;

/**
 * The marks drawn over a list's chosen row (widgets[1] the cursor), with the frame they are at.
 */
public final class Panel {
	public SpriteFrame[] widgets;
	public int offset;

	/** The same as widgets. */
	public SpriteFrame[] items;

	public Panel(SpriteFrame[] widgets) {
		this.widgets = items = widgets;
	}
}
