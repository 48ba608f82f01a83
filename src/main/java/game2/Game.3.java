package game2;

import app.game.RewardRecord;
import game.Building;
import battle.Facility;
import app.battle.TileGrid;
import app.battle.Unit;
import app.scene.BattleScreen;
import app.scene.GameLoop;
import app.scene.TitleForm;
import ralrarex.android.geometry.Geometry;
import ralrarex.android.math.vector.Point;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.PaintState;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.BaseView;
import ralrarex.android.ui.TextDraw;
import ralrarex.android.util.StringUtil;

public final class Game extends BaseView
{
    private static ralrarex.android.ui.Dialog   renderer = null;
public static final int[] defaultIndexes = { 0 };
    public static final int colorBlack = Canvas.rgb(0, 0, 0);
    private static int[] clipBuffer;
    public SpriteSet       bodySprites;
    public SpriteSet       bodySheet;
    public SpriteSet       cardBackSprites;
    public TitleForm           dataStore;
    public BattleScreen        controller;
    /**
     * There are 56 slots, indexed by callers.
     */
    public long[]      cooldowns = new long[ 56 ];

    /** Tiles a frame over a clipped area; -1 takes the frame's own width or height. */
    private static void drawTiledRegion( Canvas canvas, float x, float y, SpriteSheet sheet, int frame, float w, float h )
    {
        // Entry 2 is the frame width and entry 3 the frame height. Both are also the loop steps,
        // so they must be positive or the loops never advance.
        short[] frameInfo = sheet.frameInfo( frame );

        if ( w == -1.0F )
        {
            w = frameInfo[ 2 ];
        }

        if ( h == -1.0F )
        {
            h = frameInfo[ 3 ];
        }

        // The clip cuts off the last partial tile on the right and bottom. Every clipPush here is
        // matched by the clipPop below.
        canvas.clipPush( x, y, w, h );
        SpriteSet spriteSet = sheet.getSet();

        for ( float cx = x; cx < x + w; cx += frameInfo[ 2 ] )
        {
            for ( float cy = y; cy < y + h; cy += frameInfo[ 3 ] )
            {
                sheet.drawFrame( canvas, cx, cy, spriteSet.frames, frame );
            }
        }

        canvas.clipPop();
    }

    public static void drawScaledFrames( Canvas canvas, float x, float y, SpriteSheet sheetPack, int frame, int scale )
    {
        SpriteSet spriteSet = sheetPack.getSet();
        int[][] frameTable = sheetPack.frameTable( frame );

        for ( int i = 0; i < frameTable.length; ++i )
        {
            int[] region = frameTable[ i ];

            // Entry 1 is the image index, and a negative value skips the entry. Entries 2 to 5 are
            // the source rectangle, 6 and 7 the offset, and 8 the mirror flag.
            if ( region[ 1 ] >= 0 )
            {
                // Scale is a percentage, where 100 draws at source size. The product is divided as
                // an int before it becomes a float, so width 33 at scale 50 gives 16, not 16.5.
                float w = region[ 4 ] * scale / 100;
                float h = region[ 5 ] * scale / 100;
                int sx = region[ 2 ];
                int sy = region[ 3 ];
                int w2 = region[ 4 ];
                int h2 = region[ 5 ];
                float ox = region[ 6 ] * scale / 100;
                float oy = region[ 7 ] * scale / 100;
                Image img = spriteSet.frames[ region[ 1 ] ];

                if ( region[ 8 ] != 0 )
                {
                    canvas.setMirror( 1 );
                }

                canvas.drawImage( img, x + ox, y + oy, w, h, sx, sy, w2, h2 );

                // Mirroring is turned back off after each entry so it does not carry into later
                // draws on the same canvas.
                if ( region[ 8 ] != 0 )
                {
                    canvas.setMirror( 0 );
                }
            }
        }
    }

