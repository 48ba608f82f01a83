package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.view.Updatable;

/**
 * シーンの基底クラス.
 */
public abstract class BaseScene implements Updatable
{
    /** シーンマネージャ */
    protected SceneManager manager;
    /** 状態 */
    protected int state;
    /** シーンID */
    protected int sceneId;
    
    /**
     * シーンの順番
     */
    protected int order;
    
    /**
     * メッセージタイトル
     */
    protected String messageTitle = "";

    /**
     * メッセージボディ
     */
    protected String messageBody = "";

    /**
     * コンストラクタ
     */
    public BaseScene(final int sceneIdIn)
    {
        // manager is not set here; until it is, the scene counts as detached.
        this.sceneId = sceneIdIn;
    }

    /**
     * 描画.
     * 全ての実装クラスでoverrideする事
     * @param g キャンバス
     */
    public abstract void draw(final Canvas g);

    /**
     * 読み込み
     * @return 読み込めればtrue, 失敗すればfalse.
     */
    public abstract boolean load() throws IOException;
    
    /**
     * 命令の実行.
     * @return 実行できたらtrue
     */
    public abstract boolean update() throws InterruptedException;

    /**
     * このシーンは利用済みか？
     * @return 利用済みならtrue
     */
    public abstract boolean isFinished();

    /**
     * メッセージを表示する.
     * @param title タイトル
     * @param message テキスト
     * @see Dialog#show
     */
    public final void showMessage(final String title, final String message)
    {
        // When not attached, the call is ignored and the stored title and body keep their old
        // values.
        if(isAttached())
        {
            messageTitle = title;
            messageBody = message;
            Dialog adMan = Dialog.getInstance();
            adMan.show(title, message);
        }
    }

    /**
     * キャンセル処理が可能かどうか返す.
     *
     * @return キャンセル処理が可能ならtrue.
     */
    public abstract boolean isCancellable();

    /**
     * シーンの終了.
     * @return trueを返す
     */
    public final boolean finish()
    {
        // Without a manager nothing is removed, but true is still returned.
        if ( manager != null )
            manager.remove( this );

        return true;
    }

    /**
     * シーンが実行中かどうかを確認.
     * @return 実行中ならばtrue
     */
    public final boolean isAttached()
    {
        // A null manager gives false without consulting the static SceneManager.contains.
        return manager == null ? false : SceneManager.contains( this );
    }
    
    /**
     * シーンIDの取得
     * @return シーンの種別
     */
    public final int getSceneId()
    {
        return sceneId;
    }

    /**
     * シーンの状態を取得.
     */
    public final int getState()
    {
        return state;
    }
    // 実行中の状態か
    public boolean isActive() {
    	// Only states 1, 2 and 3 count as active; any other value, including 0, does not.
    	if ( state == 3 || state == 1 || state == 2 ) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Gives the scene a value by key (screens keep it; see app.scene.BaseScreen.setValue).
     */
    public void setLayer(int key, int value)
    {
    }

    /**
     * トランジション登録.
     * @param after 遷移後
     * @return 常にtrue
     */
    public final boolean transitionTo(final BaseScene after)
    {
        // No transition is registered without a manager, yet true is still returned.
        if(manager != null) {
            final BaseScene before = this;
            manager.transition(before, after);
        }
        
        return true;
    }
}
