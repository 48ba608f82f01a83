/*
 * Game activity. onCreate runs KTInit before the base class starts. KTInit sets up analytics and
 * the interstitial SDK, then verifies the signing certificate. runMain sets the screen colour,
 * mode and landscape orientation. It then loads the soft-key and text tables from a resource
 * archive, and drives GameLoop frame by frame while the loop has scenes. When a finished scene's
 * timer runs out, it switches the scene to null. Ad state is shared through inst and bann, which
 * are advanced by showBanner, onPause, showInit and the ad listener classes. Any Throwable from
 * the loop is appended to a saved error text, shown in a message box and, if dialog flag 0x800 is
 * set, followed by a report screen.
 */
package net.pelratra.android.fight_ja;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import game2.Game;
import app.scene.ArchiveSendForm;
import app.scene.GameLoop;

import ralrarex.android.resource.Resource;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.CancelException;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.Scene;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

/**
 * メイン＋アプリケーションクラス
 *
 */
public class Main extends IApplication {

 /** 現在のシーン。 */
 public static Scene scene;
 /** シーン後処理までのカウンタ。 */
 public static int sceneTimer;

 /**
  * Set to this activity in KTInit. The ad listeners use it as their context and as the target of
  * addContentView.
  */
 Activity me;
 /**
  * Interstitial stage. showBanner moves it from 0 to 1 and onPause moves it from 1 to 2. showInit
  * shows an ad only at 2; a successful show sets 3 and closing the ad sets 2 again.
  */
 int inst = 0;
 /**
  * Starts true. showBanner clears it, and AdCloseListener sets it again after the banner is
  * closed.
  */
 boolean bann = true;
 LinearLayout adlayout;

 /**
  * Becomes true on the first onPause. Until then, onResume skips MobclickAgent.onResume.
  */
 private boolean iskairosoft = false;


 private void KTInit(){

    me = this;
    com.umeng.analytics.AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY");
    com.umeng.analytics.AnalyticsConfig.setChannel("进发！英雄基地");
    com.umeng.analytics.AnalyticsConfig.enableEncrypt(true);

    String APPKEY = "YOUR_PUJIA_APPKEY";
     //初始化插屏广告
     com.pujia.api.PujiaAIManager.getInstance().init(this, APPKEY);

    // 署名を検証し、一致しなければ終了する。
    String s = null;
    try {
        // Takes the first signing certificate as a string. Only its hashCode is compared, against
        // the fixed value below. A lookup failure or a mismatch ends the process.
        s = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
    } catch (PackageManager.NameNotFoundException e) {
        System.exit(0);
        return;
    }
    if (s.hashCode() != - 773051704) System.exit(0);

 }

 /**
  * コンストラクタ。
  */
 public Main() {
  // 最初のシーンに切替える。
  switchScene(this);
 }

 /**
  * シーン切替。
  * @param scene 新しいシーン
  */
 public static void switchScene(Scene scene) {
  // A null scene fades sound with options[3] * 51 as the second argument; for example, an option
  // of 5 gives 255. Any real scene passes 0.
  Game      game       = Game.getInstance();
  SoundPlayer soundPlayer = SoundPlayer.getInstance();

  Main.scene    = scene;
  // runMain decrements this only while the scene is in state 3 or 0. Because the test is
  // sceneTimer-- <= 0, starting at 20 means the switch happens on the 21st such frame.
  Main.sceneTimer = 20;

  if (Main.scene == null) {
   soundPlayer.fade(0, game.record.options[3] * 51);
  } else {
   soundPlayer.fade(0, 0);
  }
 }

  /**
   * Acts only while bann is true: it clears bann and moves inst from 0 to 1. A second call before
   * bann is set again does nothing.
   */
  final void showBanner() {
      if (bann == true){
          bann = false;
          if (inst == 0) inst = 1;
      }
  }

  /**
   * Shows an interstitial only at stage 2, which requires a showBanner followed by an onPause.
   * onFailure leaves the stage unchanged.
   */
  private void showInit(){
      if (inst == 2) {
          com.pujia.api.PujiaAIManager.getInstance().show(this, new com.pujia.api.listener.PujiaAIListener() {

              @Override
              public void onSuccess() {
                  inst = 3;
              }

              @Override
              public void onFailure() {
              }

              @Override
              public void onClosed() {
                  inst = 2;
              }
          });
      }
  }

