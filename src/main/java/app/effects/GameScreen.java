/*
 * Lays out and draws a main screen made of three panels, and draws the fading "afterimage" effects
 * that the EffectPool holds. initialize creates the single instance once, records the screen
 * orientation, loads Renderer and ClockStatusBar resources from system.dat, and attaches the top,
 * bottom and banner panels as children. update runs the layout each pass: it picks lengths from
 * the display size and the recorded orientation, scales both panels, sizes the bottom bar by its
 * layout mode and places the top panel above it. When a panel's size changes, update passes that
 * panel to the effect pool's release. draw paints the children, then draws each active effect by
 * its kind, growing and fading with elapsed time, and then removes the effects that have expired.
 * update, draw and drawOverlay read the static panel fields, so they rely on initialize having run
 * first.
 */
package app.effects;

import android.graphics.Matrix;

import app.battle.Combatant;
import app.battle.TileGrid;
import app.battle.Unit;
import app.core.AppManager;
import app.friend2.FriendBanner;
import app.game.Building;
import game2.Game;
import app.purchase.PurchaseHandler;
import app.scene.BattleScreen2;
import app.scene.GameLoop;
import ralrarex.android.layer.LayerGroup;
import ralrarex.android.math.Interpolation;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.GlyphSheet;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ArchiveReader;
import ralrarex.config.UrlConfig;

/**
 * 游戏主界面屏幕类
 * 负责管理游戏主界面的渲染、布局和面板显示
 * 采用单例模式,管理顶部渲染面板、底部状态栏和好友横幅
 */
public final class GameScreen extends LayerGroup
{
    /** 单例实例 */
    protected static GameScreen instance;
    
    /** 顶部渲染面板 */
    public static Renderer topPanel;
    
    /** 底部状态栏面板 */
    public static ClockStatusBar bottomPanel;
    
    /** 好友横幅面板 */
    public static FriendBanner statusPanel;

    /** 初始化时记录的屏幕方向标志 */
    protected boolean flipped;
    

    /**
     * 私有构造函数
     * 用于单例模式
     */
    private GameScreen() {}

    /**
     * 初始化游戏主界面
     * 创建单例实例并加载资源文件
     */
    public static void initialize()
    {
        // Works out whether the display is landscape: when not rotated, landscape means width >
        // height, and rotation inverts the test. For example, 1280x720 with no rotation gives
        // true.
        boolean isLandscape = true;
        // Repeated calls do nothing, so the panels are created, loaded and attached only once.
        if(null == instance)
        {
            instance = new GameScreen();
            IApplication app = IApplication.getInstance();
            if(!app.isRotated()) {
                isLandscape = (app.getDisplayWidth() > app.getDisplayHeight());
            } else {
                isLandscape = (app.getDisplayWidth() < app.getDisplayHeight());
            }
            instance.flipped = isLandscape;
            // The screen is registered as a layer of the Dialog singleton before its children
            // exist.
            Dialog.getInstance().addLayer(instance);

            // Any exception while reading or parsing system.dat is swallowed, and the panels below
            // are still created and attached. The finally block closes the reader only if its
            // constructor succeeded.
            ArchiveReader ar = null;
            try {
                ar = new ArchiveReader(ResourceLoader.readBytes("system.dat"));
                Renderer.load(ar);
                ClockStatusBar.loadResources(ar);
            } catch(Exception ex) {
            } finally {
                if(ar != null)
                    ar.close();
            }

            // Each assignment stores the panel singleton in its static field and adds it as a
            // child in one step, in the order top, bottom, banner.
            instance.children.add(topPanel = Renderer.getInstance());
            instance.children.add(bottomPanel = ClockStatusBar.getInstance());
            instance.children.add(statusPanel = FriendBanner.getInstance());
        }
    }

