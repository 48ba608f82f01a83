package app.scene;

/**
 * Shows the boot screen's interstitial ad on the UI thread. The ad stand-in has no ad to show,
 * so the boot goes on at once.
 */
final class AdCallbackRunnable implements Runnable {
	private final BootForm form;

	AdCallbackRunnable(BootForm form) {
		this.form = form;
	}

	@Override
	public void run() {
		form.adSkipped = true;
	}
}
