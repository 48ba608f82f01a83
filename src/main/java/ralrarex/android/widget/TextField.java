package ralrarex.android.widget;

/**
 * A text entry in a Panel: text holds what was entered, at most maxLength characters; mode 2
 * takes any characters, other modes one line.
 */
public class TextField extends Component {
	public int mode;
	public int maxLength;

	public TextField(String text) {
		super(text);
	}
}