    /**
     * 更新游戏主界面状态
     * 处理布局计算、面板位置调整和尺寸更新
     */
    @Override
    public final void update()
    {
        Game game = Game.getInstance();
        Dialog dlg = Dialog.getInstance();
        EffectPool ep = EffectPool.getInstance();
        GameLoop loop = GameLoop.getInstance();
        BaseScene scene = loop.getScene(0);
        // This stays true until an earlier pass has given the bottom panel a nonzero height, which
        // the setSize call further down normally does. It decides whether the short pause after
        // relayout happens.
        boolean firstUpdate = (bottomPanel.getHeight() == 0);
        boolean initialLayout;

        {
            // The URL cache flag is updated only once the login manager reports ready, and is on
            // only while the game is online. Otherwise it keeps its previous value.
            AppManager login = AppManager.login();
            PurchaseHandler.getInstance();
            if(login.isReady())
                UrlConfig.enableCache = !game.isOffline();
        }
        dlg.repaint();

        // The cache flag picks the base icon size, 65 or 90, which later caps the bar height in
        // layout mode 1.
        ClockStatusBar.iconSize = UrlConfig.enableCache ? 65 : 90;

        // Readiness is checked again after computeInset, so relayout runs only if the inset alone
        // did not make the dialog ready.
        if(!dlg.isReady())
            dlg.computeInset();
        if(!dlg.isReady())
            dlg.relayout();

        IApplication app = IApplication.getInstance();
        int s_length = app.getDisplayWidth();
        int f_length = app.getDisplayHeight();
        int screen_size = Dialog.getScreenSize();
        int u_height = dlg.getAvailableHeight();
        boolean f_major = app.isRotated();
        // The same test as in initialize, compared with the recorded flag: initialLayout ends up
        // true exactly when the current orientation differs from the one seen at initialize.
        // Example: recorded 1280x720 unrotated (flipped true), now 720x1280 unrotated gives 720 <
        // 1280, so true.
        if(!flipped)
        {
            initialLayout = f_major ? (s_length < f_length) : (s_length > f_length);
        }
        else
        {
            initialLayout = f_major ? (s_length > f_length) : (s_length < f_length);
        }
        // When the orientation differs, the usable height becomes the screen size and s_length
        // keeps the width. Otherwise s_length becomes the display height. In both cases of the
        // example above, s_length ends at 720.
        if(initialLayout)
        {
            u_height = screen_size;
        }
        else
        {
            s_length = f_length;
        }

        int scale = app.getScale();
        // The app scale is a percentage. The bottom panel's scale maps a 240-unit width onto a
        // 320-unit base. Example: scale 200 gives scaledWidth 480 and a bottom scale of
        // 100*480/320 = 150, with integer division truncating.
        int scaledWidth = 240 * scale / 100;

        topPanel.setScale(scale);
        bottomPanel.setScale(100 * scaledWidth / 320);

        // The sizes are captured before any resizing so that the end of update can tell which
        // panel changed size.
        int b_width = topPanel.getWidth();
        int b_height = topPanel.getHeight();
        int n_width = bottomPanel.getWidth();
        int n_height = bottomPanel.getHeight();

        int b_pivot = topPanel.getScale();
        int n_pivot = bottomPanel.getScale();

        // The top panel's base size is 240 x 218 units, scaled by its own scale. With a scale of
        // 200 this is 480 x 436.
        topPanel.setSize(240 * b_pivot / 100, b_pivot * (240 - 22) / 100);
        bottomPanel.setSize(topPanel.getWidth(), u_height);

        // The default bar height is 160 units and the cap for mode 1 is iconSize units, both at
        // the bottom scale. With scale 150 and iconSize 65 these give 240 and 97.
        int maxRenderBarHeight = 160 * n_pivot / 100;
        int maxClockBarHeight = ClockStatusBar.iconSize * n_pivot / 100;

        // This is the length left after the top panel, used only by layout mode 1.
        int k_main_body = s_length - topPanel.getHeight();
        int layoutMode = bottomPanel.getLayoutMode();
        if(layoutMode != bottomPanel.getLayoutMode())
            bottomPanel.setLayoutMode(layoutMode);
        // Mode 0 keeps the 160-unit default. Mode 1 uses the smaller of the leftover length minus
        // the dialog inset and the icon cap. Every other mode gets no bar. Example for mode 1: 720
        // - 436 = 284, minus an inset of 40 gives 244, so the result is min(244, 97) = 97.
        if(layoutMode != 0)
        {
            if(layoutMode == 1)
            {
                int tmp = k_main_body - dlg.computeInset();
                maxRenderBarHeight = tmp < maxClockBarHeight ? tmp : maxClockBarHeight;
            }
            else {
                maxRenderBarHeight = 0;
            }
        }

        // maxRenderBarHeight is also used below to keep room under the top panel when it is
        // placed.
        bottomPanel.setHeight(maxRenderBarHeight);

        // If the dialog still is not ready, it is laid out once more. On the first pass the
        // calling thread then sleeps 100 ms, and an interrupt during the sleep is ignored.
        if(true != dlg.isReady())
        {
            dlg.relayout();
            if(firstUpdate)
            {
                try {
                    Thread.sleep(100);
                } catch(Exception ex) {
                }
            }
        }

        // Screen size and available height are read again because the relayout above may have
        // changed them from the earlier values.
        int screen_w = Dialog.getScreenSize();
        int avail_h = dlg.getAvailableHeight();

        // Modes 2 to 4 let the top panel cover the whole available area from the origin.
        if(layoutMode == 2 || layoutMode == 3 || layoutMode == 4)
        {
            topPanel.setSize(screen_w, avail_h);
            topPanel.setPosition(0, 0);
        }
        else
        {
            // Outside those modes, the top panel fills the height left above the bar, capped at
            // 310 scaled units unless scene 0 has id 2. It is centred horizontally and sits
            // directly on the bar. Example: width 1280, height 720, bar 240, pivot 200 gives a cap
            // of 620, a height of 480 and a position of (400, 0).
            maxClockBarHeight = b_pivot * (240 + 70) / 100;
            topPanel.setHeight(avail_h - maxRenderBarHeight);
            if(scene.getSceneId() != 2)
            {
                if(topPanel.getHeight() > maxClockBarHeight)
                    topPanel.setHeight(maxClockBarHeight);
            }
            topPanel.setPosition((screen_w - topPanel.getWidth()) / 2, avail_h - (maxRenderBarHeight + topPanel.getHeight()));
        }

        // The bottom panel covers the full area. Its x is (screen_w - width) / 2, which is 0 when
        // the width takes screen_w.
        bottomPanel.setSize(screen_w, avail_h);
        bottomPanel.setPosition((screen_w - bottomPanel.getWidth()) / 2, 0);

        // The top edge is clamped to 0 so that a negative computed y cannot push the panel above
        // the screen.
        if(topPanel.getY() < 0)
            topPanel.setPosition(topPanel.getX(), 0);
        // A panel whose width or height differs from its value at the start of this pass is passed
        // to the effect pool's release.
        if(n_width != bottomPanel.getWidth() || n_height != bottomPanel.getHeight())
        {
            ep.release(bottomPanel);
        }

        if(b_width != topPanel.getWidth() || b_height != topPanel.getHeight())
        {
            ep.release(topPanel);
        }
        // The banner is placed one pixel below the available height, under both panels.
        statusPanel.setPosition(0, avail_h+1);
    }

