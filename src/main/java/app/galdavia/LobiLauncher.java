/*
 * Opens an external chat activity, but only when the default locale's country matches JP. It
 * pauses the app through AppManager, then builds an explicit intent carrying a version number and
 * an encoded payload of one int and one long. The intent starts only after the package manager
 * confirms some activity resolves it. A missing target or any other exception posts an error panel
 * instead. The shared instance field is filled by the subclass's getInstance.
 */
package app.galdavia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.core.AppManager;
import app.scene.GameMenuScreen;
import game2.Game;
import ralrarex.android.lobi.LobiComponents;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.UrlText;
import value.wrap.PayloadCodec;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

public abstract class LobiLauncher {
    protected static LobiLauncher instance = null;

    protected LobiLauncher() {}

    /**
     * The country is read once, when the launcher is constructed.
     */
    private UrlText countryCode = new UrlText(Locale.getDefault().getCountry());

    public static final UrlText chatAction = new UrlText("net.pelratra.android.LOBI_CHAT");
    public static final UrlText rankingAction = new UrlText("net.pelratra.android.LOBI_RANKING");
    public static final UrlText dataVersionKey = new UrlText("net.pelratra.android.LobiDataVersion");
    public static final UrlText dataKey = new UrlText("net.pelratra.android.LobiData");

    public final void launch() {
        try {
            if (countryCode.matches("JP")) {
                AppManager.login().pause();

                final Intent intent = new Intent(chatAction.get());
                final int gameVersion = 100;

                final ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int cookie = 112;
                // The payload is a 4-byte int followed by an 8-byte long, written by DataIO and
                // then turned into text by PayloadCodec.
                DataIO.writeInt(bo, cookie);
                long staff = 0;
                DataIO.writeLong(bo, staff);
                final UrlText payload = PayloadCodec.encode(bo.toByteArray());

                intent.setClassName(LobiComponents.packageName.get(), LobiComponents.activityClass.get());

                // NEW_TASK together with CLEAR_TASK starts the target in a fresh task and clears
                // any existing task for it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(dataVersionKey.get(), gameVersion);
                intent.putExtra(dataKey.get(), payload.get());

                final Activity context = IApplication.getActivity();
                final PackageManager pm = context.getPackageManager();
                // An empty query result is turned into ActivityNotFoundException, so it reaches
                // the same error panel as a failed start.
                List<ResolveInfo> intents = pm.queryIntentActivities(intent, 0);
                if (intents.isEmpty()) {
                    throw new ActivityNotFoundException();
                }

                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Game.postMessage(GameMenuScreen.createPanel(LobiComponents.errorMessage));
        } catch (Exception ex) {
            Game.postMessage(GameMenuScreen.createPanel(LobiComponents.errorMessage));
        }
    }
}
