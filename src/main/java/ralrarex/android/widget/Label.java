package ralrarex.android.widget;

/**
 * A line of text in a Panel.
 */
public class Label extends Component {
	public Label(String text) {
		super(text);
	}
}
