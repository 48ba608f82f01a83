/*
 * Picks one promotional item and loads its image. refresh builds a store-link base URL and asks
 * the server for a newer list, caching the reply in private preferences. It falls back to the
 * cached or bundled list, which parseList filters by the current level. It then draws items at
 * random by weight, boosting groups never shown, until one item's image loads. That item becomes
 * the single entry of selected and its group's shown count rises. readCounts and serializeCounts
 * carry those per-group counts between runs.
 */
package app.lineup.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import game2.Game;
import ralrarex.android.service.SyncService;
import ralrarex.android.util.Base64;
import ralrarex.android.resource.FileSystem;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.Compressor;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.StringUtil;

public class LineupData {
	
	/** Singleton instance */
	protected static LineupData instance;
	
	/**
	 * Stores data Base64-encoded under the key "lineup/"+fileName in the app's private
	 * preferences; null is stored as an empty array, and a failed commit throws IOException.
	 */
	private static void saveCache(String fileName, byte[] data) throws IOException {
		IApplication ia = IApplication.getInstance();
		String filepath = "lineup/" + fileName;
		if (data == null) data = new byte[0];
		
		String str = Base64.encode(data);
		
		SharedPreferences.Editor ef = ia.getPreferences(Context.MODE_PRIVATE).edit();
		ef.putString(filepath, str);
		
		if (!ef.commit()) {
			throw new IOException("commit failed");
		}
	}
	
	/**
	 * Returns null when the key is absent or holds a null string, otherwise the Base64-decoded
	 * bytes.
	 */
	private static byte[] loadCache(String fileName) {
		IApplication ia = IApplication.getInstance();
		String filepath = "lineup/" + fileName;
		
		SharedPreferences prefs = ia.getPreferences(Context.MODE_PRIVATE);
		if (prefs.contains(filepath)) {
			String str = prefs.getString(filepath, null);
			if (str == null) return null;
			
			return Base64.decode(str.getBytes());
		}
		
		return null;
	}
	
	private String baseUrl;
	
	private LineupItem[] items;
	private int[] shownCounts;
	
	protected LineupItem[] selected;
	
	protected LineupData() {
		items = new LineupItem[0];
		shownCounts = new int[0];
		selected = new LineupItem[0];
	}
	
	/** 広告データファイルを解析して一覧化する。 */
	private void parseList(byte[] rows) {
		
		// Any decompression or parse failure is swallowed; the items field keeps its old value
		// because it is only assigned after both passes finish.
		try {
			byte[] gzdata = Compressor.decompress(rows);
			Vector  v = new Vector();
			
			String[] tmp = StringUtil.tokenize(new String(gzdata, "UTF-8"), "\n");
			
			//読み込む
			LineupItem[][] root = new LineupItem[tmp.length][];
			LineupItem li = null;
			for (int i=0; i<tmp.length; i++) {
				// The first tab-separated token is the group number; each further token is that
				// group's entry for level j-1, and zero-weight entries leave a null slot.
				String[] str = StringUtil.tokenize(tmp[i], "\t");
				int main = Integer.parseInt(str[0]);
				LineupItem[] items = new LineupItem[str.length-1];
				for (int j=1; j<str.length; j++) {
					li = new LineupItem();
					li.parse(main, str[j]);
					// Relative URLs are substituted into the <0> placeholder of baseUrl.
					if (li.url.indexOf("http://") == -1) {
						li.url = StringUtil.format(baseUrl, li.url);
					}
					if (li.getWeight() > 0) {
						items[j-1] = li;
					}
				}
				root[i] = items;
			}
			
			// Starts at the current level and steps down, stopping at the first level where any
			// row has an entry. For example, at level 2 with rows holding only two entries, level
			// 2 finds nothing and level 1 is used.
			for (int lvl=NetworkState.getLevel(); lvl >=0; lvl--) {
				for (int i=0; i<root.length; i++) {
					if (root[i] != null) {
						if (lvl >= root[i].length || root[i][lvl] == null) continue;
						li = root[i][lvl];
						v.addElement(li);
					}
				}
				if (v.size() > 0) break;
			}
			
			items = new LineupItem[v.size()];
			for (int i=0; i<items.length; i++) {
				items[i] = (LineupItem)v.elementAt(i);
			}
		} catch (Exception e) {
		}
		
	}
	
