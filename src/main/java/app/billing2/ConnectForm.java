/*
 * Draws a centered panel with a translated label and animated dots, using one shared instance that
 * show creates, loads, draws and updates. The static tick drives the dots. The static pending flag
 * selects update's result: complete() when set, otherwise true after a 50 ms sleep.
 */
package app.billing2;

import app.core.TextTranslator;
import game2.Game;
import app.scene.BaseScreen;
import app.scene.GameLoop;

import java.io.IOException;

import ralrarex.android.resource.FileSystem;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Font;

public final class ConnectForm extends BaseScreen {
  private static ConnectForm instance;

  public static int tick;

  public static boolean pending;

  protected static SpriteSet connection;
  
  public ConnectForm() {
    super(902);
  }

  public static void show(Canvas canvas) {
    try {
      if (instance == null) {
        instance = new ConnectForm();
        instance.load();
      }
      instance.draw(canvas);
      instance.update();
    } catch (Exception e) {
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    
    // Centers a 240-unit square: with a width of 480 the x origin is (480-240)/2 = 120, and y is
    // shifted a further 13 down.
    canvas.setOrigin((Keys.getWidth() - 240) / 2, (Keys.getHeight() - 240) / 2 + 13);
    try {
      int[] b = drawPanelWithSize(canvas, 212, 102, "\u4fe1\u606f", 8, 28, 8, 4);

      canvas.setColor(Canvas.rgb(30, 30, 30));
      int x = b[9] + (b[7] - b[9]) / 2 - 19;
      int y = b[6] + (b[8] - b[6]) / 2 - 6;
      String msg = TextTranslator.translate("\u901a\u4fe1\u4e2d");
      canvas.drawAligned(Font.get(",-20"), msg, x, y, 1);
      x += canvas.getMetrics().stringWidth(Font.get(",-20"), msg);
      // Animated trailing dots
      int n = tick / 4 % 4;
      msg = "";
      for (int i = 0; i < n; i++)
        msg += ".";
      canvas.drawString(msg, x, y);
    }
    finally {
      // Kept in finally so the origin is reset even when panel drawing throws.
      canvas.setOrigin(0, 0);
    }
  }

  @Override
  public boolean load() throws IOException {
    super.load();
    game = Game.getGame();
    uiManager = Dialog.getInstance();
    gameLoop = GameLoop.getInstance();
    
    // The sprite set is static, so connect.dat is read once and shared by every instance.
    if (connection == null) {
      connection = new SpriteSet().init();
      connection.load(FileSystem.read("connect.dat"));
    }
    
    tick = 0;
    pending = false;
    showMessage("", "");

    return true;
  }
  
  @Override
  public boolean update() throws InterruptedException {
    super.update();
    
    boolean canceled = false;
  
    gameLoop.tick();
    
    // tick goes from Integer.MAX_VALUE - 1 back to 0 instead of overflowing to a negative value.
    tick = (tick + 1) % Integer.MAX_VALUE;

    if (pending)
      canceled = complete();
    else {
      try {
        Thread.yield();
        Thread.sleep(50);
      } catch (Exception e) {
      }
      
      canceled = true;
    }
    
    return canceled;
  }

  @Override
  public boolean isFinished() {
    return super.isFinished();
  }

  @Override
  public boolean isCancellable() {
    return super.isCancellable();
  }
  
  @Override
  public String  toString() {
    return "ConnectForm";
  }
}
