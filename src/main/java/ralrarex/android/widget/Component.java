package ralrarex.android.widget;

/**
 * A part of a Panel: a label, a text field or a button, with its text.
 */
public abstract class Component {
	public String text;

	protected Component(String text) {
		this.text = text;
	}
}
