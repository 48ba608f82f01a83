package ralrarex.android.widget;

/**
 * A button in a Panel; a press reaches Panel.onEvent with type 1.
 */
public class Button extends Component {
	public Button(String text) {
		super(text);
	}
}
