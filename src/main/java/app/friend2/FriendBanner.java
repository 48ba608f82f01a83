/*
 * Draws a tappable banner strip as a non-blocking layer and turns taps on it into actions. onDraw
 * picks a banner image from the banner.dat archive and keeps the image and its index between
 * frames; clearBanner releases both together. The pick leaves out the image already shown, and
 * leaves out the second entry while a game scene is on the scene stack. The image is scaled to the
 * layer height and centred, and onEvent answers a tap by sharing text, opening a purchase form or
 * opening the home page. The class is reached through its lazily created single instance.
 */
package app.friend2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import app.core.TextTranslator;
import app.billing2.BillingForm;
import app.purchase.PurchaseHandler;
import app.effects.EffectPool;
import game2.Game;
import app.scene.GameLoop;

import java.util.Random;
import java.util.Vector;

import ralrarex.android.resource.FileSystem;
import ralrarex.android.scene.BaseScene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.layer.Event;
import ralrarex.android.layer.EventData;
import ralrarex.android.layer.Layer;
import ralrarex.config.UrlConfig;

/**
 * バナー広告の表示
 */
public final class FriendBanner extends Layer {

	/**
	 * Created by getInstance; the private constructor keeps this the only instance.
	 */
	protected static FriendBanner instance;

	// 表示されたバナー
	protected static Image banner;

	// バナー画像ファイル
	protected static final String[] bannerFiles = {
		"friend_banner_00.png",
		"ad_off_banner_00.png",
		"park_banner_00.png",
		"park_banner_01.png",
		"park_banner_02.png",
		"park_banner_03.png",
		"park_banner_04.png",
	};

	// バナーテキスト
	protected String friendText;

	// 表示されたバナーインデックス
	protected int bannerIndex;
	// 表示された時間
	protected long shownAt;

	// 表示するかどうか
	protected boolean useBannerImage;

	// アプリケーション
	protected IApplication app;
	// ダイアログ管理
	protected Dialog adManager;
	protected EffectPool gameState;
	// 乱数
	protected Random random;
	// 生成時刻
	protected long startTime;

