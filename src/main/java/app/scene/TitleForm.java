/*
 * Runs the title screen: it draws the scrolling background, the sliding title, the animated panel
 * and the shop and friend buttons, and turns input into starting or resuming a game. load()
 * fetches the shared game, dialog and loop instances and the sprite sets, and draw() and update()
 * depend on them. Each update() advances the animation counters and handles keys. Confirming
 * starts or resumes at once when Game.loaded is set; otherwise it starts run() on a worker thread,
 * which reports through loadState, and a later update() acts on that result. accepts() handles
 * touches on the drawn slots, and isCancellable() releases the sprite sets.
 */
package app.scene;

import android.graphics.Bitmap;

import java.io.IOException;

import app.billing2.BillingForm;
import app.billing2.ConnectForm;
import app.billing2.ConnectSession;
import app.dialog.TextInputDialog;
import app.effects.Renderer;
import app.friend.model.FriendManager;
import app.purchase.PurchaseHandler;
import game2.Game;
import ralrarex.android.layer.Anchor;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.EventData;
import ralrarex.android.math.Interpolation;
import ralrarex.android.resource.RecordStore;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

/**
 * Implements Runnable so that run() can wait on a worker thread for the game data while update()
 * keeps the screen live.
 */
public final class TitleForm extends BaseScreen implements Runnable {

   public int ticks = 0;
   /**
    * Drives every intro animation in draw(). A confirm press before the intro ends jumps it to
    * 300, which is past the panel animation and the title slide.
    */
   private int timer;
   private int phase;
   private int cursor;
   /**
    * The save slot used by startOrResume(), read from saveInfo.values[7] in load().
    */
   private int saveSlot;
   private int lastSlot;
   /**
    * 0 idle, 1 waiting on the worker, 2 data loaded, 3 wait timed out. run() writes it on the
    * worker thread, and update() reads it and resets it to 0.
    */
   private int loadState;
   public String saveName;
   /**
    * Set after a slot loads. update() drops it once its status reaches 16, the value it was
    * created with.
    */
   private ConnectSession loadingTask;
   private SpriteSet backgroundSprites;
   private SpriteSet titleSprites;
   private Thread worker;
   private boolean showMark;
   /**
    * Consecutive updates with key 2048 held. Releasing the key resets it.
    */
   private int holdCount;
   private GameLoop dialogs;
   /**
    * A panel whose result update() reads on the next tick. A cursorX of 101 marks the time-failure
    * panel, which is dismissed without checking any choice.
    */
   private GameMenuScreen pendingDialog;
   private Dialog uiManager;
   private Game game;
   private boolean introDone;
   private int frameTicks;
   /**
    * Time in milliseconds of the last code-0 event in category 30. Zero means no press is being
    * timed.
    */
   private long lastInputTime;
   /**
    * Each pair holds two indices into Game.ahTable whose entries load() passes to combineBits.
    */
   private static final int[][] ahIndexPairs = new int[][]{{11, 2}};
   private final String[] startLabels;

   public TitleForm() {
      super(1);
      this.startLabels = new String[]{"开始"};
   }

   /**
    * Always returns true. It resumes when a user ID exists and saveInfo.values[saveSlot + 6] is
    * not -1; for example, slot 1 reads values[7]. Otherwise it asks for a name and starts a new
    * game in that slot.
    */
   private boolean startOrResume() {
      if(FriendManager.getInstance().hasUserId() && this.game.saveInfo.values[this.saveSlot + 6] != -1) {
         if(this.game.saveInfo.values[this.saveSlot + 6] != -1) {
            try {
               this.uiManager.open("", "");
               this.uiManager.close();
               // If loading throws, pendingData is cleared, a failure panel is queued and
               // finishLoad() still runs before returning.
               this.game.loadSlot(this.saveSlot);
            } catch (Exception e) {
               this.game.pendingData = null;
               this.dialogs.add(null, GameMenuScreen.createPanel(NetworkState.localize("读取失败。")));
               this.game.finishLoad();
               return true;
            }

            // The session is pushed only after a successful load. update() later checks its status
            // and adState.
            this.loadingTask = new ConnectSession(16);
            this.pushScreen(this.loadingTask);
         } else {
            // This branch is reached only when the outer test already passed, so it does not run
            // as the code stands.
            this.dialogs.add(null, GameMenuScreen.createPanel(NetworkState.localize("没有存档。")));
         }

         this.game.finishLoad();
      } else {
         // The new game's name, the default one unless another is typed; backing out stays on
         // the title. The dialog refuses an empty name itself.
         this.uiManager.clearInput();
         String name = new TextInputDialog(NetworkState.translate("名字"), this.saveName).show(this.uiManager);
         if(name == null) {
            return true;
         }

         this.saveName = name;
         try {
            // On failure the pending data is dropped and an error panel is pushed instead of
            // showing the save index.
            this.game.startGame(this.saveSlot, this.saveName);
         } catch (Exception e) {
            e.printStackTrace();
            this.game.pendingData = null;
            this.game.pendingData = null;
            this.pushScreen(GameMenuScreen.createPanel(NetworkState.translate("游戏开始失败。")));
            return true;
         }

         this.dialogs.show(this.game.saveIndex);
      }

      return true;
   }