 @Override
 protected final void runMain() {
  int      reftime;
  Game      game    = Game.getInstance();
  Dialog     dialog  = Dialog.getInstance();
  MessageBox   msgbox;
  String     msg;
  String[] ss;
  GameLoop  loop     = GameLoop.getInstance();
  ArchiveReader ar;

  // 画面の色を設定する。
  dialog.setColor(Canvas.rgb(208, 217, 240));

  // The dialog, mode, orientation and loop view must all be set before the first frame runs.
  dialog.setActivity(this);
  ((IApplication)this).setMode(1);
  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  loop.setView(game.view);

  // 特殊ソフトキーテーブル、辞書テーブルを取り込む。
  ar = null;
  try {
   // Opens archive (1, 0). The finally block closes the reader even if parsing throws. Any
   // exception here just leaves the tables unset.
   ar = new ArchiveReader(Resource.open(1, 0));

   ss = StringUtil.readLines(ar, "softkey.txt");
   if (ss != null) {
    String[][] ss1 = new String[ss.length][];

    for (int i = 0; i < ss1.length; i++) {
     // Each line becomes one table row, split on tab characters.
     ss1[i] = StringUtil.split(ss[i], "\t", false, false);
    }

    NetworkState.setSoftKeys(ss1);
   }

   ss = StringUtil.readLines(ar, "text.txt");
   if (ss != null) {
    String[][] ss1 = new String[ss.length][];

    for (int i = 0; i < ss1.length; i++) {
        // Literal backslash-n pairs in text.txt become real newlines before the line is split.
        ss[i] = StringUtil.replace(ss[i], "\\n", "\n");

        ss1[i] = StringUtil.split(ss[i], "\t", false, false);
    }

    NetworkState.setTexts(ss1);
   }
  } catch(Exception e) {

  } finally {
   if (ar != null) ar.close();
  }

  // スレッド本体。
  try {
   // Runs while the loop has scenes. A CancelException only skips the rest of that frame; scene
   // post-processing below still runs.
   while (loop.getDepth() > 0) {
    try {
     reftime = loop.getFrameTime();

     loop.update();
     loop.waitFrame(reftime);
    } catch (CancelException e) {

    }

    // シーン後処理。
    if (scene != null && (scene.getState() == 3 || scene.getState() == 0) && sceneTimer-- <= 0) {
     // Reached once the current scene is in state 3 or 0 and its timer has run down. The
     // short-circuit means the timer counts down only in those states.
     switchScene(null);
    }
   }
  } catch (Throwable e) {
   // With no screen yet, only a message box is shown. Otherwise the error and the scene stack are
   // first written to the record and saved.
   e.printStackTrace();
   if (game.screen == null) {
    msgbox = new MessageBox(0, "ｴﾗｰ");
    msgbox.setMessage("エラーが発生しました。");
    msgbox.show();
   } else {
    // エラーメッセージを作成する。
    msg = "";
    // Lists the name of each scene on the loop, one per line, to follow the exception text.
    for (int i = 0; i < loop.getDepth(); i++) {
     msg += loop.getSceneName(i) + "\n";
    }

     game.record.texts[4] += e.toString() + ':' + msg;

    // Keeps only the last 1024 characters; for example, a 1100-character log drops its first 76.
    if (game.record.texts[4].length() > 1024) {
     game.record.texts[4] = game.record.texts[4].substring(game.record.texts[4].length() - 1024);
    }

    // A save failure is ignored so the error message still appears.
    try { game.save(); } catch (Exception e2) {}

    msgbox = new MessageBox(0, "ｴﾗｰ");
    msgbox.setMessage("エラーが発生しました。");
    msgbox.show();
   }

   // With dialog flag 0x800 set, the loop is cleared, a report form for the exception is pushed,
   // and the form is updated until no scenes remain, ignoring exceptions.
   if ((dialog.getFlags() & 0x800) != 0) {
    // エラーの報告画面を表示する。
    loop.clear();
    loop.push(null, new ArchiveSendForm(e));

    while (loop.getSceneCount() > 0) {
     try {
      loop.update();
     } catch (Exception e2) {
     }
    }
   }
  }

  ((IApplication)this).quit();
 }

 @Override
 public final void requestStop() {
  // Stops the shared GameLoop that runMain drives.
  GameLoop.getInstance().stop();
 }

 @Override
 public final SceneManager getSceneManager() { return GameLoop.getInstance(); }


 @Override
 protected void onCreate(Bundle savedInstanceState) {
     // KTInit runs before super.onCreate, so SDK setup and the signature check finish before the
     // base activity starts.
     KTInit();
     super.onCreate(savedInstanceState);
 }

 @Override
 protected void onDestroy() {
     super.onDestroy();
 }

 @Override
 protected void onPause() {
     // A stage-1 interstitial request becomes showable (stage 2) once the activity pauses.
     if (inst == 1) inst = 2;
     com.umeng.analytics.MobclickAgent.onPause(this);
     iskairosoft = true;

     super.onPause();
     if (GameLoop.getInstance().getDepth() > 0) {
         GameLoop.getInstance().getCurrent().refresh();
     }

 }

 @Override protected void onResume() {
     // showInit runs before showBanner, so a request made on this resume waits for the next pause
     // before it can be shown.
     showInit();
     showBanner();
     if (iskairosoft == true){
      com.umeng.analytics.MobclickAgent.onResume(this);
     }
     super.onResume();
     // The current scene is refreshed only when the loop holds at least one scene.
     if (GameLoop.getInstance().getDepth() > 0 && GameLoop.getInstance().getCurrent().refresh() != 0) {
         Game.getInstance();
     }
 }
}
