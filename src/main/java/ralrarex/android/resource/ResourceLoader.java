/*
 * Loads asset bytes by trying path variants in priority order: density folders near the screen
 * density first, each with and without a locale folder, then the paths without a density folder.
 * Locale and density bucket are worked out on first use, while country is still null. openStream,
 * readBytes and exists all resolve through openFirstCandidate, which returns the first variant the
 * asset manager can open. Once setChecksums has run, each buffer readBytes returns is passed
 * through ByteUtil.process first.
 */
package ralrarex.android.resource;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.Checksum;
import ralrarex.android.util.ChecksumException;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

/**
 * リソースローダー.
 * <p><b>利用例</b><br>
 * <blockquote><pre>
 *  // リソースデータ読込
 *  byte[] d = ResourceLoader.readBytes("misc/game_data.png");
 * </pre></blockquote>
 */
public final class ResourceLoader {
    /** 言語設定 */
    protected static String  country;
    protected static String  language;
    
    /** 密度設定 */
    protected static int densityBucket;
    /**
     * Ordered from lowest to highest density; densityBucket indexes this array.
     */
    protected static final String[] densityFolders = {
    	"drawable-ldpi",
    	"drawable-mdpi",
    	"drawable-hdpi",
    	"drawable-xhdpi"
    };
    
    /** チェックサム */
    private static long[] checksums;
    /**
     * Set by setChecksums; from then on readBytes transforms every buffer it returns.
     */
    private static boolean checksumEnabled;
    
    /**
     * Any error while opening, such as a missing asset, yields null, so the caller moves on to the
     * next candidate.
     */
    private static InputStream openAsset(final AssetManager mgr, String strPath) {
    	InputStream is = null;
    	try {
    		is = mgr.open(UrlConfig.toDeviceAsset(strPath));
		} catch(final Exception e1) {
			
		}
		return is;
    }
    
    /**
     * データストリームの作成.
     * <p>パスはローカライズ（言語設定）、スケーリング（密度設定）を行う</p>
     * @param path データパス
     */
    public static InputStream openStream(final String path) {
    	return new ByteArrayInputStream(readBytes(path));
    }
    
    /**
     * 言語、密度設定の取得.
     */
    private static void initLocale() {
    	final IApplication app = IApplication.getInstance();
    	final DisplayMetrics dm = new DisplayMetrics();
    	app.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// density is a factor against 160 dpi, rounded to the nearest whole: 1.5 gives 240, which
    	// is bucket 2.
    	final int dpi = (int)(dm.density * 160.0f + 0.5f);
    	// Bands lie around 120, 160, 240 and 320 dpi; anything at 250 or above lands in the last
    	// bucket.
    	if(0 <= dpi && dpi < 140) { // 120dpi
        	densityBucket = 0;
    	} else if(140 <= dpi && dpi < 180) { // 160dpi
        	densityBucket = 1;
    	} else if(180 <= dpi && dpi < 250) { // 240dpi
        	densityBucket = 2;
    	} else if(250 <= dpi) { // 320dpi
        	densityBucket = 3;
    	}
        final Locale loc = Locale.getDefault();
        // country is assigned last and doubles as the flag that this setup has run.
        language = loc.getLanguage().toLowerCase();
        country = loc.getCountry().toLowerCase();
    }
    
    // チェックサムのセット
    public static void setChecksums(final long[] _checksums) {
        // The array reference is stored, so later changes to it are seen by the checksum lookup.
        checksums = _checksums;
        checksumEnabled = true;
    }