	/**
	 * コンストラクタ
	 */
	private FriendBanner() {
		app = IApplication.getInstance();
		adManager = Dialog.getInstance();
		gameState = EffectPool.getInstance();
		random = new Random();
		// -1 means no banner is shown; it matches no loop index in onDraw, so the first load skips
		// no candidate.
		bannerIndex = -1;
		startTime = System.currentTimeMillis();
		// True unless the device model string equals this literal.
		useBannerImage = !Build.MODEL.equals("IS01");
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static FriendBanner getInstance() {
		if ( instance == null )
			instance = new FriendBanner();
		return instance;
	}

	/**
	 * 表示中のバナーをクリアする。
	 */
	private void clearBanner() {
		// The shared static image is disposed before the reference is dropped, and the index is
		// reset with it so the next pick excludes nothing.
		if ( banner != null ) {
			banner.dispose();
		}
		banner = null;
		bannerIndex = -1;
	}

	@Override
	protected final void onEvent(Event ev) {
		EventData ed = ev.data;
		switch ( ev.type ) {
		// Type 5 is a tap on a banner; action values 0 and 1 line up with the first two
		// bannerFiles entries, and any other value opens the home page.
		case 5:	// バナー選択
			switch ( ed.action ) {
			case 0:	// シェア
				// friendText is set only in onDraw, from the archive's friend_banner.txt, once
				// banner data has been read.
				String txt = friendText + "\nhttp://portal.example/friend/?gm=112&dl=store\n\n";
				IApplication application = IApplication.getInstance();
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("text/plain");
				mail.putExtra(Intent.EXTRA_TEXT, txt);
				try {
					// If no app can handle the share intent, the exception is swallowed and the
					// tap does nothing.
					application.startActivity( Intent.createChooser( mail, TextTranslator.translate( "向朋友介绍本应用" ) ) );
				} catch (ActivityNotFoundException e) {
				}
				break;
			case 1:	// 広告削除の購入
				GameLoop sm = GameLoop.getInstance();
				PurchaseHandler ph = PurchaseHandler.getInstance();
				// Pushes the billing form onto the scene stack with the first purchase entry
				// preselected.
				BillingForm bf = new BillingForm( 3 );
				bf.selectedItem = ph.getPurchase( 0 );
				sm.pushScene( bf );
				break;
			default:	// ホームページを開く
				Dialog.openUrl( UrlConfig.homeUrl );
				break;
			}
			break;
		}
	}

	@Override
	public final boolean isBlocking() {
		return false;
	}

	@Override
	public final void onDraw(Canvas g) {
		BaseScene sc = GameLoop.getInstance().getCurrentScene();
		// The banner area is handled only while no popup (scene id 4) is on top.
		if ( sc == null || sc.getSceneId() != 4 ) {
			// 画面内にバナー領域があるか
			boolean visible = app.getScreenHeight() > getY();

			// バナー表示は無効
			if ( false && visible ) {
				// Reloads when no banner is shown or the current one has been up for more than
				// 20000 ms.
				if ( banner == null || System.currentTimeMillis() - shownAt > 20000 ) {
				ArchiveReader data;
				data = null;
				try {
					// バナーデータ読み込み
					data = new ArchiveReader( FileSystem.load( "banner.dat" ) );
					// バナーテキスト読み込み
					friendText = new String( data.read( "friend_banner.txt" ) );
					Vector vBannerIndex = new Vector();
					for ( int i = 0; i < bannerFiles.length; i++ ) {
						// With no banner on screen only index 0 is a candidate; the other entries
						// join the rotation once a banner exists.
						if ( i > 0 && banner == null ) {
							continue;
						}
						if ( i == bannerIndex ) {
							continue;
						}
						// offsetOf gives -1 when the archive lacks that entry, so missing images
						// are never picked.
						if ( data.offsetOf( bannerFiles[i] ) != -1 ) {
							if ( i == 1 ) {	// ゲーム中は広告を表示しない。
								Game game = Game.getInstance();
								GameLoop sm = GameLoop.getInstance();
								boolean hide = false;
								// Index 1 is dropped if any scene on the stack, not only the top
								// one, is the game's primary or secondary scene.
								for ( int scn = 0; scn < sm.sceneCount(); ++scn ) {
									BaseScene check = sm.getScene( scn );
									if ( check == game.primaryScene || check == game.secondaryScene ) {
										hide = true;
									}
								}
								if ( hide ) {
									continue;
								}
							}
							vBannerIndex.addElement( new Integer( i ) );
						}
					}
					
					// Cleared before the pick so the old image is disposed; with no candidates
					// left, nothing is shown.
					clearBanner();
				
					if ( vBannerIndex.size() > 0 ) {
						// Math.abs on the remainder keeps the index in range: nextInt -7 with 3
						// candidates gives -1, then 1.
						bannerIndex = ( ( Integer )vBannerIndex.elementAt( Math.abs( random.nextInt() % vBannerIndex.size() ) ) ).intValue();
						banner = Image.fromBytes( data.read( bannerFiles[bannerIndex] ) );
						shownAt = System.currentTimeMillis();
					}
				}
				catch ( Throwable e ) {
					// Any failure, such as a bad image, leaves no banner instead of a half-set
					// state.
					clearBanner();
				}
				finally {
					if ( data != null ) {
						data.close();
					}
				}
				}

				// The whole layer is filled black first, so the strips beside a narrower banner
				// stay black.
				g.setColor( 0, 0, 0 );
				g.fillRect( getX(), getY(), getWidth(), getHeight() );
						
				// バナー表示
				if ( banner != null ) {
					// 高さに合わせて拡大し、中央に表示
					float scale = (float)getHeight() / banner.getHeight();
					// Aspect ratio is kept: a 100x25 image in a 480x50 layer gets scale 2 and size
					// 200x50, so x = (480-200)/2 = 140.
					float w = banner.getWidth() * scale;
					float h = banner.getHeight() * scale;
					float x = ( (float)getWidth() - w ) / 2;
					float y = getY();
					// Item 0 idle draws the image plainly; otherwise it is drawn under a blend
					// mode, which is reset at once so later drawing is unaffected.
					if ( isItemIdle( 0 ) ) {
						g.drawImage( banner, x, y, w, h, 0, 0, banner.getWidth(), banner.getHeight() );
					}
					else {
						g.setBlendMode( 1, 240, 15 );
						g.drawImage( banner, x, y, w, h, 0, 0, banner.getWidth(), banner.getHeight() );
						g.resetBlendMode();
					}
					// Registers the drawn rectangle as item 0 in layer-relative coordinates,
					// passing bannerIndex with it.
					drawItem( 0, (int)( x - getX() ), (int)( y - getY() ), (int)w, (int)h, bannerIndex, null );
				}
			}
			else {
				// This branch releases the banner, so it is loaded from scratch when next shown.
				clearBanner();
			}
		}
	}

	@Override
	public final void onPause() {
	}
}
