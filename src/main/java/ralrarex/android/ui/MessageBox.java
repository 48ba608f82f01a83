package ralrarex.android.ui;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

/**
 * A modal message that blocks the calling (game or worker) thread until it is answered.
 * Types: 0 and 1 OK; 3 yes/no; 4 yes/no/cancel. Answers: 4 yes or OK, 8 no, 2 cancel.
 */
public final class MessageBox {
	public static final int YES = 4, NO = 8, CANCEL = 2;

	private final int type;
	private final String title;
	private String message = "";
	private volatile int result;

	public MessageBox(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** The same as setMessage. */
	public void setText(String message) {
		setMessage(message);
	}

	/** Shows the message on the UI thread and waits for the answer. */
	public int show() {
		IApplication app = IApplication.getInstance();
		CountDownLatch answered = new CountDownLatch(1);
		app.getHandler().post(() -> {
			AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(message)
					.setCancelable(type == 4)
					.setOnCancelListener(d -> answer(CANCEL, answered))
					.setPositiveButton(type == 3 || type == 4 ? "是" : "确定", (d, w) -> answer(YES, answered));
			if (type == 3 || type == 4) {
				b.setNegativeButton("否", (d, w) -> answer(NO, answered));
			}
			if (type == 4) {
				b.setNeutralButton("取消", (d, w) -> answer(CANCEL, answered));
			}
			AlertDialog shown = b.show();
			shown.setOnDismissListener(d -> {
				if (answered.getCount() > 0) {
					answer(CANCEL, answered);
				}
			});
			Dialog.getInstance().setWindow(shown);
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return CANCEL;
		}
		return result;
	}

	private void answer(int value, CountDownLatch answered) {
		result = value;
		answered.countDown();
	}
}