    /**
     * 绘制游戏主界面
     * 渲染顶部面板、底部状态栏和特效
     * @param g 画布对象
     */
    @Override
    public final void draw(Canvas g)
    {
        Dialog dlg = Dialog.getInstance();
        EffectPool ep = EffectPool.getInstance();
        // Sets black as the current colour and clips to the dialog bounds before the children and
        // effects are drawn.
        g.setRgb(0, 0, 0);
        g.setClip(0, 0, dlg.getWidth(), dlg.getHeight());
        super.draw(g);
        float n_u_scale;
        float n_v_scale;
        int localTime;
        int eventType;

        // 按类型绘制各特效随时间放大并淡出的残影
        for (int i = 0; i < ep.activeEffects.size; i++)
        {
            // Each effect is drawn in its own try, so a bad cast, index or null in one payload
            // skips only that effect for this frame. The expiry pass below still runs for all
            // effects.
            try
            {
                MotionState mot_state = (MotionState)ep.activeEffects.items[i];
                // The owner's scale is a percentage, for example 150 becomes 1.5. localTime counts
                // 50 ms steps since the effect started, so 230 ms elapsed gives 4.
                float scale = mot_state.owner.getScale() / 100f;
                localTime = (int)(java.lang.System.currentTimeMillis() - mot_state.startTime) / 50;
                eventType = mot_state.kind;

                // Kind 0: the payload holds an image plus a float array of draw width, draw height
                // and the four source-rectangle values, which are rounded to the nearest int.
                if(eventType == 0)
                {
                    Object[] data = (Object[])mot_state.payload;
                    Image img = (Image)data[0];
                    float[] tmp_quad = (float[])data[1];
                    // Opacity starts at 160 and drops 18 per step, so this kind is visible for
                    // steps 0 to 8 (at step 8 it is 16, at step 9 it is -2).
                    int alpha = 160 - (18 * localTime);
                    if(alpha > 0)
                    {
                        // The quad grows by bias in each dimension, and bias/2 is subtracted from
                        // x and y so it grows around its centre. Example: step 4 at scale 1.5
                        // gives bias 15, shifting it by 7.5.
                        float bias = (2.5f * localTime) * scale;
                        float bx = mot_state.owner.getX() + (mot_state.posX * scale) - bias / 2f;
                        float by = mot_state.owner.getY() + (mot_state.posY * scale) - bias / 2f;
                        float bw = tmp_quad[0] * scale;
                        float bh = tmp_quad[1] * scale;
                        // Each effect draws in blend mode 1 with alpha and 255 - alpha, then
                        // restores mode 0 at full opacity so that later drawing is unaffected.
                        g.setBlend(1, alpha, 255 - alpha);
                        g.drawRegion(img, bx, by, bw + bias, bh + bias, (int)(tmp_quad[2] + 0.5f), (int)(tmp_quad[3] + 0.5f), (int)(tmp_quad[4] + 0.5f), (int)(tmp_quad[5] + 0.5f));
                        g.setBlend(0, 255, 0);
                    }
                }
                else if(eventType == 1)
                {
                    Game.getInstance();
                    // Kind 1: a fixed 66 x 17 unit box with a border and a gradient fill inset by
                    // one pixel. It starts at opacity 180 and loses 20 per step, so it is gone by
                    // step 9.
                    int alpha = 180 - (20 * localTime);
                    if(alpha > 0)
                    {
                        float bias = (3 * localTime) * scale;
                        float bx = mot_state.owner.getX() + (mot_state.posX * scale) - bias / 2f;
                        float by = mot_state.owner.getY() + (mot_state.posY * scale) - bias / 2f;
                        float bw = (0 + 66) * scale;
                        float bh = (0 + 17) * scale;
                        g.setBlend(1, alpha, 255 - alpha);
                        Game.drawBox(g, (int)bx, (int)by, (int)(bw + bias), (int)(bh + bias), Canvas.rgb(124, 136, 0));
                        Game.drawGradientBox(g, (int)bx + 1, (int)by + 1, (int)(bw + bias) - 2, (int)(bh + bias) - 2, 255, 250, 82, 255, 254, 173);
                        g.setBlend(0, 255, 0);
                    }
                }
                else if(eventType == 2)
                {
                    Game game = Game.getInstance();
                    Unit unit = (Unit)mot_state.payload;

                    // Kind 2 draws only while the unit is visible, still in game.items and has
                    // queued actions. The first action whose type is 1 supplies the anchor
                    // (indices 5 and 6) and the values passed at indices 3 and 4.
                    if(unit.isVisibleNow() && game.items.indexOf(unit) != -1 && unit.actionCount > 0)
                    {
                        int[] slot = null;
                        for (int p = 0; p < unit.actionCount; p++)
                        {
                            if(unit.actionQueue[p][0] != 1)
                                continue;
                            slot = unit.actionQueue[p];
                            break;
                        }
                        // Inside the enclosing loop, continue moves on to the next effect, so a
                        // unit with no type-1 action draws nothing for it.
                        if(slot == null) {
                            continue;
                        }

                        int alpha = 128 - (15 * localTime);
                        if(alpha <= 0)
                            continue;

                        // The canvas matrix and smoothing are saved and then restored in finally,
                        // so a failing draw cannot leave the transform applied to later effects.
                        Matrix saveMatrix = g.getMatrix();
                        boolean smoothing = g.getSmoothing();
                        // The copy starts at double size and grows 0.3 per step, for example 3.5
                        // at step 5.
                        float n_draw_scale = 2f + (0.3f * localTime);
                        try
                        {
                            float r_camera_scale = game.view.zoom / 100f;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                            // The matrix is built in order: owner scale, move to the owner,
                            // enlarge about the scaled anchor, then apply camera zoom about the
                            // owner's origin. The last translate adds nothing because its factor
                            // is 0.
                            matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + (0 + ((int)(slot[5] * scale))), mot_state.owner.getY() + (0 + ((int)(slot[6] * scale))));
                            matrix.postScale(r_camera_scale, r_camera_scale, mot_state.owner.getX(), mot_state.owner.getY());
                            matrix.postTranslate(0, 0 * (1f - r_camera_scale) * scale);
                            g.setMatrix(matrix);
                            g.setBlend(1, alpha, 255 - alpha);
                            g.setSmoothing(true);
                            unit.draw(g, slot[5], slot[6], slot[3], slot[4]);
                            g.setBlend(0, 255, 0);
                        }
                        finally
                        {
                            g.setSmoothing(smoothing);
                            g.setMatrix(saveMatrix);
                        }
                    }
                }
                else if(eventType == 8)
                {
                    Game world = Game.getInstance();
                    Combatant combatant = (Combatant)mot_state.payload;

                    // Kind 8 mirrors kind 2 for combatants. It uses slots of type 17, also skips
                    // combatants without a hit rect, grows more slowly (0.1 per step) and takes
                    // its zoom from world.camera.
                    if(combatant.isActive() && world.combatants.indexOf(combatant) != -1 && combatant.ready > 0)
                    {
                        int[] slot = null;
                        for (int p = 0; p < combatant.ready; p++)
                        {
                            if(combatant.slots[p][0] != 17)
                                continue;
                            slot = combatant.slots[p];
                            break;
                        }
                        if(slot == null) {
                            continue;
                        }

                        int alpha = 128 - (15 * localTime);
                        if(alpha <= 0 || combatant.getHitRect() == null)
                            continue;

                        Matrix saveMatrix = g.getMatrix();
                        boolean smoothing = g.getSmoothing();
                        try
                        {
                            BattleScreen2.getZero();
                            float n_draw_scale = 2f + (0.1f * localTime);
                            float r_camera_scale = world.camera.zoom / 100f;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                            matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(slot[5] * scale)), mot_state.owner.getY() + ((int)(slot[6] * scale)));
                            matrix.postScale(r_camera_scale, r_camera_scale, mot_state.owner.getX(), mot_state.owner.getY());
                            matrix.postTranslate(0f, 0f);
                            g.setMatrix(matrix);
                            g.setSmoothing(true);
                            g.setBlend(1, alpha, 255 - alpha);
                            combatant.state.draw(g, slot[5], slot[6], slot[3], slot[4]);
                            g.setBlend(0, 255, 0);
                        }
                        finally
                        {
                            g.setSmoothing(smoothing);
                            g.setMatrix(saveMatrix);
                        }
                    }
                }
                else if(eventType == 3)
                {
                    Game game = Game.getInstance();
                    // Kind 3 payload: [0] tile index, [1] level, [2] index into game.units, [3]
                    // value passed to the building draw, [4] map page. The tile's pixel position
                    // plus the view offset gives the building's base on screen.
                    int[] data = (int[])mot_state.payload;
                    int bgPacked = data[0];
                    int level = data[1];
                    Building building = game.units[data[2]];
                    TileGrid grid = game.mapData.pages.elementAt(data[4]);
                    int w_px = grid.tiles[level][bgPacked].pixelX + game.view.getOffsetX();
                    int h_px = grid.tiles[level][bgPacked].pixelY + game.view.getOffsetY();
                    // The growth centre is shifted across the building's width and height on a 30
                    // x 15 diagonal grid and lifted by its radius. Example: a 2 x 3 building gives
                    // g_px = w_px + 30 + (1 * 30) / 2 = w_px + 45, and i_py = h_px + 15 + (-45) /
                    // 2 - radius = h_px - 7 - radius, because Java truncates -22.5 toward zero.
                    int g_px = w_px + 30 + ((-(building.width() - 1) + (building.height() - 1)) * 30) / 2;
                    int i_py = h_px + 15 + ((-(building.width() - 1) - (building.height() - 1)) * 15) / 2 - building.radius;
                    int alpha = 128 - (15 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    // Scale grows 8% per step, so at step 5 it is 1.4. Kinds 2, 8 and 3 share the
                    // 128 - 15 per step fade, visible through step 8.
                    n_u_scale = (localTime * 0.08f);
                    n_v_scale = 1f + n_u_scale;
                    try
                    {
                        float r_camera_scale = game.view.zoom / 100f;
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_v_scale, n_v_scale, mot_state.owner.getX() + ((int)(g_px * scale)), mot_state.owner.getY() + ((int)(i_py * scale)));
                        matrix.postScale(r_camera_scale, r_camera_scale, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0 * (1 - r_camera_scale) * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        TileGrid grid2 = game.mapData.pages.elementAt(data[4]);
                        // Key 56 draws layer 0 here and layer 1 below with its own rotation. Every
                        // other building is drawn in one call. Both paths subtract the tile's
                        // elevation from the base y.
                        if(building.key == 56)
                            game.drawBuildingLayer(g, building, w_px, h_px - grid2.tiles[level][bgPacked].getElevation(), data[3], 0);
                        else
                            game.drawBuilding(g, building, w_px, h_px - grid2.tiles[level][bgPacked].getElevation(), data[3]);
                        if(building.key == 56)
                        {
                            // 第二层按格子上建筑的角度旋转后绘制
                            app.battle.Building bTarget = grid2.tiles[level][bgPacked].getBuilding();
                            // The rotation pivot comes from entries 6 and 7 of part 0, 2 of the
                            // building's frame table entry, offset to the building's screen base.
                            int[] bLDs = game.frameTables.frames[building.maxCount].getPart(0, 2);
                            int pivotX = bLDs[6] + w_px;
                            int baseY = h_px - grid2.tiles[level][bgPacked].getElevation();
                            int pivotY = bLDs[7] + baseY;
                            matrix = new Matrix();
                            // Rotating first puts the turn in map space, before the same scale,
                            // move, growth and zoom steps as the first layer.
                            matrix.postRotate(bTarget.angle % 360, pivotX, pivotY);
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                            matrix.postScale(n_v_scale, n_v_scale, mot_state.owner.getX() + ((int)(g_px * scale)), mot_state.owner.getY() + ((int)(i_py * scale)));
                            matrix.postScale(r_camera_scale, r_camera_scale, mot_state.owner.getX(), mot_state.owner.getY());
                            matrix.postTranslate(0f, 0 * (1 - r_camera_scale) * scale);
                            g.setMatrix(matrix);
                            game.drawBuildingLayer(g, building, w_px, h_px - grid2.tiles[level][bgPacked].getElevation(), data[3], 1);
                        }
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                }
                else if(eventType == 4)
                {
                    Game game = Game.getInstance();
                    int[] data = (int[])mot_state.payload;
                    // Kind 4 payload: [0] atlas frame set, [1] frame. In the returned metadata,
                    // [1] is the image index, [2..5] the source rectangle and [6..7] the draw
                    // offset. It grows 3 units per step, centred.
                    int[] n_meta = game.atlas.frames[data[0]].getFrame(data[1], 0);
                    int alpha = 180 - (20 * localTime);
                    if(alpha <= 0)
                        continue;
                    float bias = (3 * localTime) * scale;
                    float bx = mot_state.owner.getX() + ((mot_state.posX + n_meta[6]) * scale) - bias / 2f;
                    float by = mot_state.owner.getY() + ((mot_state.posY + n_meta[7]) * scale) - bias / 2f;
                    float bw = n_meta[4] * scale;
                    float bh = n_meta[5] * scale;
                    g.setBlend(1, alpha, 255 - alpha);
                    g.drawRegion(game.atlas.images[n_meta[1]], bx, by, bw + bias, bh + bias, n_meta[2], n_meta[3], n_meta[4], n_meta[5]);
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 5)
                {
                    Game game = Game.getInstance();
                    int[] data = (int[])mot_state.payload;
                    // Kind 5 reads a part rather than a frame, shifts it 36 units to the right,
                    // and draws with drawImage. It otherwise matches kind 4.
                    int[] n_meta = game.atlas.frames[data[0]].getPart(data[1], 0);
                    int alpha = 180 - (20 * localTime);
                    if(alpha <= 0)
                        continue;
                    float bias = (3 * localTime) * scale;
                    float bx = mot_state.owner.getX() + ((mot_state.posX + n_meta[6] + 36) * scale) - bias / 2f;
                    float by = mot_state.owner.getY() + ((mot_state.posY + n_meta[7]) * scale) - bias / 2f;
                    float bw = n_meta[4] * scale;
                    float bh = n_meta[5] * scale;
                    g.setBlend(1, alpha, 255 - alpha);
                    g.drawImage(game.atlas.images[n_meta[1]], bx, by, bw + bias, bh + bias, n_meta[2], n_meta[3], n_meta[4], n_meta[5]);
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 6)
                {
                    // Kind 6 payload: a glyph sheet, a glyph id and an optional third value. When
                    // the third value is present, the text call that takes the extra value is
                    // used.
                    Object[] data = (Object[])mot_state.payload;
                    GlyphSheet tmp_resFont = (GlyphSheet)data[0];
                    Integer texID = (Integer)data[1];
                    Integer extra = null;
                    if(data.length > 2)
                        extra = (Integer)data[2];
                    short[] out_freeArray = tmp_resFont.getMetrics(texID.intValue());
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    float bias = (2.5f * localTime) * scale;
                    float rx = 0 + mot_state.owner.getX() + (0 + mot_state.posX);
                    float ry = 0 + mot_state.owner.getY() + (0 + mot_state.posY);
                    // The metric offset plus 5 is scaled and the unscaled offset is subtracted, so
                    // at scale 1 only the 5-unit shift and the bias/2 centring remain. Metrics [2]
                    // and [3] give the size before growth.
                    float bx = mot_state.owner.getX() + ((mot_state.posX + out_freeArray[0] + 5f) * scale) - out_freeArray[0] - bias / 2f;
                    float by = mot_state.owner.getY() + ((mot_state.posY + out_freeArray[1] + 5f) * scale) - out_freeArray[1] - bias / 2f;
                    float bw = out_freeArray[2] * scale;
                    float bh = out_freeArray[3] * scale;
                    // Only smoothing is saved here, because this kind does not change the matrix.
                    boolean smoothing = g.getSmoothing();
                    try
                    {
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        if(extra == null)
                            Game.getInstance().drawText(g, (int)bx, (int)by, tmp_resFont, texID.intValue(), (int)(bw + bias), (int)(bh + bias));
                        else
                            Game.getInstance().drawTextWithExtra(g, (int)bx, (int)by, tmp_resFont, texID.intValue(), extra.intValue(), (int)(bw + bias), (int)(bh + bias));
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                    }
                }
                else if(eventType == 7)
                {
                    Game game = Game.getInstance();
                    int[] data = (int[])mot_state.payload;
                    // Kind 7 has no cut-off at zero: its alpha starts at 255, loses 15 per step
                    // and goes through Game.fadeAlpha with 92. It ends only when the expiry check
                    // removes it.
                    int alpha = 255 - (15 * localTime);
                    alpha = Game.fadeAlpha(alpha, 92);
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    try
                    {
                        float r_camera_scale = game.view.zoom / 100f;
                        Matrix matrix = new Matrix();
                        int[] n_pTwin = new int[2];
                        // The value interpolated between 0 and 4096 from localTime is passed to
                        // bezierPoint as the position along the curve. bezierPoint writes the
                        // resulting point into n_pTwin.
                        int n_scale_fix = Interpolation.interpolateInt(0, 4096, 10, localTime, 90);
                        // 曲线控制点高度取两端较高者再上移 100,不低于 20
                        int n_distort_fix = data[1] < data[3] ? data[1] : data[3];
                        n_distort_fix = n_distort_fix - 100;
                        if(n_distort_fix < 20)
                            n_distort_fix = 20;
                        // The curve runs from (data[0], data[1]) to (data[2], data[3]), with its
                        // control point a third of the way across in x.
                        Interpolation.bezierPoint(data[0], data[1], data[0] + (data[2] - data[0]) / 3, n_distort_fix, data[2], data[3], n_scale_fix, n_pTwin);
                        float rx = n_pTwin[0];
                        float ry = n_pTwin[1];
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        // The variable is reused to hold frame 170's size entry 2, so that the
                        // pivot sits half that height above the curve point. The scale about it is
                        // 1, so this icon moves but does not grow.
                        n_distort_fix = game.atlas.frames[170].getSize()[2];
                        matrix.postScale(1f, 1f, mot_state.owner.getX() + ((int)(rx * scale)), mot_state.owner.getY() + ((int)((ry - n_distort_fix / 2) * scale)));
                        matrix.postScale(r_camera_scale, r_camera_scale, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0 * (1f - r_camera_scale) * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        // The icon comes from the unit slot at index data[4] and is drawn at the
                        // curve point within frame 170.
                        Game.drawUnitIcon(g, rx, ry, game.atlas.frames[170], game.unitSlots[data[4]].icon, 1, 100);
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                }
                else if(eventType == 9)
                {
                    // Kinds 9 to 13 take a payload rectangle x, y, w, h and grow about its centre.
                    // Note that data[2] / 2 and data[3] / 2 are integer-divided before scaling.
                    // All of them fade at 160 - 18 per step, so they are visible through step 8.
                    int[] data = (int[])mot_state.payload;
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    // Kind 9 grows 2.5% per step (1.2 at step 8) and draws a decorated box in
                    // three fixed colours.
                    n_u_scale = (localTime * 0.025f);
                    float n_draw_scale = 1f + n_u_scale;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(data[0] * scale + data[2] / 2 * scale)), mot_state.owner.getY() + ((int)(data[1] * scale + data[3] / 2 * scale)));
                        matrix.postScale(1f, 1f, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0f * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        Game.drawDecoratedBox(g, data[0], data[1], data[2], data[3], Canvas.rgb(188, 146, 119), Canvas.rgb(255, 255, 255), Canvas.rgb(220, 255, 91));
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 12)
                {
                    // Kind 12 uses the same rectangle and growth rate as kind 9, filled with a
                    // single colour.
                    int[] data = (int[])mot_state.payload;
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    n_u_scale = (localTime * 0.025f);
                    float n_draw_scale = 1f + n_u_scale;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(data[0] * scale + data[2] / 2 * scale)), mot_state.owner.getY() + ((int)(data[1] * scale + data[3] / 2 * scale)));
                        matrix.postScale(1f, 1f, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0f * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        Game.getInstance();
                        Game.drawSolidBox(g, data[0], data[1], data[2], data[3], Canvas.rgb(220, 255, 91));
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 13)
                {
                    // Kind 13 fills an ellipse inside the rectangle and grows 4% per step.
                    int[] data = (int[])mot_state.payload;
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    n_u_scale = (localTime * 0.04f);
                    float n_draw_scale = 1f + n_u_scale;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(data[0] * scale + data[2] / 2 * scale)), mot_state.owner.getY() + ((int)(data[1] * scale + data[3] / 2 * scale)));
                        matrix.postScale(1f, 1f, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0f * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        g.setRgb(220, 255, 91);
                        g.fillArc(data[0], data[1], data[2], data[3], 0f, 360f);
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 10)
                {
                    // Kind 10 draws a sprite in the rectangle and grows 5% per step, the fastest
                    // of this group.
                    int[] data = (int[])mot_state.payload;
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    n_u_scale = (localTime * 0.05f);
                    float n_draw_scale = 1f + n_u_scale;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(data[0] * scale + data[2] / 2 * scale)), mot_state.owner.getY() + ((int)(data[1] * scale + data[3] / 2 * scale)));
                        matrix.postScale(1f, 1f, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0f * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        Game.getInstance().drawSprite(g, data[0], data[1], data[2], data[3]);
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                    g.setBlend(0, 255, 0);
                }
                else if(eventType == 11)
                {
                    // Kind 11 grows 2.5% per step, like kind 9.
                    int[] data = (int[])mot_state.payload;
                    int alpha = 160 - (18 * localTime);
                    if(alpha <= 0)
                        continue;
                    Matrix saveMatrix = g.getMatrix();
                    boolean smoothing = g.getSmoothing();
                    n_u_scale = (localTime * 0.025f);
                    float n_draw_scale = 1f + n_u_scale;
                    try
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postScale(n_draw_scale, n_draw_scale, mot_state.owner.getX() + ((int)(data[0] * scale + data[2] / 2 * scale)), mot_state.owner.getY() + ((int)(data[1] * scale + data[3] / 2 * scale)));
                        matrix.postScale(1f, 1f, mot_state.owner.getX(), mot_state.owner.getY());
                        matrix.postTranslate(0f, 0f * scale);
                        g.setMatrix(matrix);
                        g.setBlend(1, alpha, 255 - alpha);
                        g.setSmoothing(true);
                        g.setColor(Game.fillColor);
                        // The fill is inset one pixel on each side, so the outline drawn next
                        // frames it without being covered.
                        g.fillArc(data[0] + 1, data[1] + 1, data[2] - 2, data[3] - 2, 0f, 360f);
                        g.setColor(Game.strokeColor);
                        g.drawArc(data[0], data[1], data[2], data[3]);
                        g.setBlend(0, 255, 0);
                    }
                    finally
                    {
                        g.setSmoothing(smoothing);
                        g.setMatrix(saveMatrix);
                    }
                    g.setBlend(0, 255, 0);
                }
            }
            catch(Exception ex)
            {
            }
        }

        // 移除已结束的特效
        for (int i = ep.activeEffects.size - 1; i >= 0; i--)
        {
            // The loop walks backwards so that removeAt does not shift entries not yet visited.
            // Each effect is advanced once per draw, after it has been drawn, and is removed once
            // the check reports it expired.
            MotionState state = (MotionState)ep.activeEffects.items[i];
            if(state.advanceAndCheckExpired())
                ep.activeEffects.removeAt(i);
        }
    }

    /**
     * 绘制覆盖层
     * 仅在底部状态栏启用且任一面板可见时绘制
     * @param g 画布对象
     */
    @Override
    public final void drawOverlay(Canvas g)
    {
        // The overlay is drawn only when the bottom panel's flag is set and at least one of the
        // two panels is visible.
        if(bottomPanel.flag)
            if(bottomPanel.isVisible() || topPanel.isVisible())
                super.drawOverlay(g);
    }
}
