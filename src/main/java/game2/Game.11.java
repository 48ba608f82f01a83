package game2;
import app.game.RewardRecord;
import app.game.BuildingType;
import app.battle.Unit;
import app.battle.Countdown;
import app.battle.Building;
import app.scene.TitleForm;
import app.scene.BattleScreen;
import app.effects.Renderer;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.BaseScreen;
import ralrarex.android.ui.TextUtils;
import ralrarex.android.util.Rng;

public final class Game extends BaseScreen {
 public static final int[] defaultIndexes = { 0 };
 public static final int colorBlack = Canvas.rgb(0, 0, 0);
 public static final int colorGray = Canvas.rgb(79, 79, 79);
 public static final int colorGray2 = Canvas.rgb(143, 143, 143);
 public static final int colorWhite = Canvas.rgb(255, 255, 255);
 public SpriteSheet bodySprites;
 public SpriteSheet cardSprites;
 public SpriteSheet boardSprites;
 public SpriteSheet effectSheet;
 public SpriteSheet cardBackSprites;
 public RewardRecord[] cardStyles;
 public TitleForm dataStore;
 public BattleScreen controller;
 public long[] cooldowns = new long[56];

 public final void drawLayer(Canvas canvas, int x, int y, int frameIndex, int flags) {
  this.effectSheet.frames[frameIndex].draw(canvas, x, y, this.effectSheet.images, flags);
 }

 public final void drawBar(Canvas canvas, int x, int y, int value, int max, int mode) {
  // Frame 56 is drawn as the background first, so the gauge from frame 55 lands on top of it.
  this.effectSheet.drawFrame(canvas, x, y, 56, 0);
  // fill ratio in per-mille, capped at 1000
  drawGauge(canvas, x, y, this.effectSheet.frames[55], this.effectSheet.images, mode, min(1000 *  value / max, 1000));
 }

 public final void drawItemSlot(Canvas canvas, int x, int y, int itemId, int frame, int iconId, int matchingId, int order) {
  SpriteSheet sheet = this.cardSprites;
  int[][] frameData = sheet.frames[itemId].getFrameData(frame);
  // An order of -1 skips the frame overlay. From 3 upward, frame 29 comes from bodySprites instead
  // of the card sheet.
  if (order != -1) {
   if (order >= 3) {
    drawScaledFrames(canvas, x, y, this.bodySprites.frames[29], order, matchingId);
   } else {
    drawScaledFrames(canvas, x, y, sheet.frames[29], order, matchingId);
   }
  }

  // Row 5 of the frame data places the icon. A -1 in its second entry means this frame has no icon
  // position.
  if (iconId != -1 && frameData[5][1] != -1) {
   drawSpriteFrame(canvas, x, y, sheet.images[iconId], frameData[5], matchingId);
  }
 }

 public final void drawUnitSlot(Canvas canvas, int x, int y, int unitId, int frame, int icon, int level, int hp, int maxHp, int exp, int maxExp, int status, int flags) {
   // Same as the extended form with variant fixed at 0.
   drawUnitSlotFull(canvas, x, y, unitId, frame, 0, icon, level, hp, maxHp, exp, maxExp, status, -1, -1, -1, 100, flags);
 }

 public final void drawUnitSlotExtended(Canvas canvas, int x, int y, int unitId, int frame, int variant, int icon, int level, int hp, int maxHp, int exp, int maxExp, int status, int flags) {
   drawUnitSlotFull(canvas, x, y, unitId, frame, variant, icon, level, hp, maxHp, exp, maxExp, status, -1, -1, -1, 100, flags);
 }

