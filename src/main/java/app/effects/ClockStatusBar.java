/*
 * Draws a scaled status bar around a top panel layer and turns touches on its slots into key
 * presses, layout changes, a flag toggle and a scene change. One shared instance, made by
 * getInstance, keeps a layout mode that picks the arrangement in draw. Draw fills the gaps above
 * and below the panel and places slots through drawSlotLayer, which both paints each slot and
 * registers its touch rectangle with createEvent; it can also add a clock and a signal icon.
 * handleEvent dispatches on event type values that match the slot indices used in drawing.
 * loadResources must fill the static sprite sheets before the gap strips can be drawn.
 */
package app.effects;

import android.os.Build;
import android.provider.Settings;

import java.util.Calendar;

import game2.Game;
import app.scene.ArchiveSendForm;
import app.scene.GameLoop;
import app.scene.GameMenuScreen;
import ralrarex.android.layer.Anchor;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.EventData;
import ralrarex.android.layer.Layer;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Font;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.NetworkState;
import ralrarex.config.UrlConfig;

/**
* 时钟状态栏的类
*/
public final class ClockStatusBar extends Layer
{
   /**
    * Start of the minute the cached calendar holds; a current time earlier than this means the
    * clock moved back, which forces a resync in drawClock.
    */
   private static long baseMillis;
   /**
    * Start of the next minute; once the current time reaches it, drawClock reloads the calendar.
    */
   private static long nextSyncMillis;
   /**
    * Created on the first drawClock call and reloaded only at minute boundaries, so its hour and
    * minute fields stay valid between syncs.
    */
   private static Calendar calendar;
   protected IApplication application = IApplication.getInstance();
   protected Dialog uiState = Dialog.getInstance();
   /**
    * Size-14 font set on the canvas while drawing; draw puts the canvas's previous font back
    * afterwards.
    */
   protected Font panel;

   protected static ClockStatusBar instance;
   /**
    * Toggled by each action-5 event of type 11 and read through getFlag.
    */
   protected boolean flag;
   /**
    * Selects the arrangement in draw: modes 0 and 1 use fixed 320-unit coordinates, 2 and 3 use
    * corner pieces, and 4, the starting value, adds nothing past the top filler. Types 12 and 13
    * in handleEvent and setLayoutMode change it.
    */
   protected int layoutMode;
   /**
    * Time of the last action-0 event of type 2, or 0 when no long press is being timed.
    */
   protected long pressStartTime;
   /**
    * Sprite sheets indexed by column 0 of a layouts row; an entry stays null when its resource is
    * not in the archive.
    */
   protected static Image[] sprites;
   protected static final String[] resourceNames = new String[0];
   /**
    * Reference width of each sheet; drawDigitSprite divides a sheet's real width by this to scale
    * source rectangles.
    */
   protected static int[] resourceSizes = new int[0];

