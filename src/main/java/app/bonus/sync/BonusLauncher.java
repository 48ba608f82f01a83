/*
 * Starts an external activity for the install bonus flow and turns what it returns into a
 * BonusResponse handed to a Callback. launch builds an explicit intent carrying a data-version
 * extra and the encoded request text, stores the callback and request code, and starts the
 * activity for a result. handleResult must then be given the host activity's onActivityResult
 * arguments, so it can match the request code, parse the returned text into InstallBonusData and
 * report success or an error code. A failure to start is reported through the same callback with
 * null data.
 */
package app.bonus.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import ralrarex.android.club.ClubInfo;
import ralrarex.android.util.UrlText;

public final class BonusLauncher
{
    /**
     * Data is non-null only on the success path, where the response code is 0; every error path
     * passes null.
     */
    public static interface Callback
    {

        public abstract void onResult(BonusResponse bonusrespo, InstallBonusData installbonusdata);
    }


    /**
     * Logging starts disabled, and no method in this class turns it on, so logDebug and logError
     * write nothing.
     */
    public BonusLauncher()
    {
        DEBUG = false;
        LOG_TAG = "IbHelper";
    }

    private void logDebug(String s)
    {
        if(DEBUG)
            Log.d(LOG_TAG, s);
    }

    private void logError(String s)
    {
        if(DEBUG)
            Log.e(LOG_TAG, "Install bonus error: " + s);
    }

    public final void disableLogging()
    {
        DEBUG = false;
    }

    /**
     * The request code is fixed at 11000, and handleResult acts only on results carrying it. The
     * callback is stored before the activity starts, so the later handleResult reports to it.
     */
    public final void launch(Activity activity, UrlText urltext, Callback callback)
    {
        try
        {
            Intent intent = new Intent(ACTION_INSTALL_BONUS.getText());
            intent.setClassName(ClubInfo.PACKAGE_NAME.getText(), ClubInfo.CLASS_NAME.getText());
            // The data version sent is always 100.
            intent.putExtra(EXTRA_DATA_VERSION.getText(), 100);
            intent.putExtra(EXTRA_DATA.getText(), urltext.getText());
            logDebug("Launching acme bonus intent for install bonus. Request code: 11000");
            requestCode = 11000;
            this.callback = callback;
            // Checking for a matching activity first sends a missing target app down the
            // ActivityNotFoundException path and its code -2, rather than failing inside
            // startActivityForResult.
            if(activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
                throw new ActivityNotFoundException();
            activity.startActivityForResult(intent, 11000);
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            logError("ActivityNotFoundException while launching acme bonus flow for install bonus");
            // -2 means no activity matched the intent.
            BonusResponse bonusresponse1 = new BonusResponse(-2, "Activity not found exception while starting bonus flow");
            if(callback != null)
                callback.onResult(bonusresponse1, null);
        }
        catch(Exception exception)
        {
            logError("Exception while launching acme bonus flow for install bonus");
            if(DEBUG)
                exception.printStackTrace();
            // -5 covers any other failure while building or starting the intent, such as a null
            // urltext.
            BonusResponse bonusresponse = new BonusResponse(-5, "Exception while starting bonus flow");
            if(callback != null)
                callback.onResult(bonusresponse, null);
        }
    }

    /**
     * i is the request code, j the Android result code (-1 is RESULT_OK, 0 is RESULT_CANCELED) and
     * intent the returned data. It returns true when i matches the stored request code, meaning
     * the result was consumed, and false otherwise. Before any launch requestCode is 0.
     */
    public final boolean handleResult(int i, int j, Intent intent)
    {
        boolean flag = false;
        if(i == requestCode)
        {
            if(intent == null)
            {
                logError("Received data is null.");
                BonusResponse bonusresponse13 = new BonusResponse(-1, "Received data is null.");
                if(callback != null)
                    callback.onResult(bonusresponse13, null);
                flag = true;
            } else
            {
                // A missing response extra reads as 0, the success value, so success then rests on
                // the result code alone.
                int k = intent.getIntExtra(EXTRA_RESPONSE.getText(), 0);
                String s = intent.getStringExtra(EXTRA_DATA.getText());
                // Success needs both RESULT_OK and a response extra of 0. For example, j = -1 with
                // k = 3 falls to the next branch, and the callback gets code 3.
                if(j == -1 && k == 0)
                {
                    logDebug("Successful resultcode from acmebonus activity.");
                    logDebug("Install bonus data: " + s);
                    logDebug("Extras: " + intent.getExtras());
                    if(s == null)
                    {
                        logError("BUG: either install bonus data is null.");
                        logDebug("Extras: " + intent.getExtras());
                        BonusResponse bonusresponse12 = new BonusResponse(-5, "AcmeBonus returned null install bonus data");
                        if(callback != null)
                            callback.onResult(bonusresponse12, null);
                        return true;
                    }
                    InstallBonusData installbonusdata;
                    // A payload that cannot be parsed is reported as -1 instead of being thrown to
                    // the caller.
                    try
                    {
                        installbonusdata = new InstallBonusData(s);
                    }
                    catch(Exception exception1)
                    {
                        logError("Failed to read install bonus data.");
                        if(DEBUG)
                            exception1.printStackTrace();
                        BonusResponse bonusresponse11 = new BonusResponse(-1, "Failed to read install bonus data.");
                        if(callback != null)
                            callback.onResult(bonusresponse11, null);
                        return true;
                    }
                    if(callback != null)
                        callback.onResult(new BonusResponse(0, "Success"), installbonusdata);
                } else
                if(j == -1)
                {
                    logDebug("Result code was OK but acme club response was not OK: " + k);
                    if(callback != null)
                    {
                        BonusResponse bonusresponse7 = new BonusResponse(k, "Problem install bonus.");
                        callback.onResult(bonusresponse7, null);
                    }
                } else
                if(j == 0)
                {
                    // A cancel maps to -3, whatever the response extra holds.
                    logDebug("Install bonus canceled - Response: " + k);
                    BonusResponse bonusresponse2 = new BonusResponse(-3, "User canceled.");
                    if(callback != null)
                        callback.onResult(bonusresponse2, null);
                } else
                {
                    // Any other result code, such as a custom one, maps to -4.
                    logError("Install bonus failed. Result code: " + Integer.toString(j) + ". Response: " + k);
                    BonusResponse bonusresponse1 = new BonusResponse(-4, "Unknown install bonus response.");
                    if(callback != null)
                        callback.onResult(bonusresponse1, null);
                }
                flag = true;
            }
        }
        return flag;
    }

    /**
     * EXTRA_DATA carries the request out and the reply back, so both directions use the same key.
     */
    public static final UrlText ACTION_INSTALL_BONUS = new UrlText("net.pelratra.android.INSTALL_BONUS");
    public static final UrlText EXTRA_RESPONSE = new UrlText("net.pelratra.android.Response");
    public static final UrlText EXTRA_DATA_VERSION = new UrlText("net.pelratra.android.InstallBonusDataVersion");
    public static final UrlText EXTRA_DATA = new UrlText("net.pelratra.android.InstallBonusData");
    /**
     * Set by launch; 0 until then.
     */
    private int requestCode;
    private Callback callback;
    private boolean DEBUG;
    private String LOG_TAG;

}