   @Override
   public final int getValue(int key, int defaultValue) {
      // Only the upper 16 bits of the key are kept, so any key in the block of 196608, such as
      // 196608 + 5, reads the cursor. The masked key, not the original, goes to the superclass.
      int masked = key & -65536;
      switch(masked) {
      case 196608:
         defaultValue = this.cursor;
         break;
      default:
         defaultValue = super.getValue(masked, defaultValue);
      }

      return defaultValue;
   }

   @Override
   public final void draw(Canvas canvas) {
      super.draw(canvas);
      if(null != this.game.currentScene) {
         Bitmap.Config config = Bitmap.Config.RGB_565;
         // The buffer is 100/60 of the display plus one pixel. A 480-pixel-wide display gives 480
         // * 100 / 60 + 1 = 801.
         int bufferWidth = this.display.getWidth() * 100 / 60 + 1;
         int bufferHeight = this.display.getHeight() * 100 / 60 + 1;
         // recreate the back buffer when its size or format no longer matches
         if(this.backBuffer == null || this.backBuffer.getWidth() != bufferWidth || this.backBuffer.getHeight() != bufferHeight || this.backBuffer.getNativeImage().getConfig() != config) {
            if(this.backBuffer != null) {
               // The old canvas is released before its image is disposed, because the canvas was
               // obtained from that image.
               this.backCanvas.release();
               this.backBuffer.dispose();
            }

            this.backBuffer = Image.create(bufferWidth, bufferHeight, false, config);
            this.backCanvas = this.backBuffer.getCanvas();
            // RGB_565 has no alpha, so the new buffer is painted black with fillRect. Alpha
            // formats are cleared instead.
            if(config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888) {
               this.backCanvas.setColorRgb(0, 0, 0);
               this.backCanvas.fillRect(0.0F, 0.0F, bufferWidth, bufferHeight);
            } else {
               this.backBuffer.clear(0, 0, 0);
            }
         }

         // scrolling background layers
         for(int row = 0; row < 2; ++row) {
            for(int x = 0; x < this.display.getWidth(); x += 104) {
               // Integer division happens before the modulo. With animTick 500, 500 / 2 % 240 is
               // 10, so the two rows sit at y = -10 and y = 230. The near layer, at 1000 % 240 =
               // 40, scrolls four times as fast.
               int farY = row * 240 - this.animTick / 2 % 240;
               this.backgroundSprites.frames[0].drawPart(canvas, this.display.getWidth() / 2, farY, this.backgroundSprites.palette, 0);
               int nearY = row * 240 - this.animTick * 2 % 240;
               this.backgroundSprites.frames[2].drawPart(canvas, x, nearY, this.backgroundSprites.palette, 0);
            }
         }

         // The panel animation starts 10 ticks after the title screen opens. Earlier ticks are
         // clamped to step 0.
         int panelStep = this.timer - 10;
         if(panelStep < 0) {
            panelStep = 0;
         }

         if(this.timer >= 50) {
            int titleY = Interpolation.interpolateInt(-135, 25, 50, this.timer - 50, 80);
            if(this.introDone) {
               // Once the intro is done, timer / 12 % 2 moves the title down one pixel for 12
               // ticks and back up for the next 12.
               titleY += this.timer / 12 % 2;
            }

            Game.drawFrame(canvas, this.display.getWidth() / 2, titleY, this.backgroundSprites.frames[3], 0, 50);
            if(titleY == 10) {
               this.introDone = true;
            }
         }

         canvas.setOffset(0, 0);
         // Three button icons sit at x = 60, 95 and 130 along the bottom edge. The other three
         // mirror them from the right edge, 35 pixels apart.
         this.game.buttonSprites.frames[2].drawPart(canvas, 60, this.display.getHeight() - 16, 149, this.timer / 2);
         this.game.buttonSprites.frames[1].drawPart(canvas, 95, this.display.getHeight() - 16, 149, this.timer / 2);
         this.game.buttonSprites.frames[0].drawPart(canvas, 130, this.display.getHeight() - 16, 149, this.timer / 2);
         this.game.buttonSprites.frames[3].drawPart(canvas, this.display.getWidth() - 60, this.display.getHeight() - 16, 150, this.timer / 2);
         this.game.buttonSprites.frames[4].drawPart(canvas, this.display.getWidth() - 60 - 35, this.display.getHeight() - 16, 150, this.timer / 2);
         this.game.buttonSprites.frames[115].drawPart(canvas, this.display.getWidth() - 60 - 70, this.display.getHeight() - 16, 150, this.timer / 2);

         // nine-part window frame around the screen
         int screenWidth = this.display.getWidth();
         int screenHeight = this.display.getHeight();
         SpriteFrame frame = this.titleSprites.frames[1];
         // getRegion returns an array whose element 4 is the piece width and element 5 its height.
         // Regions 0 to 7 are the corners and edges of the frame.
         int[] topLeftRegion = frame.getRegion(0, 0);
         int leftWidth = topLeftRegion[4];
         int topHeight = topLeftRegion[5];
         int[] topRightRegion = frame.getRegion(2, 0);
         int rightWidth = topRightRegion[4];
         int bottomHeight = frame.getRegion(5, 0)[5];
         int bottomRightWidth = frame.getRegion(7, 0)[4];
         int right = screenWidth;
         int bottom = screenHeight;
         frame.drawPart(canvas, 0.0F, 0.0F, frame.getInfo().palette, 0);
         int[] topRegion = frame.getRegion(1, 0);
         // The top edge fills the gap between the two corners plus one pixel. The bottom edge uses
         // the width of corner 7 rather than corner 2.
         Game.drawTiled(canvas, leftWidth, 0, frame, 1, right - leftWidth - rightWidth + 1, topRegion[5]);
         frame.drawPart(canvas, right - rightWidth, 0.0F, frame.getInfo().palette, 2);
         int[] leftRegion = frame.getRegion(3, 0);
         Game.drawTiled(canvas, 0, topHeight, frame, 3, leftRegion[4], bottom - topHeight - bottomHeight + 1);
         int[] rightRegion = frame.getRegion(4, 0);
         Game.drawTiled(canvas, right - rightWidth, topHeight, frame, 4, rightRegion[4], bottom - topHeight - bottomHeight + 1);
         frame.drawPart(canvas, 0.0F, bottom - bottomHeight, frame.getInfo().palette, 5);
         int[] bottomRegion = frame.getRegion(6, 0);
         Game.drawTiled(canvas, leftWidth, bottom - bottomHeight, frame, 6, right - leftWidth - bottomRightWidth + 1, bottomRegion[5]);
         frame.drawPart(canvas, right - bottomRightWidth, bottom - bottomHeight, frame.getInfo().palette, 7);
         int[] frameRect = {0, 0, right, bottom};

         canvas.setColor(Game.frameColor);
         // panelStep 0 shows the plain gradient, 1 to 6 sweep a bright bar down through the
         // clipped panel, 7 to 10 flash a solid fill, and 11 to 14 blend the frame color at half
         // strength. From step 15 on, nothing is drawn here. For example, timer 15 gives step 5,
         // the bar.
         if(panelStep == 0) {
            Game.fillGradient(canvas, 20.0F, 20.0F, this.display.getWidth() - 40, this.display.getHeight() - 39, Canvas.rgb(156, 156, 156), Canvas.rgb(79, 79, 79));
         } else if(panelStep <= 6) {
            Game.fillGradient(canvas, 20.0F, 20.0F, this.display.getWidth() - 40, this.display.getHeight() - 39, Canvas.rgb(156, 156, 156), Canvas.rgb(79, 79, 79));
            int barY = Interpolation.interpolateInt(20, this.display.getHeight(), 6, panelStep, 0);
            canvas.setClip(20.0F, 20.0F, this.display.getWidth() - 40, this.display.getHeight() - 39);
            Game.fillGradient(canvas, 20.0F, barY, this.display.getWidth() - 40, 12.0F, Canvas.rgb(176, 174, 158), Canvas.rgb(255, 246, 181));
            Game.fillGradient(canvas, 20.0F, barY + 12, this.display.getWidth() - 40, 12.0F, Canvas.rgb(255, 246, 181), Canvas.rgb(176, 174, 158));
            canvas.clearClip();
         } else if(panelStep <= 10) {
            canvas.setColor(Game.flashColor);
            canvas.fillRect(20.0F, 20.0F, this.display.getWidth() - 40, this.display.getHeight() - 39);
         } else if(panelStep <= 14) {
            canvas.setBlendMode(1, 128, 127);
            canvas.setColor(Game.frameColor);
            canvas.fillRect(20.0F, 20.0F, this.display.getWidth() - 40, this.display.getHeight() - 39);
            canvas.setBlendMode(0, 255, 0);
         }

         canvas.setColor(Canvas.rgb(61, 68, 60));
         // padLeft makes "09", so the text reads "ver1.09".
         canvas.drawText("ver1." + StringUtil.padLeft(String.valueOf(9), 2, '0'), 24.0F, 22.0F);
         app.friend.FriendManager.clearFlags();
         // The friend ID string is parsed as a long and then formatted as a number for display.
         canvas.drawAligned("好友ID" + Game.formatNumber(Long.parseLong(app.friend.FriendManager.getFriendId())), this.display.getWidth() - 24, 22.0F, 4);
         // the ticket shop (touch slot 1000) under the version, the friend screen (1001) under the friend ID
         int[] shop = this.game.drawButton(canvas, Game.buttonLabels[35], 44, 38, true, 8, false, this, 0);
         // drawButton returns the button's x, y, width and height. The touch slot covers that
         // rectangle and carries the ID that accepts() checks.
         Renderer.drawSlot(canvas, 2, shop[0], shop[1], shop[2], shop[3], 1000, Anchor.create(4, 4, 4, 4));
         int[] friends = this.game.drawButton(canvas, NetworkState.localize("好友"), this.display.getWidth() - 44, 38, true, 8, false, this, 0);
         Renderer.drawSlot(canvas, 2, friends[0], friends[1], friends[2], friends[3], 1001, Anchor.create(4, 4, 4, 4));

         if(this.phase == 0) {
            if(this.introDone) {
               if(this.phase == 0) {
                  int[] size = this.backgroundSprites.frames[1].getSize();
                  // Once the intro is done, sprite frame 1 is centred 82 pixels above the bottom
                  // edge, and the badge is drawn as well.
                  this.backgroundSprites.frames[1].drawPart(canvas, this.display.getWidth() / 2 - size[2] / 2, this.display.getHeight() - 82, this.backgroundSprites.palette, 0);
                  Renderer.drawBadge(canvas, this.display.getWidth(), this.display.getHeight());
               }
            } else {
               Renderer.setMode(2);
            }
         }

         if(this.showMark) {
            canvas.setColor(Canvas.rgb(255, 0, 0));
            canvas.drawText("☆", 2.0F, 16.0F);
         }

         this.titleSprites.frames[6].drawPart(canvas, this.display.getWidth() / 2, this.display.getHeight() - 4, this.titleSprites.palette, 0);
         if(panelStep > 0) {
            this.titleSprites.frames[7].drawPart(canvas, this.display.getWidth() / 2 + 142, this.display.getHeight() - 5, this.titleSprites.palette, 0);
         }

         // While the worker waits (loadState 1), the connection overlay replaces the message box.
         if(this.loadState == 1) {
            ConnectForm.show(canvas);
         } else {
            this.game.drawMessageBox(canvas, this.messageTitle, this.messageBody);
         }
      }

   }