    /**
     * 読み込み候補パスの構築.
     * 密度フォルダ、ロケールディレクトリを付けたパスを優先順に並べる.
     * @param _original_path 元ファイルパス
     * @return 候補パスの一覧
     */
    public static String[] buildCandidatePaths(final String _original_path) {
        /** UIロケールが設定されていなければ、デフォルトを設定する */
        if(country == null) {
            initLocale();
        }
        
        // 変換後のパス
        final String original_path = UrlConfig.toDeviceAsset(_original_path);
        
        // パスの分割、適用順にリストを構築
        final String paths[] = StringUtil.split(original_path, "/", true, false);
        // 実際のファイル名（パスなし）
        final String file = paths[paths.length - 1];
        String main = "";
        // main collects every segment but the last, each followed by a slash.
        for(int i = 0; i < paths.length - 1; i++) {
        	main += paths[i] + "/";
        }
        
        int index = 0;
        // Ten slots: two per density folder (with and without locale) plus two without density,
        // and every slot gets filled.
        final String[] strCanditateList = new String[densityFolders.length * 2 + 2];
        // closer dpi
        for(int i = densityBucket; i < densityFolders.length; i++) {
        	// Folders from the device bucket upward come first, then lower ones nearest first; for
        	// bucket 2 and img/a.png the order is hdpi, xhdpi, mdpi, ldpi, each locale then plain,
        	// then img/<locale>/a.png and img/a.png. The locale folder name comes from
        	// NetworkState.getLocale, not from the language and country fields.
        	strCanditateList[index++] = main + densityFolders[i] + "/" + NetworkState.getLocale() + "/" + file;
        	strCanditateList[index++] = main + densityFolders[i] + "/" + file;
        }
        // lower dpi
        for(int i = densityBucket - 1; i >= 0; i--) {
        	strCanditateList[index++] = main + densityFolders[i] + "/" + NetworkState.getLocale() + "/" + file;
        	strCanditateList[index++] = main + densityFolders[i] + "/" + file;
        }
        
    	strCanditateList[index++] = main + NetworkState.getLocale() + "/" + file;
    	strCanditateList[index++] = main + file;

        return strCanditateList;
    }

    /**
     * データの読み込み.
     * @return ファイルが見つからなければnullを返す.
     * @param path データパス
     */
    public static byte[] readBytes(final String path) {
        // ロケール未設定の場合は設定する
        if(country == null) {
            initLocale();
        }
    	byte[] data = null;
    	boolean checked = false;
        InputStream res = null;
        try {
        	// When no candidate opens, null is returned as is.
        	res = openFirstCandidate(path);
            if(res == null) {
                return data;
            }
            data = DataIO.readAll(res);

            // チェックサムのチェック（無効）
            if(false)
            {
                final long pathHash = Checksum.compute(path.getBytes());

                // checksums holds pairs: a path hash at each even index and its expected data hash
                // after it; the first matching path decides, and a missing or wrong match throws
                // ChecksumException.
                for(int i = 0; i < checksums.length; i += 2)
                {
                    if(checksums[i + 0] != pathHash){
                        continue;
                    }

                    final long dataHash = Checksum.compute(data);
                    if(dataHash == checksums[i + 1]) {
                        checked = true;
                    }

                    break;
                }

                if(!checked) {
                    throw new ChecksumException();
                }
            }

            // チェックサムが設定されていればデータを変換する
            if(checksumEnabled) {
                // Applied to the same array that is then returned.
                ByteUtil.process(data);
            }
        }
        finally
        {
            if(res != null) {
            	try{
            		// Close errors are ignored, so they cannot replace the data or an exception
            		// already under way.
            		res.close();
            	}catch(final Exception e){
            		
            	}
            }
        }
		return data;
    }
    
    /**
     * ファイルが存在するかチェック.
     * @return 読み込みが可能ならばtrue
     * @param path データパス
     */
    public static boolean exists(final String path) {
        // ロケール未設定の場合は設定する
        if(country == null) {
            initLocale();
        }
        boolean checked = false;
        InputStream res = null;
        try
        {
        	// A file exists if any candidate opens; the stream is closed at once in finally.
        	res = openFirstCandidate(path);
            return res != null;
        }
        catch (final Exception e) {
            // Any exception while resolving counts as the file not existing.
            return checked;
        }
        finally
        {
        	if(res != null) {
        		try{
        			res.close();
        		}catch(final Exception e){
        			
        		}
        	}
        }
    }

    private static InputStream openFirstCandidate(final String _original_path) {
    	final IApplication app = IApplication.getInstance();
    	InputStream res;
    	final AssetManager mgr = app.getAssets();
    	// The extension mapping is applied here, and buildCandidatePaths and openAsset apply it
    	// again.
    	String path = UrlConfig.toDeviceAsset(_original_path);
    	
    	final String[] candidates = buildCandidatePaths(path);
        // Candidates are tried in priority order; the first that opens is returned and the rest
        // are left untried.
        for(int i = 0; i < candidates.length; i++ ) {
        	res = openAsset(mgr, candidates[i]);
        	if(null != res) {
        		return res;
        	}
        }
        return null;
    }
}