   /** 精灵布局数据 */
   protected static final int[][] layouts = {
      { 0,  0,  0,   0,   0, 320, 160 },
      { 1,  0,  0,   0,   0, 320,  65 },
      { 1,  0,  0,   0,  67, 320,  50 },
      { 1,  0,  0,   0, 117, 320,  90 },
      { 0,  0,  0,   1, 161,  73,  37 },
      { 0, -5, -7,  75, 161,  81,  47 },
      { 0, -1,  1, 237, 161,  73,  34 },
      { 0,  0,  0,   0, 198,  35,  20 },
      { 0, -5, -2, 320, 230,  42,  22 },
      { 0, -1,  0, 237, 196,  33,  17 },
      { 0,  0,  0, 322,   1, 109,  57 },
      { 0,  0,  0, 322,  59, 109,  57 },
      { 0,  0,  0, 322, 117,  56, 109 },
      { 0,  0,  0, 379, 117,  56, 109 },
      { 0,  0,  0, 157, 161,  78,  78 },
      { 0,  0,  0, 432,  13,  21,  19 },
      { 0,  0,  0, 454,  13,  20,  19 },
      { 0,  0,  0, 432,   0,  52,  12 },
      { 0,  0,  0, 432,  53,  52,  12 },
      { 0,  0,  0, 432,  65,  21,  12 },
      { 0,  0,  0, 453,  65,  21,  12 },
      { 1, -1,  0, 320,   0,  85,  46 },
      { 1,  1,  0, 320,  46,  85,  46 },
      { 2,  0,  0, 106,   1,  10,   5 }, // 上午[23]
      { 2,  0,  0, 106,   7,  10,   5 }, // 下午[24]

      { 2,  0,  0,   2,   1,   8,  10 }, // 数字0[25]
      { 2,  0,  0,  12,   1,   8,  10 }, // 数字1[26]
      { 2,  0,  0,  22,   1,   8,  10 }, // 数字2[27]
      { 2,  0,  0,  32,   1,   8,  10 }, // 数字3[28]
      { 2,  0,  0,  42,   1,   8,  10 }, // 数字4[29]
      { 2,  0,  0,  52,   1,   8,  10 }, // 数字5[30]
      { 2,  0,  0,  62,   1,   8,  10 }, // 数字6[31]
      { 2,  0,  0,  72,   1,   8,  10 }, // 数字7[32]
      { 2,  0,  0,  82,   1,   8,  10 }, // 数字8[33]
      { 2,  0,  0,  92,   1,   8,  10 }, // 数字9[34]
      { 2,  0,  0, 102,   1,   3,  10 }, // 冒号[35]

      { 2,  0,  0,   0,  15,  21,  11 },
      { 2,  0,  0,  21,  15,  21,  11 },
      { 2,  0,  0,  42,  15,  21,  11 },
      { 2,  0,  0,  63,  15,  21,  11 },
      { 2,  0,  0,  84,  15,  21,  11 },
      { 2,  0,  0,   0,  27,  21,  11 },
      { 2,  0,  0,  21,  27,  21,  11 },
      { 2,  0,  0,  42,  27,  21,  11 },
      { 2,  0,  0,  63,  27,  21,  11 },
      { 2,  0,  0,  84,  27,  21,  11 },
      { 2,  0,  0,   0,  39,  21,  11 },
      { 2,  0,  0,  21,  39,  21,  11 },
      { 2,  0,  0,  42,  39,  21,  11 },
      { 2,  0,  0,  63,  39,  21,  11 },
      { 2,  0,  0,  84,  39,  21,  11 },
   };

   /** 槽位布局 */
   protected static final int[][] slotLayouts = {
      { 10, -7, 10, 10,  4,  5,  6 },     //  副标签
      { -6, 10, 10, 10,  4,  5,  6 },     //  标签
      { 10, -7, 10, 10,  4,  5,  6 },     //  副标签(网站)
      { 25, 29,  0, -9, 10, 10, -1 },
      { 27, 27, -5, 20, 11, 11, -1 },
      { 30, -8, 27, 27, 12, 12, -1 },
      { -7, 30, 25, 26, 13, 13, -1 },
      {-16,-15,-16,-15, 14, 14, -1 },
      {  2,  2,  5,  5,  7,  8,  9 },     //  debug
      {  2,  2,  5,  5,  7,  8,  9 },     //  skip
      {  2,  2,  5,  5,  7,  8,  9 },     //  dialog
      {  2,  2,  5,  5,  7,  8,  9 },     //  hittest
      { 10, 10, 10, 10,  7,  8,  9 },     //  切换到布局0
      { 10, -7, 10, 10,  7,  8,  9 },     //  切换到布局1
      {  2,  2,  5,  5,  7,  8,  9 },     //  slow
   };

   public static int displayMode = 1;
   public static int iconSize = UrlConfig.enableCache ? 65 : 90;

   /** 关键字表 */
   protected static String[] siteKeywords = {"网站", "site", "web"};