   @Override
   public final boolean load() throws IOException {
      // The superclass loads first; draw() and update() use the game instance fetched here.
      super.load();
      this.game = Game.getInstance();
      this.uiManager = Dialog.getInstance();
      this.dialogs = GameLoop.getInstance();
      this.uiManager.setEnabled(true);
      this.backgroundSprites = new SpriteSet();
      this.backgroundSprites.load(RecordStore.readRecord(1, 2));
      this.titleSprites = new SpriteSet("img4.inf", "seb4.inf");
      this.titleSprites.load(RecordStore.readRecord(1, 4));
      // The default name that startOrResume() offers for a new game, ending in a backspace
      // character.
      this.saveName = NetworkState.translate("健康农园") + "\b";
      int[] ahPair = ahIndexPairs[0];
      if(ahPair != null) {
         this.combineBits(Game.ahTable[ahPair[0]], Game.ahTable[ahPair[1]]);
      }

      this.phase = 0;
      this.cursor = 0;
      this.saveSlot = this.game.saveInfo.values[7];
      this.lastSlot = this.game.saveInfo.values[7];
      SoundPlayer player = SoundPlayer.getInstance();
      // The stored level is multiplied by the char '3', which is 51, so level 2 gives volume 102.
      // A level of 0 also mutes the channel.
      player.setVolume(0, this.game.saveInfo.values[3] * '3');
      player.setMuted(0, this.game.saveInfo.values[3] == 0);
      player.setVolume(1, this.game.saveInfo.values[4] * '3');
      player.setMuted(1, this.game.saveInfo.values[4] == 0);
      this.holdCount = 0;
      this.showMark = false;
      // Always returns true after setting the application state to 1 and requesting orientation 0.
      IApplication.getInstance().setState(1);
      IApplication.getInstance().setRequestedOrientation(0);
      return true;
   }