    public static void drawScaledFrame( Canvas canvas, float x, float y, SpriteSheet sheetPack, int frame, int part, int scale )
    {
        SpriteSet spriteSet = sheetPack.getSet();
        int[] region = sheetPack.frameEntry( frame, part );

        if ( region[ 1 ] >= 0 )
        {
            float w = region[ 4 ] * scale / 100;
            float h = region[ 5 ] * scale / 100;
            int sx = region[ 2 ];
            int sy = region[ 3 ];
            int w2 = region[ 4 ];
            int h2 = region[ 5 ];
            float ox = region[ 6 ] * scale / 100;
            float oy = region[ 7 ] * scale / 100;
            Image img = spriteSet.frames[ region[ 1 ] ];

            if ( region[ 8 ] != 0 )
            {
                canvas.setMirror( 1 );
            }

            canvas.drawImage( img, x + ox, y + oy, w, h, sx, sy, w2, h2 );

            if ( region[ 8 ] != 0 )
            {
                canvas.setMirror( 0 );
            }
        }
    }

    /** n/5 段階のレーティングを描画 */
    public static void drawRatingBar( Canvas canvas, int startX, int y, int rating )
    {
        // Bars 0 to rating - 1 are lit. A rating of 0 or less lights none, and anything from 5 up
        // lights all five.
        int level = rating - 1;

        for ( int i = 0; i < 5; ++i )
        {
            int barColor = Canvas.rgb( 53, 52, 50 );

            if ( i <= level )
            {
                barColor = Canvas.rgb( 19, 211, 75 );
            }

            canvas.setColor( barColor );
            // Each bar is 4 px wide on a 5 px pitch, which leaves a 1 px gap and makes the whole
            // strip 24 px wide.
            canvas.fillRect( i * 5 + startX, y, 4.0F, 5.0F );
        }
    }