   /**
    * With application scale 100 the layer scale becomes 100 * (240 * 100 / 100) / 320 = 75, so the
    * 320-unit layout fills 240 scaled units.
    */
   private ClockStatusBar()
   {
      final int screenWidth = application.getScale();
      setScale(100 * (240 * screenWidth / 100) / 320);

      final Font panel = new Font();
      this.panel = panel;
      panel.setSize(14);

      // Starts in mode 4, which draws only the top filler until another mode is set.
      layoutMode = 4;

      // API 11~13 上去掉两个槽位的偏移
      if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
         // slotLayouts is static, so this drops the 30-unit left extension of slot 5 and the
         // 30-unit right extension of slot 6 for every later draw.
         slotLayouts[5][0] = 0;
         slotLayouts[6][1] = 0;
      }
   }

   /**
   * 绘制槽位并注册其触摸区域
   * @param canvas 画布
   * @param x 绘制位置x
   * @param y 绘制位置y
   * @param slotIndex 槽位索引
   * @param flags 标识位
   * @param full 为true时绘制完整内容并注册触摸区域
   */
   private void drawSlotLayer(Canvas canvas, int x, int y,
         int slotIndex, int flags, boolean full)
   {
      // A slotLayouts row holds the left, right, top and bottom padding of the touch rectangle,
      // the main sprite row, the extra sprite row that also sizes the touch area (-1 for none),
      // and the compact icon row (-1 for none).
      final int[] slotLayout = slotLayouts[slotIndex];
      final int[] configs = layouts[slotLayout[4]];
      final int layoutIndex = slotLayout[4];
      int translateX = 0;
      int translateY = 0;
      // Folds the canvas translation into x and y and clears it, so sprites and touch rectangles
      // use the same absolute coordinates; the finally block restores the translation even if
      // drawing throws.
      if (canvas != null) {
         translateX = canvas.getTranslateX();
         translateY = canvas.getTranslateY();
         x += translateX;
         y += translateY;
         canvas.translate(0, 0);
      }
      try {
         if (canvas != null) {
            switch (slotIndex) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               // Slots 3 to 7 draw at most their extra sprite, and only when full is true.
               if (full && isExtraSlot(slotIndex) && slotLayout[5] != -1) {
                  drawFrameSprite(canvas, x, y, slotLayout[5]);
               }
               break;
            default:
               if (full) {
                  drawFrameSprite(canvas, x, y, layoutIndex);
                  if (isExtraSlot(slotIndex) && slotLayout[5] != -1) {
                     // 绘制额外背景
                     drawFrameSprite(canvas, x, y, slotLayout[5]);
                  }

                  String label = null;
                  // Slots 0 and 2 show the alternate label and slot 1 the main label; the
                  // debug-type slots use fixed text, and slots 12 and 13 have no label.
                  if (slotIndex == 0 || slotIndex == 2) {
                     label = uiState.getAltLabel();
                  } else if (slotIndex == 1) {
                     label = uiState.getLabel();
                  } else if (slotIndex == 8) {
                     label = "debug";
                  } else if (slotIndex == 9) {
                     label = "skip";
                  } else if (slotIndex == 14) {
                     label = "slow";
                  } else if (slotIndex == 10) {
                     label = "dialog";
                  } else if (slotIndex == 11) {
                     label = "hittest";
                  }

                  // Slots 12 and 13 overlay icon row 19 or 20 at an offset of 26, 4 inside their
                  // main sprite.
                  if (slotIndex == 12) {
                     drawFrameSprite(canvas, (float)(x + 26), (float)(y + 4), 19);
                  } else if (slotIndex == 13) {
                     drawFrameSprite(canvas, (float)(x + 26), (float)(y + 4), 20);
                  }

                  // 绘制标识名称
                  if (label != null) {
                     // Centres the text on the main sprite. For slot 0, row 4 is 73 by 37, so the
                     // text goes at x + 35, y + 17.
                     int targetX = -1 + (configs[1] + configs[5]) / 2 + x;
                     final int targetY = -1 + (configs[2] + configs[6]) / 2 + y;

                     if (slotIndex == 2) {
                        // Saves the dialog's blink state, forces it on while the icon is drawn,
                        // then restores it. The icon shows row 15 for the first 400 ms of each 800
                        // ms cycle and row 16 for the rest, and the text moves 12 units right to
                        // clear it.
                        final boolean dialogMode = uiState.isBlink();
                        uiState.setBlink(true);
                        drawFrameSprite(canvas, (float)(targetX - 27), (float)(targetY - 10), (System.currentTimeMillis() % 800L < 400) ? 15 : 16);
                        uiState.setBlink(dialogMode);
                        targetX += 12;
                     }

                     // A failure while drawing the text is printed and does not stop touch
                     // registration below.
                     try {
                        Game.getInstance();
                        Game.drawText(canvas, NetworkState.translate(label), targetX, targetY, Game.glyphs, 34, 9);
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
               } else {
                  // 简略模式: 只绘制槽位图标
                  if (slotIndex == 2 || slotIndex == 8 || slotIndex == 9 || slotIndex == 14 || slotIndex == 10 || slotIndex == 11) {
                     // In layout mode 0 these slots draw no compact icon. The break only leaves
                     // the switch; the touch step still runs, but with full false it registers
                     // nothing.
                     if (layoutMode == 0) {
                        break;
                     }
                  }
                  if (slotLayout[6] != -1) {
                     drawFrameSprite(canvas, x, y, slotLayout[6]);
                  }
               }
               break;
            }
         }

         // 注册触摸区域
         if (full && slotLayout[5] != -1) {
            final int[] config2 = layouts[slotLayout[5]];
            final int targetWidth = config2[5] + slotLayout[0] + slotLayout[1] - config2[1];
            final int targetHeight = config2[6] + slotLayout[2] + slotLayout[3] - config2[2];
            final int targetX2 = x - slotLayout[0] + config2[1];
            final int targetY2 = y - slotLayout[2] + config2[2];
            Anchor anchor = null;
            // Slots 3 to 6 and 10 always register with Anchor.create(1), and so do slots 9 and 14
            // in layout mode 0; every other slot passes null.
            if (slotIndex == 3 || slotIndex == 4 || slotIndex == 5 || slotIndex == 6 || slotIndex == 10) {
               anchor = Anchor.create(1);
            }
            if (slotIndex == 9 && layoutMode == 0) {
               anchor = Anchor.create(1);
            }
            if (slotIndex == 14 && layoutMode == 0) {
               anchor = Anchor.create(1);
            }

            String sceneLabel = uiState.getLabel();

            BaseScene scene = GameLoop.getInstance().getCurrentScene();
            // In modes 2 and 3, slot 1 whose label equals Game.labelNames[3] on scene 3 or 4 grows
            // 10 units left and 30 up. On scene 5 the same slot instead loses 30 units from its
            // left edge.
            if ((layoutMode == 2 || layoutMode == 3)
                  && slotIndex == 1 && sceneLabel.equals(Game.labelNames[3])
                  && (scene.getSceneId() == 4 || scene.getSceneId() == 3)) {
               final int targetX3 = targetX2 - 10;
               final int targetW = targetWidth + 10;
               final int targetY4 = targetY2 - 30;
               final int targetH = targetHeight + 30;
               final EventData e = createEvent(slotIndex, targetX3, targetY4, targetW, targetH, flags, anchor);
               // createEvent may return null, and then no position is set.
               if (e != null) {
                  e.setPosition(x, y);
               }
            } else if (slotIndex == 1 && sceneLabel.equals(Game.labelNames[3]) && (scene.getSceneId() == 5)) {
               final int targetX3 = targetX2 + 30;
               final int targetW = targetWidth - 30;
               final EventData e = createEvent(slotIndex, targetX3, targetY2, targetW, targetHeight, flags, anchor);
               if (e != null) {
                  e.setPosition(x, y);
               }
            } else {
               final EventData e = createEvent(slotIndex, targetX2, targetY2, targetWidth, targetHeight, flags, anchor);
               if (e != null) {
                  e.setPosition(x, y);
               }
            }
         }
      } finally {
         if (canvas != null) {
            canvas.translate(translateX, translateY);
         }
      }
   }

   /**
    * Allocates one sprite entry per resource name and loads only those the archive holds. Any
    * exception, including a null first sheet, ends loading silently and keeps whatever was loaded.
    * If the first sheet is not 384, 512 or 768 wide, the reference sizes of sheets 0 and 1 become
    * 484 and 405.
    */
   public static void loadResources(ArchiveReader reader)
   {
      try
      {
         sprites = new Image[resourceNames.length];
         
         for(int i = 0; i < sprites.length; ++i)
            if(reader.offsetOf(resourceNames[i]) != -1)
               sprites[i] = Image.load(reader.open(resourceNames[i]));
         
         final int n = sprites[0].getWidth();
         
         if(n != 384 && n != 512 && n != 768)
         {
            resourceSizes[0] = 484;
            resourceSizes[1] = 405;
         }
      }
      catch (Exception e) {}
   }
   
   /**
    * Draws a layouts row from its sprite sheet. Column 0 picks the sheet, column 1 alone gives the
    * first destination coordinate and x plus column 2 the second. Columns 3 to 6 are the source
    * rectangle in reference units, scaled by p and rounded. A sheet 768 wide with reference 384
    * gives p = 2, so source x 67 becomes 134.
    */
   private static void drawDigitSprite(Canvas canvas, float x, float width, float height, int index)
   {
      int rel = layouts[index][0];
      final Image image = sprites[rel];
      final float p = (float)image.getWidth() / resourceSizes[rel];
      rel = layouts[index][1];
      canvas.drawImage(image, 0.0F + rel, x + layouts[index][2], width, height,
            (int)(p * layouts[index][3] + 0.5F),
            (int)(p * layouts[index][4] + 0.5F),
            (int)(p * layouts[index][5] + 0.5F),
            (int)(p * layouts[index][6] + 0.5F));
   }

   /**
    * Reads only the width and height columns of the row; it draws Game.glyphs at that size in
    * colour 1, 92, 163 and leaves the canvas colour at 0, 255, 0.
    */
   private static void drawFrameSprite(Canvas canvas, float x, float y, int index)
   {
       canvas.setColor(1, 92, 163);
       int[] config = layouts[index];
       // 精灵大小
       int spriteWidth = config[5];
       int spriteHeight = config[6];
       Game.drawGlyph(canvas, x, y, spriteWidth, spriteHeight, Game.glyphs, Game.glyphSize);
       canvas.setColor(0, 255, 0);
   }

   /**
   * 绘制槽位(标识位为0)
   * @param canvas 画布
   * @param x 绘制位置x
   * @param y 绘制位置y
   * @param slotIndex 槽位索引
   */
   private void drawSlot(Canvas canvas, int x, int y, int slotIndex)
   {
      drawSlotLayer(canvas, x, y, slotIndex, 0, true);
   }

   /**
   * 绘制槽位(指定标识位)
   * @param canvas 画布
   * @param x 绘制位置x
   * @param y 绘制位置y
   * @param slotIndex 槽位索引
   * @param flags 标识位
   */
   private void drawSlotWithFlag(Canvas canvas, int x, int y, int slotIndex, int flags)
   {
      drawSlotLayer(canvas, x, y, slotIndex, flags, true);
   }
   
   /**
    * Built on the first call; later calls return the same object.
    */
   public static ClockStatusBar getInstance()
   {
      if(instance == null)
         instance = new ClockStatusBar();
      return instance;
   }
   
   /**
    * Draws the time ending at x: an AM or PM mark at x - 81 in 12-hour mode, hour digits ending at
    * x - 61, a colon at x - 52, and minute digits at x - 47 and x - 38.
    */
   private void drawClock(Canvas canvas, float x, float y)
   {
      if(calendar == null)
         calendar = Calendar.getInstance();
      final Calendar calendar = ClockStatusBar.calendar;
      final long now = System.currentTimeMillis();
      
      /* If time passed from the sync offset,
       * or sync offset is outdated (1 min passed),
       * re-calculate the sync offset. */
      
      if(now < baseMillis || nextSyncMillis <= now)
      {
         // Example: at 10:15:42.300 the base becomes 10:15:00.000 and the next sync 10:16:00.000.
         // Until then the calendar, and so the displayed minute, stays unchanged.
         calendar.setTimeInMillis(now);
         
         /* Rounds the time down to hours/minutes level by subtracting the passed seconds/milliseconds. */
         
         nextSyncMillis = now - (calendar.get(Calendar.SECOND) * 1000) - calendar.get(Calendar.MILLISECOND); // 忽略秒数和毫秒
         baseMillis = nextSyncMillis;
         nextSyncMillis += 60000L; // sync time after a minute passed
      }
      
      int i;
      int n;
      int hours = calendar.get(Calendar.HOUR_OF_DAY);
      int minutes = calendar.get(Calendar.MINUTE);
      final String af = Settings.System.getString(application.getContentResolver(), Settings.System.TIME_12_24);
      // A null setting or "12" selects 12-hour display, where hours run 0 to 11, so noon and
      // midnight both show 0. The PM mark is drawn 5 units lower than the AM mark.
      if(af == null || af.equals("12"))
      {
         if(hours < 12)
            drawFrameSprite(canvas, x - 81, y, 23);
         else
            drawFrameSprite(canvas, x - 81, 5.0f + y, 24);
         hours %= 12;
      }
      // Hours are drawn from the last digit leftward and stop when no digits remain, so 9 draws
      // one digit and 0 draws a single 0.
      for(i = 0; i < 2; ++i)
      {
         drawFrameSprite(canvas, x - 63 + 2 - i * 9, y, 25 + hours % 10);
         hours /= 10;
         if(hours <= 0)
            break;
      }
      drawFrameSprite(canvas, x - 54 + 2, y, 35);
      // Minutes always draw two digits, so 5 shows as 05.
      for(i = 0, n = 2; i < n; ++i)
      {
         drawFrameSprite(canvas, x - 40 + 2 - i * 9, y, 25 + minutes % 10);
         minutes /= 10;
      }
   }

   private void drawSignal(Canvas canvas, float x, float y)
   {
      // Landscape always uses row 50. Portrait uses row 36 + density * 14 / 100, so density 50
      // gives row 43; the row exists only while that sum is at most 50.
      if(application.isLandscape())
         drawFrameSprite(canvas, x, y, 50);
      else
         drawFrameSprite(canvas, x, y, 36 + application.getDensity() * 14 / 100);
   }

   @Override
   protected final void handleEvent(Event event)
   {
      final EventData e = event.data;
      final int type = e.type;
      final int action = event.action;
      
      switch(type)
      {
      // Type 2 sets the key on action 5 and times long presses: action 0 starts the timer, and
      // actions 6 and 10 clear it.
      case 2: {
         if (action == 5) {
            uiState.setKey(e.key);
         }
         final GameLoop gameLoop = GameLoop.getInstance();
         final BaseScene scene = gameLoop.getCurrentScene();
         if (action == 0) {
            pressStartTime = System.currentTimeMillis();
         }
         // 长按超过5秒时切换画面
         if (action == 13 && pressStartTime > 0L && isExtraSlot(type) && scene.getSceneId() == 1
               && System.currentTimeMillis() - pressStartTime > 5000L) {
            pressStartTime = 0L;
            gameLoop.changeScene(new ArchiveSendForm());
         }
         if (action == 10 || action == 6) {
            pressStartTime = 0L;
         }
         break;
      }
      case 3:
      case 4:
      case 5:
      case 6:
         // Types 3 to 6 press their key on action 0 and release it on action 6 or 10.
         if (action == 0) {
            uiState.press(e.key);
         }
         if (action == 6 || action == 10) {
            uiState.release(e.key);
         }
         break;
      case 9:
      case 14:
         // Besides action 0, action 13 presses the key when it is not already held and isExtraSlot
         // accepts the type, so repeated 13 events do not press it twice.
         if (action == 0 || (action == 13 && !uiState.isHeld(e.key) && isExtraSlot(type))) {
            uiState.press(e.key);
         }
         if (action == 6 || action == 10) {
            uiState.release(e.key);
         }
         break;
      case 10:
         if (action == 0 || (action == 13 && !uiState.isHeld(e.key) && isExtraSlot(type))) {
            uiState.press(e.key);
         }
         if (action == 6 || action == 10) {
            uiState.release(e.key);
         }
         break;
      case 11: {
         if (action == 5) {
            flag = !flag;
         }
         break;
      }
      case 12:
      case 13: {
         // Type 12 selects layout 0 and type 13 layout 1. The mode is copied into game flag 11
         // before refresh, and a failing refresh is ignored.
         if (action == 5) {
            final Game game = Game.getInstance();
            this.layoutMode = ((type == 12) ? 0 : 1);
            game.state.flags[11] = this.layoutMode;
            try {
               game.refresh();
            }
            catch (Exception ex) {}
         }
         break;
      }
      default:
         // Every other type only sets the key, on action 5.
         if (action == 5) {
            uiState.setKey(e.key);
         }
         break;
      }
   }

   @Override
   public final void draw(Canvas canvas)
   {
      // Works in unscaled units: n2 and n3 are width and height divided by the scale percent. n4
      // is the gap from this layer's top to the panel's top, and n5 the gap from the panel's
      // bottom to this layer's bottom. A width of 240 at scale 75 gives n2 = 320.
      final Layer layer = GameScreen.topPanel;
      final GameLoop gameLoop = GameLoop.getInstance();
      // Keeps the canvas's current font so the finally block can restore it.
      final Font panel = canvas.getFont();
      try {
         canvas.setClip(getX(), getY(), getWidth(), getHeight());
         canvas.setAlpha(getScale());
         canvas.setPanel(this.panel);
         boolean signal = true;
         // With caching enabled, the bottom switch icon appears only if the display height minus
         // 240 scaled units leaves at least 160 of this layer's scaled units.
         if (UrlConfig.enableCache) {
            Dialog.getInstance();
            IApplication app = IApplication.getInstance();
            // 画面下方有足够空间时才显示图标
            if (app.getDisplayHeight() - 240 * app.getScale() / 100 >= 160 * getScale() / 100) {
               signal = true;
            }
            else {
               signal = false;
            }
         }
         // Site mode applies when the alternate label matches a keyword, ignoring case; a null
         // label never matches.
         final String action = uiState.getAltLabel();
         boolean sign = false;
         for (int i = 0; i < siteKeywords.length; i++) {
            if (siteKeywords[i].equalsIgnoreCase(action)) {
               sign = true;
               break;
            }
         }
         final int n2 = this.getWidth() * 100 / this.getScale();
         final int n3 = this.getHeight() * 100 / this.getScale();
         final int n4 = (layer.getY() - this.getY()) * 100 / this.getScale();
         final int n5 = (this.getY() + this.getHeight() - (layer.getY() + layer.getHeight())) * 100 / this.getScale();
         // Fills the top gap with row 2, which is 50 tall. A gap of 50 or more stretches the row
         // to fill it. A gap of 30 draws the row at full height, offset by 30 - 50 = -20, inside
         // the clip.
         if (n4 > 0) {
            final int n6 = 2;
            final int n7 = layouts[n6][6];
            if (n7 <= n4) {
               drawDigitSprite(canvas, 0.0f, layouts[n6][5], (float)n4, n6);
            }
            else {
               drawDigitSprite(canvas, (float)(n4 - n7), (float)layouts[n6][5], (float)n7, n6);
            }
         }
         switch (this.layoutMode) {
           case 0: {
               // Moves the origin to where the bottom gap starts, so the 320 by 160 background and
               // the slots use fixed coordinates.
               canvas.translate(0, n3 - n5);
               // 绘制背景
               drawFrameSprite(canvas, 0.0f, 0.0f, 0);
               // Slots 3 to 7 each pass a different single bit from 1 << 16 to 1 << 20. Slots 0
               // and 2 use 1 << 21, and slot 1 uses 1 << 22.
               this.drawSlotWithFlag(canvas, 104, 0, 3, 131072);
               this.drawSlotWithFlag(canvas, 106, 107, 4, 524288);
               this.drawSlotWithFlag(canvas, 79, 27, 5, 65536);
               this.drawSlotWithFlag(canvas, 186, 25, 6, 262144);
               this.drawSlotWithFlag(canvas, 121, 41, 7, 1048576);
               // In site mode slot 2 replaces slot 0, and a connection icon is drawn at 15, 48:
               // row 17 when connected, 18 otherwise.
               if (sign) {
                  this.drawSlotWithFlag(canvas, 5, 7, 2, 2097152);
                  // A labelled slot draws fully and gets a touch area only when its label is
                  // non-empty; otherwise only its compact icon is drawn.
                  this.drawSlotLayer(canvas, 243, 7, 1, 4194304, uiState.getLabel().length() > 0);
                  if (NetworkState.isConnected()) {
                     drawFrameSprite(canvas, 15f, 48f, 17);
                  }
                  else {
                     drawFrameSprite(canvas, 15f, 48f, 18);
                  }
               }
               else {
                  this.drawSlotLayer(canvas, 5, 7, 0, 2097152, uiState.getAltLabel().length() > 0);
                  this.drawSlotLayer(canvas, 243, 7, 1, 4194304, uiState.getLabel().length() > 0);
               }
               // 绘制时钟
               this.drawClock(canvas, 320.0f, 143.0f);
               this.drawSignal(canvas, 292.0f, 142.0f);
               if (signal) {
                  // Slot 13 switches to layout 1. With the origin moved down by n3 - n5, y = n5 -
                  // 28 places it 28 units above the layer's bottom.
                  this.drawSlot(canvas, 5, n5 - 28, 13);
               }
               break;
           }
           case 1: {
               canvas.translate(0, n3 - n5);
               final int n9 = 3;
               // Fills the bottom gap with row 3, which is 90 tall, stretched to the gap when the
               // gap is at least 90.
               if (n5 > 0) {
                  final int n10 = layouts[n9][6];
                  if (n10 <= n5) {
                     drawDigitSprite(canvas, 0.0f, (float)layouts[n9][5], (float)n5, n9);
                  }
                  else {
                     drawDigitSprite(canvas, 0.0f, (float)layouts[n9][5], (float)n10, n9);
                  }
               }
               if (sign) {
                  this.drawSlotWithFlag(canvas, 5, 7, 2, 2097152);
                  this.drawSlotLayer(canvas, 243, 7, 1, 4194304, uiState.getLabel().length() > 0);
                  if (NetworkState.isConnected()) {
                     drawFrameSprite(canvas, 15f, 48f, 17);
                  }
                  else {
                     drawFrameSprite(canvas, 15f, 48f, 18);
                  }
               } else {
                  this.drawSlotLayer(canvas, 5, 7, 0, 2097152, uiState.getAltLabel().length() > 0);
                  this.drawSlotLayer(canvas, 243, 7, 1, 4194304, uiState.getLabel().length() > 0);
               }
               // Slot 12 switches back to layout 0. It also needs the screen height minus 240
               // panel-scaled units to leave 160 of this layer's scaled units.
               if (signal && application.getScreenHeight() - layer.getScale() * 240 / 100 >= this.getScale() * 160 / 100) {
                  this.drawSlot(canvas, 122, n5 - 28, 12);
               }
               break;
           }
           case 2: {
               // Corner pieces 21 and 22, each 85 by 46, sit at the bottom left and bottom right.
               // The slots start 7 units below the pieces' top, and slot 1 starts 9 units into the
               // right piece.
               final int n11 = n2 - 85;
               final int n12 = n3 - 46;
               drawFrameSprite(canvas, 0.0f, (float)n12, 21);
               drawFrameSprite(canvas, (float)n11, (float)n12, 22);
               final int n13 = n11 + 9;
               final int n14 = n12 + 7;
               if (sign) {
                  this.drawSlotWithFlag(canvas, 3, n14, 2, 2097152);
                  this.drawSlotLayer(canvas, n13, n14, 1, 4194304, uiState.getLabel().length() > 0);
                  if (NetworkState.isConnected()) {
                     drawFrameSprite(canvas, 13f, n14 - 20f, 17);
                  }
                  else {
                     drawFrameSprite(canvas, 13f, n14 - 20f, 18);
                  }
               }
               else {
                  this.drawSlotLayer(canvas, 3, n14, 0, 2097152, uiState.getAltLabel().length() > 0);
                  this.drawSlotLayer(canvas, n13, n14, 1, 4194304, uiState.getLabel().length() > 0);
               }
               final BaseScene scene = gameLoop.getCurrentScene();
               // Only scene 4 in mode 2 adds the clock and signal here; the cast requires scene 4
               // to be a GameMenuScreen.
               if (scene.getSceneId() == 4 && ((GameMenuScreen) scene).isMode2()) { // 游戏菜单画面
                  drawClock(canvas, n2 + 2, n14 - 20 + 1);
                  drawSignal(canvas, n2 + 2 - 28, n14 - 20);
               }
               break;
           }
           case 3: {
               final int n11 = n2 - 85;
               final int n12 = n3 - 46;
               drawFrameSprite(canvas, 0.0f, (float)n12, 21);
               drawFrameSprite(canvas, (float)n11, (float)n12, 22);
               final int n13 = n11 + 9;
               final int n14 = n12 + 7;
               if (sign) {
                  this.drawSlotWithFlag(canvas, 3, n14, 2, 2097152);
                  this.drawSlotLayer(canvas, n13, n14, 1, 4194304, uiState.getLabel().length() > 0);
                  if (NetworkState.isConnected()) {
                     drawFrameSprite(canvas, 13f, n14 - 20f, 17);
                  }
                  else {
                     drawFrameSprite(canvas, 13f, n14 - 20f, 18);
                  }
               }
               else {
                  this.drawSlotLayer(canvas, 3, n14, 0, 2097152, uiState.getAltLabel().length() > 0);
                  this.drawSlotLayer(canvas, n13, n14, 1, 4194304, uiState.getLabel().length() > 0);
               }
               break;
           }
           case 4: {
               final int mode = displayMode;
               break;
           }
         }
      }
      catch (Exception e) {
      }
      finally {
         // Runs even after an exception, so alpha returns to 100, pending drawing is flushed and
         // the caller's font is restored.
         canvas.setAlpha(100);
         canvas.flush();
         canvas.setPanel(panel);
      }
   }
   
   /**
    * Sets the arrangement directly, without the game flag update and refresh that types 12 and 13
    * perform.
    */
   public final void setLayoutMode(int layoutMode)
   {
      this.layoutMode = layoutMode;
   }
   
   public final int getLayoutMode()
   {
      return layoutMode;
   }
   
   public final boolean getFlag()
   {
      return flag;
   }
   
   @Override
   public final boolean isDismissable()
   {
      return false;
   }

   @Override
   public final void onDetached() {}
}