   @Override
   public final boolean accepts(Event event) {
      // Returns true only for events this screen leaves unhandled. Events in categories 2 (IDs
      // 1000 and 1001) and 30 are consumed here.
      boolean passThrough = false;
      EventData data = event.data;
      // Slot 1000 is the shop button drawn in draw(). On code 5 it opens a billing form preset to
      // purchase 0.
      if(data.category == 2 && data.eventId == 1000) {
         if(event.code == 5) {
            PurchaseHandler purchaseHandler = PurchaseHandler.getInstance();
            BillingForm billingForm = new BillingForm(3);
            billingForm.selectedItem = purchaseHandler.getPurchase(0);
            this.pushScreen(billingForm);
         }
      } else if(data.category == 2 && data.eventId == 1001) {
         if(event.action == 5) {
            FriendManager friendManager = FriendManager.getInstance();
            // After pushing the friend request screen for the player's own entry, the game loop is
            // restarted.
            this.pushScreen(friendManager.buildRequest(friendManager.getSelf()));
            GameLoop.getInstance().restart();
         }
      } else if(data.category == 30) {
         if(event.action == 5) {
            Dialog.openUrl(UrlConfig.homeUrl);
         }

         GameLoop loop = GameLoop.getInstance();
         BaseScene scene = loop.currentScene();
         if(event.code == 0) {
            this.lastInputTime = System.currentTimeMillis();
         }

         // a long press of more than five seconds opens the archive sender
         if(event.code == 13 && this.lastInputTime > 0L && this.display.isEnabled(data.category) && scene.getSceneId() == 1 && System.currentTimeMillis() - this.lastInputTime > 5000L) {
            // Zeroing the timestamp stops the same press from opening a second form.
            this.lastInputTime = 0L;
            loop.show(null, new ArchiveSendForm());
         }

         // Codes 10 and 6 end the press, so a later code 13 does not count the time since then.
         if(event.code == 10 || event.code == 6) {
            this.lastInputTime = 0L;
         }
      } else {
         passThrough = true;
      }

      return passThrough;
   }