    public static void drawScrollBar( Canvas canvas, int x, int y, int height, int top, int total, int visible )
    {
        // Raising total to visible - 1 makes total + 1 at least visible, so the thumb is never
        // longer than the track when everything fits on one screen.
        if ( total < visible - 1 )
        {
            total = visible - 1;
        }

        canvas.setColor( Canvas.rgb( 90, 59, 10 ) );
        canvas.fillRect( x - 1, y, 5.0F, height );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x + 1, y + 1, 1.0F, height - 4 );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x, y + 1, 3.0F, 1.0F );
        canvas.setColor( Canvas.rgb( 141, 111, 77 ) );
        canvas.fillRect( x, y + height - 4, 3.0F, 1.0F );

        // This runs after the visible clamp because a zero or negative visible can leave total
        // negative. At 0 the divisor total + 1 is at least 1.
        if ( total < 0 )
        {
            total = 0;
        }

        // The thumb offset and length are scaled by the track height (height - 2) over total + 1
        // rows, in integer math. For example, with height 100, top 10, total 49 and visible 10,
        // thumbY is y + 1 + 980 / 50 = y + 20 and thumbHeight is 980 / 50 = 19.
        int thumbY = y + 1 + ( height - 2 ) * top / ( total + 1 );
        int thumbHeight = ( height - 2 ) * visible / ( total + 1 );

        if ( thumbY + thumbHeight > y + 1 + height )
        {
            thumbHeight = height - 2 - thumbY;
        }

        // A zero or negative length draws no thumb at all, not even a one-pixel one.
        if ( thumbHeight > 0 )
        {
            canvas.setColor( Canvas.rgb( 255, 141, 73 ) );
            canvas.fillRect( x, thumbY, 3.0F, thumbHeight );
            canvas.setColor( Canvas.rgb( 255, 141, 73 ) );
            canvas.fillRect( x, thumbY, 1.0F, 1.0F );
            canvas.fillRect( x + 3 - 1, thumbY, 1.0F, 1.0F );
            canvas.fillRect( x, thumbY + thumbHeight - 1, 1.0F, 1.0F );
            canvas.fillRect( x + 3 - 1, thumbHeight + thumbY - 1, 1.0F, 1.0F );
        }
    }

    public static void drawGradientBar(
        Canvas canvas,
        int x, int y, int width, int height,
        int colorStartR, int colorStartG, int colorStartB,
        int colorEndR, int colorEndG, int colorEndB
    )
    {
        if ( width > 0 && height > 0 )
        {
            int offsetY = y + height;
            // The bar is painted in 4-pixel bands, with height / 4 + 1 colour steps. For height 20
            // and a channel going from 0 to 60, the step is 10 and the five bands get 0, 10, 20,
            // 30 and 40. The end colour itself is never reached.
            double deltaR = ( double ) ( colorEndR - colorStartR ) / ( height / 4 + 1 );
            double deltaG = ( double ) ( colorEndG - colorStartG ) / ( height / 4 + 1 );
            double deltaB = ( double ) ( colorEndB - colorStartB ) / ( height / 4 + 1 );
            double r = colorStartR + 0 * deltaR;
            double g = colorStartG + 0 * deltaG;
            double b = colorStartB + 0 * deltaB;

            while ( y < offsetY )
            {
                // Each channel is clamped to 0..255 before Canvas.rgb. Out-of-range start or end
                // values just saturate.
                if ( r > 255.0D )
                {
                    r = 255.0D;
                }

                if ( r < 0.0D )
                {
                    r = 0.0D;
                }

                if ( g > 255.0D )
                {
                    g = 255.0D;
                }

                if ( g < 0.0D )
                {
                    g = 0.0D;
                }

                if ( b > 255.0D )
                {
                    b = 255.0D;
                }

                if ( b < 0.0D )
                {
                    b = 0.0D;
                }

                canvas.setColor( Canvas.rgb( ( int ) r, ( int ) g, ( int ) b ) );
                int indexd = 4;

                // The last band is cut short so that nothing is painted below y + height. For
                // height 10 the bands are 4, 4 and 2 pixels.
                if ( y + 4 > offsetY )
                {
                    indexd = offsetY - y;
                }

                canvas.fillRect( x, y, width, indexd );
                y += indexd;
                // The colour steps after each band, so the first band always uses the start
                // colour.
                g += deltaG;
                b += deltaB;
                r += deltaR;
            }
        }
    }

    /** Draws one unit slot; the facility's current target gets the highlighted frame parts. */
    private void drawPlayerSlot(
        Canvas canvas,
        int x, int y,
        RewardRecord group, int partFlag, int animMode, int frameCount,
        Unit actorUnit, Facility building
    )
    {
        // The target slot, or an empty one, anchors the actor at entry 12; other slots use entry
        // 7. Entries 6 and 7 of that node give the actor's offset from x, y.
        int nodeIdx = ( building.target == actorUnit || actorUnit == null ) ? 12 : 7;
        // The frame is animTick modulo frameCount, so frameCount must be non-zero.
        int frame = ( actorUnit != null ) ? ( actorUnit.animTick % frameCount ) : 0;
        int[][] slotNodes = cardBackSprites.parts[ partFlag ].frameTable( frame );

        if ( actorUnit == null )
        {
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 4 );
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 5 );
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 6 );
        }

        int[] node = slotNodes[ nodeIdx ];
        int actorX = node[ 6 ] + x;
        int actorY = node[ 7 ] + y;
        int motionId;

        if ( animMode == -1 )
        {
            motionId = ( building.target == actorUnit ) ? 22 : 21;
        }
        else
        {
            motionId = animMode + ( ( building.target == actorUnit ) ? 2 : 1 );
        }

        // Units whose template has flag 8 always use motion 21 or 22, whatever animMode asks for.
        if ( actorUnit != null &&
             actorUnit.getTemplate().hasFlag( 8 ) )
        {
            motionId = ( building.target == actorUnit ) ? 22 : 21;
        }

        if ( actorUnit != null )
        {
            actorUnit.draw(
                canvas, actorX, actorY, motionId, actorUnit.animTick %
                bodySprites.parts[ motionId ].frameCount(), group.weight, group.chance
            );
        }

        if ( building.target == actorUnit )
        {
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 8 );
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 9 );
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 10 );
            cardBackSprites.parts[ partFlag ].draw( canvas, x, y, cardBackSprites.frames, frame, 11 );
            // An output of 0 or less falls back to 60. The portrait appears from 25% of that
            // value, so with the fallback it shows once attackCount reaches 15.
            int maxAttack = ( building.getType().output > 0 ) ? building.getType().output : 60;

            if ( actorUnit.attackCount >= maxAttack *
                                         25 / 100 && group.itemIds.length > 0 )
            {
                float portraitY = ( float ) (
                    getPanel( actorUnit.typeId ).parts[ motionId ].frameEntry( 0, 14 )[ 7 ] +
                    actorY
                );
                drawUnitPortrait( canvas, ( float ) actorX, portraitY, group.itemIds[ 0 ] );
            }
        }
    }

    public static void drawTileGrid(
        Canvas canvas,
        int x, int y,
        SpriteSet resources, int part, int frameBase, int cols, int rows
    )
    {
        // The corner frame index grows with size. For cols 2 and rows 3 it is frameBase + (1 + 4)
        // * 2 = frameBase + 10.
        resources.parts[ part ].drawFrame( canvas, x, y, resources.frames, frameBase + ( cols - 1 + ( ( rows - 1 ) << 1 ) ) * 2 );

        // Edges step 30 px sideways and 14.5 px vertically per tile. The grid draws cols - 1 and
        // rows - 1 edge segments, so a 1 by 1 grid draws only the corner frame.
        for ( int i = 0; i < cols - 1; ++i )
        {
            resources.parts[ part ].draw(
                canvas,
                x -
                i * 30 + ( rows - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - ( rows + 0 ) * 14.5F
                ),
                resources.frames, frameBase + 44, 5
            );
            resources.parts[ part ].draw(
                canvas,
                x -
                i * 30 + ( rows - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - ( rows + 0 ) * 14.5F
                ),
                resources.frames, frameBase + 44, 6
            );
            resources.parts[ part ].draw( canvas, x - i * 30, y - i * 14.5F, resources.frames, frameBase + 44, 9 );
            resources.parts[ part ].draw( canvas, x - i * 30, y - i * 14.5F, resources.frames, frameBase + 44, 10 );
        }

        for ( int i = 0; i < rows - 1; ++i )
        {
            resources.parts[ part ].draw( canvas, i * 30 + x, y - i * 14.5F, resources.frames, frameBase + 44, 7 );
            resources.parts[ part ].draw( canvas, i * 30 + x, y - i * 14.5F, resources.frames, frameBase + 44, 8 );
            resources.parts[ part ].draw(
                canvas,
                i * 30 +
                x - ( cols - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - cols *
                                14.5F
                ),
                resources.frames, frameBase + 44, 11
            );
            resources.parts[ part ].draw(
                canvas,
                i * 30 +
                x - ( cols - 2 ) * 30,
                2.0F + (
                    y -
                    i * 14.5F - cols *
                                14.5F
                ),
                resources.frames, frameBase + 44, 12
            );
        }
    }

    /** Tiles a frame over a clipped area; -1 takes the frame's own width or height. */
    public static void drawTileAt( Canvas canvas, int x, int y, SpriteSheet sheet, int frame, int w, int h )
    {
        short[] frameInfo = sheet.frameInfo( frame );

        if ( w == -1 )
        {
            w = frameInfo[ 2 ];
        }

        if ( h == -1 )
        {
            h = frameInfo[ 3 ];
        }

        canvas.clipPush( x, y, w, h );
        SpriteSet set = sheet.getSet();

        for ( int xx = x; xx < x + w; xx += frameInfo[ 2 ] )
        {
            for ( int yy = y; yy < y + h; yy += frameInfo[ 3 ] )
            {
                sheet.drawFrame( canvas, xx, yy, set.frames, frame );
            }
        }

        canvas.clipPop();
    }

    public static void drawTileRegion( Canvas canvas, int x, int y, SpriteSheet sheet, int frame, int scaleW, int scaleH, int clipH )
    {
        SpriteSet set = sheet.getSet();
        // scaleW selects the entry read from the sheet. scaleH and clipH are the drawn width and
        // height, and -1 takes the entry's source width or height.
        int[] frameSet = sheet.frameEntry( frame, scaleW );

        if ( frameSet[ 1 ] >= 0 )
        {
            if ( scaleH == -1 )
            {
                scaleH = frameSet[ 4 ];
            }

            if ( clipH == -1 )
            {
                clipH = frameSet[ 5 ];
            }

            Image img = set.frames[ frameSet[ 1 ] ];

            if ( frameSet[ 8 ] != 0 )
            {
                canvas.setMirror( 1 );
            }

            canvas.drawImage(
                img, frameSet[ 6 ] + x, frameSet[ 7 ] + y, scaleH, clipH, frameSet[ 2 ], frameSet[ 3 ], frameSet[ 4 ], frameSet[ 5 ]
            );

            if ( frameSet[ 8 ] != 0 )
            {
                canvas.setMirror( 0 );
            }
        }
    }

    public static void drawShadowedText( Canvas canvas, String text, float x, float y, float width, float height, int color, int shadowColor, int mode )
    {
        int oldColor = canvas.getPaint().getColor();
        // The shadow offset grows with the paint scale and is capped at 0.7 px. Scale 10 gives
        // about 0.64, and scale 11 or more gives 0.7.
        float offPx = 0.06363636F * canvas.getPaint().getScale();

        if ( offPx > 0.7F )
        {
            offPx = 0.7F;
        }

        PaintState oldPaint = canvas.getPaint();

        try
        {
            PaintState customPaint = new PaintState( oldPaint );
            customPaint.setColor( oldColor );
            canvas.setPaint( customPaint );

            // The shadow is drawn first so the main text is painted over it.
            TextDraw.draw(
                canvas, text, x + offPx,
                y + offPx, width, height, shadowColor, mode, 34
            );
            TextDraw.draw( canvas, text, x, y, width, height, color, mode, 34 );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is put back even when drawing throws.
            canvas.setPaint( oldPaint );
        }
    }

    public static void drawColoredText( Canvas canvas, String text, float x, float y, int paintColor, int drawColor, int fontSize )
    {
        PaintState oldPaint = canvas.getPaint();

        try
        {
            PaintState customPaint = new PaintState( oldPaint );
            customPaint.setColor( fontSize );
            canvas.setPaint( customPaint );
            canvas.setColor( paintColor );
            canvas.drawString( text, x, y, drawColor );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is restored whether or not drawString throws.
            canvas.setPaint( oldPaint );
        }
    }

    public static void drawOutlinedText( Canvas canvas, String text, float x, float y, int color, int outlineColor, int width, int glowColor )
    {
        PaintState oldPaint = canvas.getPaint();

        try
        {
            PaintState customPaint = new PaintState( oldPaint );
            customPaint.setColor( glowColor );
            canvas.setPaint( customPaint );
            canvas.setColor( outlineColor );
            canvas.drawText( text, x, y, color, width );
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            // The caller's paint is restored whether or not drawText throws.
            canvas.setPaint( oldPaint );
        }
    }

    public final static boolean segmentIntersectsRectCoords(
        float x, float y,
        float dx, float dy,
        float sx, float sy, float sw, float sh
    )
    {
        float sx2 = sx + sw;
        float sy2 = sy + sh;
        Point p1 = new Point( x, y );
        Point p2 = new Point( dx, dy );

        // The endpoint tests come first. A segment lying wholly inside the rectangle crosses no
        // edge, so only they can catch it.
        if ( Geometry.pointInRect( p1.x, p1.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Geometry.pointInRect( p2.x, p2.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy ), new Point( sx2, sy ) ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy2 ), new Point( sx2, sy2 ) ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy ), new Point( sx, sy2 ) ) )
        {
            return true;
        }
        else
        {
            return Geometry.segmentsIntersect( p1, p2, new Point( sx2, sy ), new Point( sx2, sy2 ) );
        }
    }

    public static boolean hasAccessFlag( int index, int flag )
    {
        String classType = renderer.getPrimaryName();
        String race = renderer.getSecondaryName();

        // The primary name matching the label only counts when the 2097152 flag is also set.
        if ( classType.equals( buttonLabels[ index ] ) &&
             renderer.hasFlag( 2097152 ) )
        {
            return true;
        }
        else if ( renderer.hasFlag( flag ) )
        {
            return true;
        }
        else
        {
            // At this point hasFlag(flag) is already known to be false, so the result is true only
            // through the secondary-name match with the 4194304 flag.
            return race.equals( buttonLabels[ index ] ) && renderer.hasFlag( 4194304 ) ? true : renderer.hasFlag( flag );
        }
    }

    public static boolean isCurrentPlayer( BaseScene scene )
    {
        // This compares by reference, so only the exact scene instance that is current counts.
        return scene == GameLoop.getInstance().getCurrentScene();
    }

    // ── Geometry helpers ──────────────────────────────────────────────────

    public final static boolean segmentIntersectsRect(
        Point p1, Point p2,
        float sx, float sy, float sw, float sh
    )
    {
        float sx2 = sx + sw;
        float sy2 = sy + sh;

        // This has the same test order as segmentIntersectsRectCoords, but takes the endpoints as
        // Point objects.
        if ( Geometry.pointInRect( p1.x, p1.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Geometry.pointInRect( p2.x, p2.y, sx, sy, sw, sh ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy ), new Point( sx2, sy ) ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy2 ), new Point( sx2, sy2 ) ) )
        {
            return true;
        }
        else if ( Geometry.segmentsIntersect( p1, p2, new Point( sx, sy ), new Point( sx, sy2 ) ) )
        {
            return true;
        }
        else
        {
            return Geometry.segmentsIntersect( p1, p2, new Point( sx2, sy ), new Point( sx2, sy2 ) );
        }
    }

    /**
     * Computes the tile bounds around the given tile, clamped to the grid.
     * A building widens the bounds by its footprint.
     *
     * @param grid      the tile grid
     * @param col       focal column
     * @param row       focal row
     * @param viewRange radius in tiles
     * @param excluded  building whose footprint widens the bounds, or null
     */
    public static int[] computeClipBounds( TileGrid grid, int col, int row, int viewRange, Building excluded )
    {
        // The result is the shared static clipBuffer, holding min column, min row, max column and
        // max row. The next call overwrites it, so callers must copy it if they need it later.
        if ( excluded == null )
        {
            clipBuffer[ 0 ] = col - viewRange;
            clipBuffer[ 1 ] = row - viewRange;
            clipBuffer[ 2 ] = col + viewRange;
            clipBuffer[ 3 ] = row + viewRange;

            if ( clipBuffer[ 0 ] < grid.minX )
            {
                clipBuffer[ 0 ] = grid.minX;
            }

            if ( clipBuffer[ 1 ] < grid.minY )
            {
                clipBuffer[ 1 ] = grid.minY;
            }

            if ( clipBuffer[ 2 ] > grid.maxX )
            {
                clipBuffer[ 2 ] = grid.maxX;
            }

            if ( clipBuffer[ 3 ] > grid.maxY )
            {
                clipBuffer[ 3 ] = grid.maxY;
            }
        }
        else
        {
            // The footprint widens the bounds only toward the lower columns and rows. For example,
            // col 10, row 5, range 2 and a 3 by 2 building give 6, 2, 12, 7 before clamping.
            clipBuffer[ 0 ] = col - ( excluded.cols - 1 ) - viewRange;
            clipBuffer[ 1 ] = row - ( excluded.rows - 1 ) - viewRange;
            clipBuffer[ 2 ] = col + viewRange;
            clipBuffer[ 3 ] = row + viewRange;

            // Each side is clamped to the grid limits independently. A focus outside the grid can
            // therefore leave min greater than max.
            if ( clipBuffer[ 0 ] < grid.minX )
            {
                clipBuffer[ 0 ] = grid.minX;
            }

            if ( clipBuffer[ 1 ] < grid.minY )
            {
                clipBuffer[ 1 ] = grid.minY;
            }

            if ( clipBuffer[ 2 ] > grid.maxX )
            {
                clipBuffer[ 2 ] = grid.maxX;
            }

            if ( clipBuffer[ 3 ] > grid.maxY )
            {
                clipBuffer[ 3 ] = grid.maxY;
            }
        }

        return clipBuffer;
    }

    public static int[] parseIntList( String csv )
    {
        String[] parts = StringUtil.split( csv, ",", true, false );
        int[] result = new int[ parts.length ];

        for ( int i = 0; i < result.length; ++i )
        {
            // Integer.parseInt throws NumberFormatException on any part that is not a plain
            // integer.
            result[ i ] = Integer.parseInt( parts[ i ] );
        }

        return result;
    }

    // ── UI drawing helpers ────────────────────────────────────────────────

    public static int[] drawBevelBox( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4 )
    {
        // The layers go outermost first: the border, then a 1 px inset, then a gradient inset 3
        // px. Each layer covers the middle of the one before it.
        drawRoundRect( canvas, startX, startY, width, height, col1 );
        drawRoundRect(
            canvas, startX + 1.0F, startY + 1.0F, width -
                                                  2.0F, height -
                                                        2.0F, col2
        );
        drawGradient(
            canvas, startX + 3.0F, startY + 3.0F, width -
                                                  6.0F, height -
                                                        6.0F, col3, col4, 0.0F
        );
        // Each call returns a new array holding the box position and size, truncated to int.
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBoxFaded( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4, float col5 )
    {
        // The widths shrink by one more pixel than twice the inset: -1, -3, then -4 for the
        // gradient.
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas,
            startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 4.0F, height -
                                       4.0F, col3, col4, col5
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBox3( Canvas canvas, float startX, float startY, float width, float height, int col1, int col2, int col3, int col4, int col5 )
    {
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas, startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        // The third layer starts at the same 1 px inset as the second but is one pixel smaller, so
        // only the right and bottom edges of the second layer stay visible.
        setColorRect(
            canvas,
            startX +
            1.0F,
            startY +
            1.0F, width -
                  4.0F, height -
                        4.0F, col3
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 5.0F, height -
                                       5.0F, col4, col5, 0.0F
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }

    public static int[] drawBevelBox4(
        Canvas canvas,
        float startX, float startY, float width, float height,
        int col1, int col2, int col3, int col4, int col5, int col6
    )
    {
        setColorRect( canvas, startX, startY, width - 1.0F, height - 1.0F, col1 );
        setColorRect(
            canvas, startX + 1.0F,
            startY +
            1.0F, width -
                  3.0F, height -
                        3.0F, col2
        );
        setColorRect(
            canvas,
            startX +
            1.0F,
            startY +
            1.0F, width -
                  4.0F, height -
                        4.0F, col3
        );
        // col4 fills the 2 px inset, and the gradient is then drawn over exactly the same
        // rectangle.
        setColorRect(
            canvas,
            startX +
            2.0F,
            startY +
            2.0F, width -
                  5.0F, height -
                        5.0F, col4
        );
        drawGradient(
            canvas,
            startX + 2.0F, startY +
                           2.0F, width -
                                 5.0F, height -
                                       5.0F, col5, col6, 0.0F
        );
        return new int[]{ (int) startX, (int) startY, (int) width, (int) height };
    }
}