	public final void readCounts(byte[] data) throws IOException {
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(data);
			// Format is a short count followed by one byte per group.
			int len = DataIO.readShort(in);
			shownCounts = new int[len];
			for (int i=0; i<shownCounts.length; i++) {
				shownCounts[i] = DataIO.readByte(in);
			}
		} finally {
			if (in != null) in.close();
		}
	}
	public final byte[] serializeCounts() throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			//サイズをバイト配列に書き込み
			DataIO.writeShort(out, (short)shownCounts.length);
			for (int i=0; i<shownCounts.length; i++) {
				// Each count is written as one byte, so only its low 8 bits survive.
				out.write((byte)shownCounts[i]);
			}
			return out.toByteArray();
		} finally {
			if (out != null) out.close();
		}
	}
	
	public final void refresh() {
		//通信サービスを用意
        SyncService.getInstance();
		//パッケージを設定。
        String pkg = IApplication.getInstance().getPackageName();
        // Keeps only the last package segment, so "a.b.c" becomes "c".
        int dot = pkg.lastIndexOf('.');
        if (dot != -1) pkg = pkg.substring(dot+1);
        //キャンペーンURLベース
        baseUrl =
                "market://details?id=<0>&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D"
                + pkg + "_title%26utm_campaign%3Dbanner";
		
		//広告を取得
		
		ArchiveReader inf = null;
		try {
			//デフォルトの広告データファイルを読み込む
			inf = new ArchiveReader(FileSystem.load("lineup.dat"));
			
			//広告データを取得
			//広告データ的なアップデートの日時
			String lineupUpdate;
			try {
				byte[] list = loadCache("update.txt");
				if (list != null) {
					lineupUpdate = new String(list);
				} else {
					lineupUpdate = "";
				}
			} catch (Exception e) {
				lineupUpdate = "";
			}
			
			try {
				
				String req = "lineup.php"
						+ SyncService.buildParam("mode", "list")
						+ SyncService.buildParam("time", lineupUpdate)
						;
				//アクセスしてみる
				byte[][] res = SyncService.fetchAll(req);
				// res[0] is the list and res[1] the update marker sent as time next run. An empty
				// reply or any failure keeps the previously cached list.
				if (res.length == 0) res = null;
				if (res != null) {
					
					//リストデータをキャッシュする。
					saveCache("list.bin", res[0]);
					//アップデートデータをキャッシュする。
					saveCache("update.txt", res[1]);
					
				}
			} catch (Exception e) {}
			byte[] list = null;
			try {
				list = loadCache("list.bin");
			} catch (Exception e) {}
			// Without a cached list, the copy bundled in lineup.dat is used.
			if (list == null) {
				try {
					list  = inf.read("list.bin");
				} catch (Exception e) {}
			}
			
			//アイテム一覧を解析
			if (list == null) return;
			parseList(list);
			
			//使用カウントを広告番号まで拡張
			int c = 0;
			// Counts must cover the highest group number. With groups 0 and 3, c becomes 4 and the
			// array grows to at least 4, keeping existing counts.
			for (int i=0; i<items.length; i++) {
				if (c < items[i].group) c = items[i].group;
			}
			c++;
			int[] tmp = new int[(c < shownCounts.length) ? shownCounts.length : c];
			if (shownCounts.length > 0) {
				System.arraycopy(shownCounts, 0, tmp, 0, shownCounts.length);
			}
			shownCounts = tmp;
			
			
			//各広告の重み
			int[] weights = new int[items.length];
			for (int i=0; i<items.length; i++) {
				LineupItem item = items[i];
				weights[i] = item.getWeight();
				//依頼のレベルも一度も使用されてなかったら加重する。
				if (shownCounts[item.group] == 0 && item.getCount() > 0) {
					weights[i] += 10000000;
				}
			}
			
			Vector v = new Vector();
			// Roulette draw: with weights 5,0,3 and pos 6, running sums are 5,5,8, so index 2 is
			// hit.
			while (v.size() <= 0) {
				
				//広告がある場合
				int total = 0;
				for (int i=0; i<weights.length; i++) {
					total += weights[i];
				}
				if (total <= 0) break;
				
				//ランダムで取得
				int pos = Game.random(total);
				int sum = 0;
				int hit = -1;
				for (int i=0; i<weights.length; i++) {
					sum += weights[i];
					if (pos < sum) {
						hit = i;
						break;
					}
				}
				pos = hit;
				if (pos == -1) break;
				
				LineupItem item = items[pos];
				
				//画像読み込みを試み、読み込めた場合のみ候補に加える
				try {
					//画像の読み込み依頼
					String fn = item.getFileName();
					
					if (inf.contains(fn)) {
						item.image = Image.create(inf.read(fn));
					} else {
						
						IApplication ia = IApplication.getInstance();
						String filepath = "lineup/" + fn;
						if (ia.getPreferences(Context.MODE_PRIVATE).contains(filepath)) {
							item.image = Image.create(loadCache(fn));
						} else {
							
							//サーバーから画像を取得
							byte[][] rows = null;
							rows = SyncService.fetchAll(
									"lineup.php"
									+ SyncService.buildParam("mode", "img")
									+ SyncService.buildParam("files", fn)
									);
							if (rows.length > 0) {
								saveCache(fn, rows[0]);
								item.image = Image.create(rows[0]);
							}
						}
					}
				} catch (Exception e) {}
				
				if (item.image != null) {
					v.addElement(item);
				}
				// Zeroing the drawn weight means each item is tried at most once; the loop ends
				// when one image loads or total reaches 0.
				weights[pos] = 0;
				
			}
			// When no image could be loaded, every image is disposed and selected keeps its
			// previous contents.
			if (v.size() <= 0) {
				
				//いずれの広告も表示しないとき
				releaseImages();
				return;
			}
			// Only the first loaded candidate is selected, and its group's shown count is
			// incremented.
			selected = new LineupItem[1];
			for (int i=0; i<selected.length; i++) {
				selected[i] = (LineupItem)v.elementAt(i);
				
				//使用カウントを計上
				int idx = selected[i].group;
				if (idx < shownCounts.length) {
					shownCounts[idx]++;
				}
			}
		} catch (Exception e) {
		} finally {
			if (inf != null) inf.close();
		}
		
	}
	
	/**
	 * Disposes and clears every item's image; the items themselves stay.
	 */
	public final void releaseImages() {
		if (items != null) {
			for (int i=0; i<items.length; i++) {
				if (items[i] != null && items[i].image != null) {
					items[i].image.dispose();
					items[i].image = null;
				}
			}
		}
	}
	
	/**
	 * False until a refresh has selected an item, since the constructor starts with an empty
	 * array.
	 */
	public final boolean hasSelection() {
		return selected.length > 0;
	}
	
	public final LineupItem[] getSelected() {
		return selected;
	}
	
}
