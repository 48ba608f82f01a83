/*
 * Ties the game, purchase, friend, lineup and install-bonus managers into the load, save and
 * lifecycle hooks of the SyncService base class, as a single instance. readExtra/writeExtra and
 * readData/writeData move one DataIO byte block per manager in a fixed order, so each reader must
 * take blocks in the order its writer puts them. onStart either sends the player to the store page
 * when the server id is higher than appId, or retries the purchase sync and may show the lineup
 * form. detectCheat starts a LoadTask thread on scene changes; that thread reports back through
 * the enabled and loadThread fields.
 */
package app.core;

import android.content.Intent;

import app.bonus.InstallBonusManager;
import app.bonus.sync.BonusSyncBase;
import app.billing2.ConnectForm;
import app.billing2.LineupForm;
import app.friend.FriendManager;
import app.lineup.LineupManager;
import app.purchase.PurchaseHandler;
import app.purchase.model.BasePurchaseHandler;
import game2.Game;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.service.SyncService;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import app.scene.GameMenuScreen;
import app.scene.GameLoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AppManager
  extends SyncService
{
  /**
   * Filled once by the constructor; most hooks below use these handles without null checks, so
   * login() must have run first.
   */
  private static Game game = null;
  private static FriendManager friendManager;
  private static InstallBonusManager bonusManager;
  private static PurchaseHandler purchaseHandler = null;
  private static LineupManager lineupManager;
  /**
   * Scene id seen by the previous detectCheat call; -1 makes the first non-zero scene count as a
   * change.
   */
  private int lastSceneId = -1;
  /**
   * LoadTask clears this when the purchase handler completes or its run throws, after which
   * detectCheat starts no further load threads.
   */
  boolean enabled = true;
  /**
   * Non-null only while a LoadTask runs, because LoadTask nulls it in its finally block;
   * detectCheat reads it to avoid a second thread and to decide on the connecting form.
   */
  Thread loadThread;
  /** Set by pause(). */
  private boolean paused;
  
  private AppManager()
  {
    game = Game.getInstance();
    purchaseHandler = PurchaseHandler.getInstance();
    friendManager = FriendManager.clearFlags();
    lineupManager = LineupManager.getInstance();
    bonusManager = InstallBonusManager.waitForResult();
  }
  
  /**
   * The first call builds the manager; later calls return the same object from the inherited
   * instance field.
   */
  public static AppManager login()
  {
    if (instance == null) {
      instance = new AppManager();
    }
    return (AppManager)instance;
  }
  
  @Override
  protected final void readExtra(InputStream stream)
    throws IOException
  {
    // Blocks are read as purchase, friend, lineup and then bonus; the bonus block is read only
    // while base flag 1 is set.
    purchaseHandler.load(DataIO.readBytes(stream));
    friendManager.load(DataIO.readBytes(stream));
    lineupManager.load(DataIO.readBytes(stream));
    if (hasFlag(1)) {
      bonusManager.load(DataIO.readBytes(stream));
    }
  }
  
  @Override
  protected final void writeExtra(OutputStream stream)
    throws IOException
  {
    DataIO.writeBytes(stream, purchaseHandler.save(), true);
    DataIO.writeBytes(stream, friendManager.save(), true);
    DataIO.writeBytes(stream, lineupManager.save(), true);
    DataIO.writeBytes(stream, bonusManager.save(), true);
  }
  
  @Override
  protected final void sendCounters(String key, byte[] data, boolean flag)
  {
    super.sendCounters(key, data, flag);
    // The refresh is tried only after a successful login, and any exception it throws is swallowed
    // so that the counters send itself is unaffected.
    if (loggedIn) {
      try
      {
        BasePurchaseHandler.getInstance().refresh();
      }
      catch (Exception e) {}
    }
  }
  
  @Override
  public final boolean onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Routes an activity result by request code to the purchase or bonus-sync handler; any other
    // code returns false so the caller can handle it.
    if (requestCode == 10001) {
      return BasePurchaseHandler.getInstance().onActivityResult(requestCode, resultCode, intent);
    }
    if (requestCode == 11000) {
      return BonusSyncBase.getInstance().onActivityResult(requestCode, resultCode, intent);
    }
    return false;
  }
  
  @Override
  protected final void readData(InputStream stream)
    throws IOException
  {
    purchaseHandler.loadData(DataIO.readBytes(stream));
    FriendManager manager = friendManager;
    // The friend block is read only to advance the stream; its bytes are dropped and the friend
    // manager is reset instead.
    DataIO.readBytes(stream);
    manager.resetData();
    if (hasFlag(2097152))
    {
      // The bonus block is likewise skipped and the bonus data reset, but only when flag 2097152
      // is set.
      DataIO.readBytes(stream);
      InstallBonusManager.resetData();
    }
  }
  
  @Override
  protected final void writeData(OutputStream stream)
    throws IOException
  {
    DataIO.writeBytes(stream, purchaseHandler.saveData(), true);
    DataIO.writeBytes(stream, FriendManager.saveData(), true);
    DataIO.writeBytes(stream, InstallBonusManager.saveData(), true);
  }
  
  @Override
  protected final void onPrepare()
  {
    purchaseHandler.prepare();
    FriendManager.prepare();
    bonusManager.initialize();
  }
  
  @Override
  public final void onStart()
    throws InterruptedException
  {
    GameLoop loop = GameLoop.getInstance();
    // When the local appId is below getServerId(), a translated message panel is shown, then the
    // store page for this package opens and the loop finishes; no sync happens on this path.
    if (appId < getServerId())
    {
      GameMenuScreen message = GameMenuScreen.createPanel(TextTranslator.translate("即将升级应用版本。"));
      loop.addForm(message);
      // Polls every 10 ms and ignores interrupts here, so only closing the panel ends the wait.
      while (message.isShowing()) {
        try
        {
          Thread.sleep(10L);
        }
        catch (Exception e) {}
      }
      String packageName = IApplication.getInstance().getPackageName();
      Dialog.openUrl("market://details?id=" + packageName + "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + packageName + "_lite%26utm_campaign%3Dbanner");
      loop.finish();
      return;
    }
    // up to three attempts, one second apart
    int attempt = 0;
    // A success breaks out at once; after a third failure startup goes on without a synced
    // handler, and an interrupt during the 1 s sleep leaves onStart as InterruptedException.
    while (attempt < 3)
    {
      try
      {
        purchaseHandler.update(false);
        purchaseHandler.sync(false);
      }
      catch (Exception e)
      {
        Thread.sleep(1000L);
        attempt++;
        continue;
      }
      break;
    }
    if (!Game.getInstance().isLocked())
    {
      // From the second boot on, with setting 2 at zero, a lineup is requested and reloaded.
      if ((bootCount > 1) && (Game.getSetting(2) == 0))
      {
        Game.lineupRequested = true;
        lineupManager.reload();
      }
      // The lineup form blocks this thread until closed, then a 500 ms pause follows; both exits
      // return.
      if ((Game.lineupRequested) && (LineupManager.getInstance().isPending()))
      {
        LineupForm form = new LineupForm((byte)0);
        loop.addForm(form);
        while (form.isShowing()) {
          try
          {
            Thread.sleep(10L);
          }
          catch (Exception e) {}
        }
        try
        {
          Thread.sleep(500L);
          return;
        }
        catch (Exception e)
        {
          return;
        }
      }
    }
  }
  
  @Override
  protected final void onClear()
  {
    purchaseHandler.clear();
    friendManager.clear();
    InstallBonusManager.clear();
  }
  
  @Override
  public final void reset()
  {
    if (purchaseHandler != null) {
      purchaseHandler.reset();
    }
    super.reset();
  }
  
  @Override
  public final void detectCheat()
  {
    super.detectCheat();
    if (started)
    {
      GameLoop loop = GameLoop.getInstance();
      BaseScene scene = loop.getScene(0);
      // A load starts only if loading is still enabled, no thread is running, scene 0 changed
      // since the last call, and its id is not 0.
      if ((enabled) && (loadThread == null) && (scene.getSceneId() != this.lastSceneId) && (scene.getSceneId() != 0))
      {
        if (purchaseHandler.isReady())
        {
          loadThread = new Thread(new LoadTask(this));
          loadThread.start();
          try
          {
            // The 20 ms pause lets a quick load finish and null loadThread, so the connecting form
            // appears only for slower loads.
            Thread.sleep(20L);
          }
          catch (Exception e) {}
          // still loading: show the connecting form
          if (loadThread != null) {
            loop.addForm(new ConnectForm());
          }
        }
        else
        {
          // If the handler is not ready, sync runs on the calling thread instead of a LoadTask.
          purchaseHandler.sync(true);
        }
      }
      // Updated on every call while started, so one scene triggers at most one load.
      this.lastSceneId = scene.getSceneId();
    }
  }
  
  @Override
  public final void saveState()
  {
    game.save();
  }
  
  @Override
  public final void onUpdate()
  {
    if (game.session != null)
    {
      game.setActive(true);
      game.setActive(false);
    }
    // The save runs whether or not a session exists.
    game.save();
  }
  
  public final long getFirstRunTime()
  {
    return firstRunTime;
  }

  /** The same as start(dev, release, state): the two hosts of the game server and the saved service state. */
  public final void setHosts(String devHost, String releaseHost, byte[] savedState)
    throws IOException
  {
    start(devHost, releaseHost, savedState);
  }
  
  /** The same as ensureReady: logs in and runs onStart, once. */
  public final void start()
    throws Exception
  {
    ensureReady();
  }
  
  /** The same as isInitialized. */
  public final boolean isReady()
  {
    return isInitialized();
  }
  
  /** Whether the login to the game server succeeded. */
  public final boolean isLoggedIn()
  {
    return loggedIn;
  }
  
  /** The same as fetchData: the reply to a request of the game server. */
  public static byte[] request(String url)
  {
    return fetchData(url);
  }
  
  /** The same as buildParam. */
  public static String param(String key, String value)
  {
    return buildParam(key, value);
  }
  
  /** The same as ensureReady; only an uninitialized service fails, and that failure is not checked. */
  public final void connect()
  {
    try
    {
      // Checked exceptions from ensureReady are wrapped in IllegalStateException and runtime ones
      // rethrown unchanged, so callers need no throws clause.
      ensureReady();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  /** The same as saveState. */
  public final void save()
  {
    saveState();
  }
  
  /** The same as clearFlags: a new game starts without the last game's purchase, friend and bonus blocks. */
  public final void refresh()
  {
    clearFlags();
  }
  
  /** Marks the service paused and saves (onUpdate), before another activity takes over. */
  public final void pause()
  {
    // The flag is set before the save, so isPaused() returns true even if onUpdate throws.
    paused = true;
    onUpdate();
  }
  
  /** Whether pause() handed the game over to another activity. */
  public final boolean isPaused()
  {
    return paused;
  }
  
  /** The same as getUserId: the player's code on the game server. */
  public final String getFriendsCode()
  {
    return getUserId();
  }
  
  /** The same as getFirstRunTime: when the device clock was first found set forward, 0 if never. */
  public final long getCheatLevel()
  {
    return getFirstRunTime();
  }
  
  /** 1 when the device has an su binary (rooted), else 0. */
  public final int getRootState()
  {
    // Only these three locations are checked; the first one that exists returns 1, and an su
    // binary anywhere else yields 0.
    String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
    for (String path : paths) {
      if (new java.io.File(path).exists()) {
        return 1;
      }
    }
    return 0;
  }
}
