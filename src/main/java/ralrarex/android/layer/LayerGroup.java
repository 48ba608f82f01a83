/*
 * Combines child layers into one: update and draw walk the children in list order, so later
 * children draw on top, while touch asks them from last to first.
 */
package ralrarex.android.layer;

import java.util.Vector;

import ralrarex.android.ui.Canvas;

/**
 * A layer made of child layers, drawn in order and touched from the top one down.
 */
public class LayerGroup extends Layer {
	public final Vector<Layer> children = new Vector<Layer>();

	@Override
	public void update() {
		super.update();
		for (int i = 0; i < children.size(); i++) {
			children.elementAt(i).update();
		}
	}

	@Override
	public void draw(Canvas g) {
		for (int i = 0; i < children.size(); i++) {
			Layer child = children.elementAt(i);
			if (child.isVisible()) {
				child.paint(g);
				g.flush();
			}
		}
	}

	@Override
	public void drawOverlay(Canvas g) {
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i).isVisible()) children.elementAt(i).drawOverlay(g);
		}
	}

	@Override
	public boolean touch(int action, int px, int py) {
		// The topmost visible child that takes the touch ends the search, so children below it
		// never see it.
		for (int i = children.size() - 1; i >= 0; i--) {
			Layer child = children.elementAt(i);
			if (child.isVisible() && child.touch(action, px, py)) {
				return true;
			}
		}
		// Only when no child took the touch do the group's own areas get it, or the group blocks
		// it if isDismissable says so.
		return super.touch(action, px, py);
	}
}