   @Override
   public final void setValue(int key, int value) {
      // Mirrors getValue(): keys in the block of 196608 write the cursor, and the rest go to the
      // superclass with the masked key.
      int masked = key & -65536;
      switch(masked) {
      case 196608:
         this.cursor = value;
         break;
      default:
         super.setValue(masked, value);
      }

   }

   @Override
   public final boolean update() throws InterruptedException {
      boolean result = true;
      super.update();
      if(null != this.game.currentScene) {
         this.game.refresh(12);
         // While loadState is 1, counters and keys are frozen until the worker reports.
         if(this.loadState != 1) {
            if(this.loadState == 2) {
               // The state is reset before acting, so the result is handled only once.
               this.loadState = 0;
               result = this.startOrResume();
            } else if(this.loadState == 3) {
               this.loadState = 0;
               this.dialogs.goBack();
               this.pendingDialog = GameMenuScreen.createPanel(NetworkState.translate("取得时间失败。请重启应用。"));
               // Marks this panel so that the next update goes back instead of reading a choice
               // from it.
               this.pendingDialog.cursorX = 101;
               result = this.dialogs.show(null, this.pendingDialog);
            } else {
               this.frameTicks = Game.incrementClamped(this.frameTicks + 1, 2147483646);
               this.ticks = Game.incrementClamped(this.ticks + 1, 2147483646);
               this.timer = Game.incrementClamped(this.timer + 1, 2147483646);
               int previousHoldCount = this.holdCount;
               // After 81 consecutive updates with key 2048 held, the archive sender is pushed and
               // the update ends there.
               if(this.uiManager.isPressed(2048)) {
                  ++this.holdCount;
                  if(this.holdCount > 80) {
                     return this.pushScreen(new ArchiveSendForm());
                  }
               } else {
                  this.holdCount = 0;
               }

               if(this.phase == 0) {
                  if(this.uiManager.wasPressed(131072)) {
                     this.cursor = (this.cursor - 1 + 1) % 1;
                  }

                  if(this.uiManager.wasPressed(524288)) {
                     this.cursor = (this.cursor + 1 + 1) % 1;
                  }

                  // Status 16 means the session has finished. The save index is added only when
                  // adState is not -1.
                  if(this.loadingTask != null && this.loadingTask.status == 16) {
                     if(this.loadingTask.adState != -1) {
                        this.dialogs.add(this.game.saveIndex);
                     }

                     this.loadingTask = null;
                  } else {
                     // A panel shown on the previous update is handled once and then cleared,
                     // whatever its choice was.
                     if(this.pendingDialog != null) {
                        if(this.pendingDialog.cursorX == 101) {
                           this.pendingDialog = null;
                           return this.dialogs.goBack();
                        }

                        if(this.pendingDialog.selectedIndex2 == 0 && this.pendingDialog.resultCode == 0) {
                           this.pendingDialog = null;
                           return this.dialogs.goBack();
                        }

                        if(this.pendingDialog.selectedIndex2 == 1 && this.pendingDialog.resultCode == 0) {
                           this.pendingDialog = null;
                           Dialog.openUrl(UrlConfig.homeUrl);
                        }

                        this.pendingDialog = null;
                     }

                     if(Game.isKeyHeld(2)) {
                        // The choices are separated by a tab. selectedIndex2 starts at 0 and is
                        // then checked by the branch above.
                        this.pendingDialog = GameMenuScreen.create(NetworkState.translate("即将结束游戏。"), NetworkState.translate("是\t否"));
                        this.pendingDialog.selectedIndex2 = 0;
                        result = this.dialogs.add(null, this.pendingDialog);
                     } else if(Game.isKeyHeld(11)) {
                        Dialog.openUrl(UrlConfig.homeUrl);
                     } else if(this.uiManager.wasPressed(1048576)) {
                        // The first confirm only skips the intro, and a second press is needed to
                        // start.
                        if(!this.introDone) {
                           this.introDone = true;
                           this.timer = 300;
                        } else if(this.cursor == 0) {
                           if(!Game.loaded) {
                              // wait for the game data on a background thread
                              if(this.loadState == 0) {
                                 this.worker = new Thread(this);
                                 this.worker.start();
                                 this.loadState = 1;
                                 return result;
                              }

                              if(this.loadState == 1 || this.loadState == 3) {
                                 return result;
                              }
                           }

                           // Reached when Game.loaded is already set, so the game starts or
                           // resumes without the worker.
                           this.startOrResume();
                        }
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   @Override
   public final boolean isFinished() {
      return true;
   }

   @Override
   public final boolean isCancellable() {
      // Both sprite sets are released and set to null. A second call skips the release because the
      // fields are already null. Always returns true.
      super.isCancellable();
      if(null != this.backgroundSprites) {
         this.backgroundSprites.release();
      }

      this.backgroundSprites = null;
      if(null != this.titleSprites) {
         this.titleSprites.release();
      }

      this.titleSprites = null;
      return true;
   }

   // polls once a second for up to 30 seconds until the game data is loaded
   @Override
   public final void run() {
      int seconds = 0;

      while(true) {
         // The first check comes only after the first one-second sleep. If the data is loaded at
         // the fourth check, loadState becomes 2 then.
         if(seconds < 30) {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
               // An interrupted sleep is only printed, and the check and loop go on.
               e.printStackTrace();
            }

            if(!Game.loaded) {
               ++seconds;
               continue;
            }

            this.loadState = 2;
            break;
         }

         // After 30 failed checks, loadState becomes 3 and update() shows the time-failure panel.
         this.loadState = 3;
         break;
      }

   }

   @Override
   public final String toString() {
      // Includes the phase, which load() sets to 0.
      return "TitleForm:" + this.phase;
   }
}
