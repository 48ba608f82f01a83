/*
 * Shows a modal text-entry panel and returns what the user confirmed, or null if they left. show
 * blocks the calling thread, repeatedly updating the panel until onEvent sets done. onEvent checks
 * the entered text against a width limit, the forbidden-character list and emptiness. It shows a
 * message box for the first failing check and keeps the panel open. On success it stores the text
 * in result; changed text is tagged with a trailing "\b" in full-width mode.
 */
package app.dialog;

import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;
import ralrarex.android.widget.Button;
import ralrarex.android.widget.Component;
import ralrarex.android.widget.Label;
import ralrarex.android.widget.Panel;
import ralrarex.android.widget.TextField;

public final class TextInputDialog extends Panel {
	
	private Label titleLabel;
	private TextField inputField;
    private Button confirmButton;
    private Button backButton;
    
    private Dialog owner;
    public String initialText;
    public String text;
    private int maxLength;
    public String result;
    private boolean done;
    /**
     * If the submitted text contains any of these characters it is rejected; the error message
     * lists them separated by single spaces.
     */
    private char[] forbiddenChars = { '/', '|', '<', '>', '\'' };
    private String fieldName = "名字";
    private boolean fullWidth = true;
    private boolean trimSpaces = false;
    private int inputMode = 2;
    
    public TextInputDialog() {
    }
    public TextInputDialog(final String title, final String text) {
    	// Mode 2 with a 12-unit limit keeps fullWidth true and trimSpaces false, so input is not
    	// trimmed and changed results keep their "\b" marker.
    	init(title, text, 12, 2, null);
    }
    public TextInputDialog(final String title, final String text, int len, final String name) {
    	init(title, text, len, 0, name);
    }
    private void init(final String title, final String text, int len, int mode, final String name) {
    	this.initialText = text;
    	this.maxLength = len;
    	this.inputMode = mode;
    	if (name != null) this.fieldName = name;
    	// Any mode other than 2 trims the submitted text and strips the trailing "\b" from changed
    	// results.
    	if (mode != 2) { fullWidth = false; trimSpaces = true; }
    	titleLabel = new Label(title);
    	inputField = new TextField(text);
    	inputField.mode = mode;
    	inputField.maxLength = len;
    	confirmButton = new Button("确定");
    	backButton = new Button("返回");
        // Keeps the field's starting contents; onEvent compares the submitted value with it to
        // tell whether the user changed anything.
        this.text = inputField.text;
        add(titleLabel);
        add(inputField);
        add(confirmButton);
        add(backButton);
	}
	
	/**
	 * Before taking input, waits in 100 ms steps while bit 0x100000 of the owner's key state is
	 * set. It then loops on update until onEvent sets done and returns result, which is null after
	 * a cancel.
	 */
	public final String show(Dialog owner) {
        //同キーを押し続けるかもしれないから待っておく。
        while ((owner.getKeyState() & 0x100000) != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
		this.owner = owner;
		done = false;
		while (!done) {
			super.update();
			IApplication.sleep(1);
		}
		return result;
	}
	
	public final void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** The same as setFieldName. */
	public final void setHint(String fieldName) {
		setFieldName(fieldName);
	}
    
    @Override
    public final void onEvent(Component src, int type) {
        if (type != 1) return;
        if (src == confirmButton) {
        	//名前長をチェック
        	String addr = inputField.text.replace('\n', ' ');
        	if (trimSpaces) addr = addr.trim();
        	//半角は1、それ以外は2として数える
        	int l = 0;
        	// Printable ASCII and U+FF61 to U+FF9F count as 1 and every other char as 2, so "ab"
        	// plus one CJK ideograph counts 1+1+2 = 4 against maxLength.
        	for (int i=0; i<addr.length(); i++) {
        		char c = addr.charAt(i);
        		if (
                        (c < 0x007F && c >= 0x0020)
                        || (c > 0xFF60 && c <= 0xFF9F)
        		) {
        			l += 1;
        		} else {
        			l += 2;
        		}
        	}
        	int ret = (l > maxLength) ? 1 : 0;
        	//禁止文字をチェック
        	for (int i=0; i<forbiddenChars.length; i++) {
        		if (addr.indexOf(forbiddenChars[i]) != -1) {
        			ret = 2;
        		}
        	}
        	// The checks run in this order, so empty input (3) wins over a forbidden character
        	// (2), which wins over an over-long entry (1).
        	if (addr.length() == 0) ret = 3;
        	
        	//問題がなければ確定する
        	if (ret == 0) {
	        	result = addr;
	        	//変更がなければ初期値を返す
	        	if (result.equals(text)) {
	        		result = initialText;
	        	} else {
	        		result += "\b";
	        	}
	        	if (!fullWidth && result.endsWith("\b")) {
	        		result = result.substring(0, result.length()-1);
	        	}
	        	done = true;
	        	return;
        	}
        	
        	if (ret == 1) {
	        	//メッセージボックスを出してもう一度
	        	int len = maxLength;
	        	// In mode 2 under a double-byte locale the limit is reported in full-width
	        	// characters, so 12 units show as 6; other modes report maxLength unchanged.
	        	if (NetworkState.isDoubleByteLocale()) {
	        		len /= 2;
	        	}
	        	String msg = "请输入全角<0>文字以内。";
	        	if (inputMode != 2) {
	        		msg = "请输入<0>文字以内。";
	        		len = maxLength;
	        	}
	        	MessageBox mb = new MessageBox(1, "信息");
	        	mb.setMessage(StringUtil.format(NetworkState.translate(msg), String.valueOf(len)));
	        	mb.show();
        	} else if (ret == 2) {
	        	//メッセージボックスを出してもう一度
	        	MessageBox mb = new MessageBox(1, "信息");
	        	String on = "";
	        	for (int i=0; i<forbiddenChars.length; i++) {
	        		if (on.length() > 0) on += " ";
	        		on += (forbiddenChars[i]);
	        	}
	        	mb.setMessage(StringUtil.format(NetworkState.translate("在系统上 <0> 无法使用。"), on));
	        	mb.show();
        	} else if (ret == 3) {
	        	MessageBox mb = new MessageBox(1, "信息");
	        	mb.setMessage(StringUtil.format(NetworkState.translate("请输入<0>。"), fieldName));
	        	mb.show();
        	}
        } else {
        	// Any other source firing type 1, such as the back button, cancels the dialog, so show
        	// returns null.
        	result = null;
        	done = true;
        }
    }
    
}
