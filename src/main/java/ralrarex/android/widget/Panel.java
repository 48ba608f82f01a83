package ralrarex.android.widget;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

/**
 * A window of components shown over the game. The thread that owns it calls update() in a loop:
 * each call shows the window if it is hidden and hands the button presses to onEvent. A press
 * hides the window until the next update(), so a panel that is done stays hidden.
 */
public class Panel {
	private final Vector<Component> components = new Vector<Component>();
	private final Vector<Component> pressed = new Vector<Component>();
	private Dialog window;
	private boolean shown;

	public void add(Component c) {
		components.addElement(c);
	}

	/** Takes a press of src; type 1 is a button press. */
	public void onEvent(Component src, int type) {
	}

	public void update() {
		Component[] events;
		synchronized (pressed) {
			events = pressed.toArray(new Component[pressed.size()]);
			pressed.clear();
			if (!shown && events.length == 0) {
				shown = true;
				IApplication.getInstance().getHandler().post(this::open);
			}
		}
		for (Component c : events) {
			onEvent(c, 1);
		}
	}

	private void open() {
		IApplication app = IApplication.getInstance();
		LinearLayout box = new LinearLayout(app);
		box.setOrientation(LinearLayout.VERTICAL);
		LinearLayout buttons = new LinearLayout(app);
		Vector<Runnable> readers = new Vector<Runnable>();
		for (Component c : components) {
			if (c instanceof TextField) {
				TextField f = (TextField) c;
				EditText edit = new EditText(app);
				edit.setText(f.text == null ? "" : f.text);
				if (f.maxLength > 0) {
					edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(f.maxLength)});
				}
				if (f.mode != 2) {
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				box.addView(edit);
				readers.add(() -> f.text = edit.getText().toString());
			} else if (c instanceof Button) {
				android.widget.Button b = new android.widget.Button(app);
				b.setText(c.text);
				b.setOnClickListener(v -> press(c, readers));
				buttons.addView(b);
			} else {
				TextView t = new TextView(app);
				t.setText(c.text);
				box.addView(t);
			}
		}
		box.addView(buttons);
		window = new Dialog(app);
		window.setCancelable(false);
		window.setContentView(box);
		window.show();
		ralrarex.android.ui.Dialog.getInstance().setWindow(window);
	}

	private void press(Component c, Vector<Runnable> readers) {
		for (Runnable r : readers) {
			r.run();
		}
		window.dismiss();
		synchronized (pressed) {
			pressed.addElement(c);
			shown = false;
		}
	}
}