 public final void drawIcon(Canvas canvas, int iconId, int x, int y, boolean selected) {
  // An iconId of -1 draws nothing. Other ids also index buttonLabels when they fall to the generic
  // branch.
  if (iconId != -1) {
   int textColor = colorWhite;
   if (iconId == -1) {
    int disabledColor = colorGray2;
   }

   if (iconId != -1) {
    if (iconId == 3) {
     boardSprites.frames[1].draw(canvas, x + 0, y, boardSprites.images, 0);
    } else if (iconId == 1) {
     boardSprites.frames[20].draw(canvas, x + 0, y, boardSprites.images, 0);
    } else {
     canvas.setBlendMode(1, 192, 63);
     boardSprites.frames[0].draw(canvas, x, y, boardSprites.images, 8);
     // Restores the default blend so the label and effect are not tinted.
     canvas.setBlendMode(0, 255, 0);
     int[] bounds = {x, y, 35, 35};
     TextUtils.drawText(canvas, buttonLabels[iconId], x, y, 35.0F, 35.0F, colorWhite, 0, 34);
    }

    if (iconId == 46) {
     Renderer.drawEffect(canvas, 51, x, y, 35, 35, 0);
    } else if(iconId == 11) {
      // Frame 21 is used when selected and 22 otherwise. Rng.next(8) picks a new phase on every
      // call.
      Renderer.drawEffectFrame(canvas, 30, x, y, 35, 35, !selected ? 22 : 21, Rng.next(8));
    } else{
      Renderer.drawEffectFrame(canvas, 25, x, y, 35, 35, !selected ? 22 : 21, Rng.next(8));
    }
   }
  }
 }

 public final void drawCard(Canvas canvas, int x, int y, Building building, boolean faceUp) {

  BuildingType slot = building.getType();
  RewardRecord cardType = this.cardStyles[slot.hp];
  // A target with action 4 and no pending skills switches the card to style 4.
  if(building.target != null && building.target.action == 4 && building.skills.size() <= 0) {
    cardType = this.cardStyles[4];
  }
  {
    int cardShape = cardType.typeId;
    int cardStyle = cardType.count;
    int cardColor = cardType.minLevel;
    if (faceUp) {
      this.cardBackSprites.frames[cardShape].draw(canvas, x, y, this.cardBackSprites.images, 0);
    } else {
      this.cardBackSprites.frames[cardShape].drawWithLayer(canvas, x, y, this.cardBackSprites.images, 0, 4);
    }

    // clip drawing to the card's inner area
    int[] rect = this.cardBackSprites.frames[cardShape].getPartRect(0, 4);
    // The clip must be cleared at the end. No path returns early, so resetClip always runs.
    canvas.setClip( rect[6] + x,  rect[7] + y, rect[4],  rect[5]);
    if (cardStyle != -1) {
     int minLevel = this.cardBackSprites.frames[cardStyle].getFrameCount();
     if(building.target != null && building.target.action == 4 && building.skills.size() == 0) {
       drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, building.target, building);
     } else {
     drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, null, building);

      // Linked units with side 0 are not drawn.
      if(building.linked.size() > 0) {
        for(int i = 0; i < building.linked.size(); i++) {
          Unit linked = building.linked.elementAt(i);
          if(linked.side != 0) {
            drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, linked, building);
          }
        }
      }
      // The action-4 target is drawn after the linked units, so it appears above them.
      if(building.target != null && building.target.action == 4) {
        drawPlayerSlot(canvas, x, y, cardType, cardStyle, cardColor, minLevel, building.target, building);
      }
      if(building.skills.size() > 0) {
        Countdown countdown = building.skills.firstElement();
        // Only the first skill's icon is shown, offset to x-9, y-37.
        drawScaledFrame(canvas, (float) (x - 1 -8), (float) (y - 16 -5 -16), this.effectSheet.frames[224], countdown.getItem().iconIndex, 0, 100);
      }
     }
    }

    canvas.resetClip();
  }
 }

 public final void drawLabel(Canvas canvas, int x, int y, String text) {
  this.boardSprites.frames[22].draw(canvas, x, y, this.boardSprites.images, 0);
  canvas.setColor(colorBlack);
  // The label background is drawn even when text is null.
  if (text != null) {
   canvas.drawString(text, x, y + 6, 2);
  }

 }
}
