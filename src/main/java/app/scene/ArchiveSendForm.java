/*
 * Uploads local save data to a server in pieces, or downloads a save by a receive code and writes
 * it back into local storage. load builds the list of choices and an upload timestamp, and update
 * moves the cursor, asks for confirmation and starts a worker thread that runs run. The worker
 * uploads or downloads the pieces held in chunks, then sets done, status and notice and clears
 * worker, while update polls worker each frame to show the result or offer a retry. draw reads
 * chunks and totalChunks from the UI thread to show a progress percentage while the worker removes
 * finished pieces.
 */
package app.scene;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.core.AppManager;
import app.core.TextTranslator;
import app.dialog.TextInputDialog;
import app.friend.FriendManager;
import app.purchase.model.BasePurchaseHandler;
import app.effects.Renderer;
import game2.Game;
import ralrarex.android.layer.Anchor;
import ralrarex.android.resource.ByteBuilder;
import ralrarex.android.resource.NetException;
import ralrarex.android.resource.SaveStore;
import ralrarex.android.resource.Network;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ReportedException;
import ralrarex.android.ui.Font;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.NetworkState;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

/*
 * 存档的发送与接收画面。
 */
public final class ArchiveSendForm extends BaseScreen implements Runnable {
	/*
	 * 各模式下两个按钮的文字编号。
	 *
	 * [*][0]  按钮1
	 * [*][1]  按钮2
	 */
	private static final int[][] menuSlots = {{0, 3}, {0, 0}, {0, 0}};

	/*
	 * 显示条目
	 * 
	 * [*][0]  id, 为设定项目的名称。
	 * [*][1]  名称
	 * -----------
	 * [*][2]  (可选)大小, -1为空存档
	 * [*][3]  (可选)名称
	 * [*][4]  (可选)日期
	 * [*][5]  (可选)数值
	 */
	private Vector entries;

	// 选择项目
	private int cursor;
	
	// 保存文件名称
	private String saveName="";

	// 显示模式
	private int mode;

	/**
	 * Leaves errorText null, so load adds no error-display entry.
	 */
	public ArchiveSendForm() {
		super(3);
	}

	// 切换画面
	private void setMode(int mode) {
		// menuSlots has rows only for modes 0 to 2; mode 0 shows the labels Game.positions[0] and
		// Game.positions[3], and modes 1 and 2 show Game.positions[0] twice.
		this.mode = mode;
		int[] menuSlot = menuSlots[this.mode];
		if (menuSlot != null) {
			int left = menuSlot[0];
			int right = menuSlot[1];
			this.showMessage(Game.positions[left], Game.positions[right]);
		}
	}

	/**
	 * Stays null unless the Throwable constructor received a non-null exception; any non-null
	 * value, even an empty one, makes load add entry -3.
	 */
	private String errorText;

	/**
	 * Builds the error text as an optional first line with the last request's file name and code,
	 * then the exception text. For a last URL ending in "/dir/save.php", stripping up to the last
	 * slash gives "save.php", and stripping from the last dot gives "save".
	 */
	public ArchiveSendForm(Throwable e) {
		super(3);
		this.errorText = null;
		if (e != null) {
			this.errorText = "";
			// 加入URL和错误码
			if (Network.getLastUrl() != null) {
				String url = Network.getLastUrl();
				int nPos = url.lastIndexOf('/');
				if (nPos != -1) {
					url = url.substring(nPos + 1);
				}
				nPos = url.lastIndexOf('.');
				if (nPos != -1) {
					url = url.substring(0, nPos);
				}
				errorText += url + "," + Network.getLastCode() + "\n";
			}

			// 加入异常部分名称
			String pattern = e + "";
			// The simple class name is used to drop any package prefix from toString, so
			// "java.io.IOException: x" becomes "IOException: x".
			String subjectName = e.getClass().getName();
			int nPos = subjectName.lastIndexOf('.');
			if (nPos != -1) {
				subjectName = subjectName.substring(nPos + 1);
			}

			// 去掉类名之前的内容
			nPos = pattern.indexOf(subjectName);
			if (nPos != -1) {
				pattern = pattern.substring(nPos);
			}

			// 对于网络错误，显示ErrorCode
			if (e instanceof NetException) {
				// An exception that is both a NetException and a ReportedException gets both codes
				// appended, in that order.
				pattern += "," + ((NetException) e).errorCode();
			}

			// 可控制的错误显示更多内容
			if (e instanceof ReportedException) {
				pattern += "," + ((ReportedException) e).reportCode();
			}

			// 加入异常部分名称
			errorText += pattern;
		}
	}

	/**
	 * Appends one row to entries. Save rows (key >= 0) read settings slot key % 10, and they get
	 * only two fields when intValues[slot + 6] is -1, which makes them non-selectable in update
	 * and grey in draw. Negative keys get three fields, with a size of -1 meaning no size is
	 * drawn.
	 */
	private void addEntry(int key, String title) {
		if (key >= 0) {
			// 添加存档文件
			SaveStore source = null;
			int settingsIndex = key % 10;
			String greeting = engine.settings.stringValues[settingsIndex + 3];
			String leader = engine.settings.stringValues[settingsIndex + 2];
			int version = engine.settings.intValues[settingsIndex + 6];
			if (version == -1) {
				entries.addElement(new String[] {String.valueOf(key), title});
			} else {
				int containSelf = 0;
				try {
					source = SaveStore.open(0);
					// A failure to open or size the store is swallowed and leaves the size at 0,
					// so the row is still shown.
					containSelf = source.sizeOf(settingsIndex + 1);
				} catch (Exception e) {
				} finally {
					if (source != null) {
						try {
							SaveStore.close();
						} catch (Exception e) {
						}
					}
				}
				// Field 4 holds the intValues number that draw decodes as packed year, month and
				// week parts, and field 5 must parse as a long for formatGrouped.
				entries.addElement(new String[] {String.valueOf(key), title, String.valueOf(containSelf), leader, String.valueOf(version), greeting});
			}
		} else if (key == -1) {
			// 添加全部存档
			SaveStore source = null;
			int total = 0;
			try {
				source = SaveStore.open(0);
				// The size shown for "send all" is the sum of every record in store 0, the same
				// records that prepareChunks sends for key -1.
				int count = source.size();
				for (int i = 0; i < count; i++) {
					total += source.sizeOf(i);
				}
			} catch (Exception e) {
			} finally {
				if (source != null) {
					try {
						SaveStore.close();
					} catch (Exception e) {
					}
				}
			}
			entries.addElement(new String[] {String.valueOf(key), title, String.valueOf(total)});
		} else if (key == -2) {
			// 添加大小为0的项目
			entries.addElement(new String[] {String.valueOf(key), title, String.valueOf(0)});
		} else {
			// 只显示文字内容
			entries.addElement(new String[] {String.valueOf(key), title, String.valueOf(-1)});
		}
	}

	/**
	 * stamp is set in load and sent as the date parameter of every upload request. totalChunks is
	 * the piece count when a transfer starts. chunks holds the pieces still to transfer:
	 * Object[]{bytes, file, index} when uploading, int[]{pos, len} when downloading.
	 */
	private String stamp;
	private int totalChunks;
	private Vector chunks;
	/**
	 * Written by the worker thread and read by update on the UI thread after it sees worker become
	 * null.
	 */
	private volatile boolean done;

	/**
	 * Builds the upload pieces for the entry at chosen. A text block has key=value lines, a
	 * trailing "all" for key -1, and then one line for each purchase item. The binary block has a
	 * 4-byte "save" tag, the byte '0', the byte 2 and a slot byte, followed by the data blocks.
	 */
	private void prepareChunks() throws IOException {
		int key = Integer.parseInt(((String[]) entries.elementAt(chosen))[0]);

		// 存档信息
		String buffer = "dev=" + engine.deviceName + "\n" + "ver=109" + "\n" + "ver_init="
				+ engine.settings.intValues[17] + "\n" + "ver_save="
				+ engine.settings.intValues[18] + "\n" + "friend="
				+ AppManager.login().getFriendsCode() + " " + FriendManager.clearFlags().getPlayerName() + " " + FriendManager.clearFlags().getUserId()
				+ "\n" + "root=" + AppManager.login().getRootState() + "\n" + "cheat="
				+ (AppManager.login().getCheatLevel() > 0) + "\n" + "minute="
				+ FriendManager.clearFlags().store.values[1] + "\n" + "err="
				+ engine.settings.stringValues[4] + "\n";

		// 描述存档
		if (key == -1) {
			// 全部发送
			buffer += "all";
		}

		// 补充购买记录
		Vector vitems = BasePurchaseHandler.getInstance().getItems();
		for (int i = 0; i < vitems.size(); i++) {
			buffer += "\n" + vitems.elementAt(i);
		}

		// 存档数据
		ByteBuilder detail = new ByteBuilder();

		// 存档标识
		detail.write('s');
		detail.write('a');
		detail.write('v');
		detail.write('e');

		// 存档版本
		detail.write('0');
		// These six header bytes plus the slot byte make up the 7-byte minimum that update checks
		// before it unpacks a download.
		detail.write(2);

		// 保存存档
		if (key >= 0) {
			// 保存单个存档
			int n = key % 10;
			try {
				// The slot byte is written only after the read succeeds. On failure the reason
				// goes into the text block and key becomes -1, so the whole store is sent instead
				// of one record.
				byte[] detailData = SaveStore.readChunk(0, n + 1);
				detail.write((byte) key);
				DataIO.writeBlock(detail, detailData, true);
			} catch (Exception e) {
				buffer += "\nfailed-read[" + e.toString() + "]";
				key = -1;
			}
		}
		
		if (key == -1) {
			// 保存所有存档
			detail.write((byte) key);
			SaveStore source = null;
			try {
				source = SaveStore.open(0);
				int count = source.size();
				for (int i = 0; i < count; i++) {
					byte[] fileData = source.get(i);
					DataIO.writeBlock(detail, fileData, true);
				}
			} finally {
				if (source != null) {
					SaveStore.close();
				}
			}
		}
		// For key -2 only an empty block and empty bytes follow the slot byte.
		if (key == -2) {
			detail.write((byte) key);
			// 写入空数据
			DataIO.writeBlock(detail, null, true);
			DataIO.writeBytes(detail, null, true);
		}

		// 发送数据初始化
		chunks = new Vector();

		// 片段1、存档简介
		chunks.add(new Object[] {buffer.getBytes(), "info", String.valueOf(0)});

		// Piece 0 is always the text block ("info"), followed by binary slices of at most 51200
		// bytes numbered from 0. For a 120000-byte detail the slices are 51200, 51200 and 17600
		// bytes with indices 0, 1 and 2, so totalChunks is 4.
		for (int chunkN = 0, chunkLen = 0; chunkLen < detail.size(); chunkLen += 51200, chunkN++) {
			byte[] pieceData = detail.slice(chunkLen, detail.size() - chunkLen > 51200 ? 51200
					: detail.size() - chunkLen);
			chunks.add(new Object[] {pieceData, "save", String.valueOf(chunkN)});
		}
		this.totalChunks = chunks.size();
	}

	/**
	 * 显示确定对话框。
	 */
	private void confirm(String info, String buttons) {
		// With a panel the choice is shown by showChoice. Otherwise a blocking MessageBox is
		// shown, and when the buttons contain a tab, the reply is stored in a new dialog whose
		// resultCode is 0 for box result 4 and 1 for any other. update reads and clears that
		// dialog on its next call.
		if (engine.panel != null) {
			this.showChoice(info, buttons);
		} else {
			int ok = 0;
			if (buttons.indexOf('\t') != -1) {
				ok = 3;
			}
			final MessageBox f = new MessageBox(ok, "信息");
			f.setMessage(info);
			int result = f.show();

			// 记录选择结果
			if (ok == 3) {
				this.dialog = new GameMenuScreen(1);
				if (result == 4) {
					this.dialog.resultCode = 0;
				} else {
					this.dialog.resultCode = 1;
				}
			}
		}
	}

	@Override
	public final int getParam(int n, int param) {
		// Only the top 16 bits select the parameter: 0x20000 reads the cursor, matching the i |
		// 0x20000 slot ids that draw passes to Renderer.drawSlot. Other requests reach super with
		// the low bits already cleared.
		int masked = n & 0xFFFF0000;
		switch (masked) {
		case 0x20000:
			return this.cursor;
		}
		return super.getParam(masked, param);
	}

	@Override
	public final boolean load() throws IOException {
		super.load();

		// Entry order is "send all" first, then the error entry only when errorText is set, then
		// the receive-code entry; no save rows are added here.
		this.setMode(0);

		// 构建存档列表
		this.entries = new Vector();
		this.addEntry(-1, "发送全部存档");
		if (this.errorText != null) {
			this.addEntry(-3, "显示错误内容");
		}
		this.addEntry(-4, TextTranslator.translate("输入咨询代码"));

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		// 年月日
		String year = "" + calendar.get(Calendar.YEAR);
		String month = "" + (calendar.get(Calendar.MONTH) + 1);
		// Each one-digit part gets a leading zero, so month 3 becomes "03", giving the form
		// year.MM.dd_HH.mm.ss.
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = "" + calendar.get(Calendar.DATE);
		if (day.length() == 1) {
			day = "0" + day;
		}
		// 时分秒
		String hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = "" + calendar.get(Calendar.MINUTE);
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		String second = "" + calendar.get(Calendar.SECOND);
		if (second.length() == 1) {
			second = "0" + second;
		}
		this.stamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;

		return true;
	}

	@Override
	public final void setParam(int n, int val) {
		int masked = n & 0xFFFF0000;
		switch (masked) {
		case 0x20000:
			this.cursor = val;
			break;
		default:
			super.setParam(masked, val);
		}
	}

	@Override
	public final void draw(Canvas g) {
		super.draw(g);

		// Content is laid out in a 240 by 240 area centred on the sheet, and the finally block
		// resets the translation even on the early return.
		g.translate((tileSheet.getWidth() - 240) / 2, (tileSheet.getHeight() - 240) / 2);

		try {
			if (!Game.isCurrent(this)) {
				return;
			}

			final int SCREEN_WIDTH = 240;
			final int SCREEN_HEIGHT = 240;

			final int DIALOG_WIDTH = 220;
			int DIALOG_HEIGHT = 52;
			// The panel grows 35 pixels for each save row (two text lines) and 19 for each other
			// row; the three non-save rows -1, -3 and -4 give 52 + 57 = 109.
			for (int i = 0; i < entries.size(); i++) {
				if (Integer.parseInt(((String[]) entries.elementAt(i))[0]) >= 0) {
					DIALOG_HEIGHT += 35;
				} else {
					DIALOG_HEIGHT += 19;
				}
			}

			int[] vertices;
			try {
				vertices = this.drawPanelWithSize(g, DIALOG_WIDTH, DIALOG_HEIGHT, "发送存档", 6,
						21, 80);
			} catch (Exception responseError) {
				// Fallback corner values if the panel cannot be drawn: index 0, 1, 2 and 3 are the
				// outer top, right, bottom and left, and 6, 7, 8 and 9 the inner ones. For height
				// 109 this gives top 81, bottom 175, inner top 87 and inner bottom 154.
				vertices = new int[12];
				vertices[0] = SCREEN_HEIGHT / 2 - DIALOG_HEIGHT / 2 + 15;
				vertices[3] = 10;
				vertices[1] = vertices[3] + DIALOG_WIDTH;
				vertices[2] = vertices[0] + DIALOG_HEIGHT - 15;
				vertices[9] = vertices[3] + 6;
				vertices[7] = vertices[1] - 6;
				vertices[6] = vertices[0] + 6;
				vertices[8] = vertices[2] - 21;
			}

			// 画面固定显示区域
			final int CONTENT_LEFT_X = vertices[9] + 10;
			final int CONTENT_RIGHT_X = vertices[7];
			int contentTop;

			if (this.mode == 0) {
				// 选择存档

				// 信息绘制区域
				contentTop = vertices[6] + 6;
				for (int i = 0; i < this.entries.size(); i++) {
					// 选择状态设置
					String[] entry = (String[]) this.entries.elementAt(i);
					// Rows with more than two fields are drawn dark, and the rest grey.
					boolean selected = entry.length > 2;
					int key = Integer.parseInt(entry[0]);
					String title = entry[1];
					// 背景设置
					int left = CONTENT_LEFT_X;
					int top = contentTop;
					int width = CONTENT_RIGHT_X - CONTENT_LEFT_X - 10;
					int position = 0;
					if (key >= 0) {
						position += 16;
					}
					if (this.cursor == i) {
						g.setColor(200, 200, 255);
						g.fillRect(left - 6, top - 2, width + 12, position + 16);
					}

					// 内容区域背景绘制
					Renderer.drawSlot(g, 3, left - 6, top - 2, width + 12, 16, i | 0x20000,
							Anchor.create(0, 0, 10, position + 10));

					// 信息绘制
					// 颜色设置
					if (selected) {
						g.setColor(30, 30, 30);
					} else {
						g.setColor(128, 128, 128);
					}
					if (key >= 0) {
						g.drawString(title, CONTENT_LEFT_X + 20, contentTop + (selected ? 0 : 10));// 名称
					} else {
						g.drawString(title, CONTENT_LEFT_X, contentTop);// 名称
					}
					// Sizes are rounded up to whole kilobytes, so 1500 bytes gives (1500 + 1023) /
					// 1024 = 2 and shows "2k".
					if (selected && Integer.parseInt(entry[2]) != -1) {
						// 大小
						g.drawAligned((((Integer.parseInt(entry[2]) + 1023) / 1024) + "k"), CONTENT_RIGHT_X - 10,
								contentTop, 4);
					}
					if (key >= 0) {
						// 剩余空间内居中显示
						// 保存名称
						int txtX = CONTENT_LEFT_X + 20 + 60, w = CONTENT_RIGHT_X - 10 - 24 - txtX;
						g.drawAligned((selected ? entry[3] : ""), txtX + w / 2, contentTop, 2);
					}
					// 滚动控件的位置
					int panelTop = contentTop - 2;
					if (key >= 0) {
						panelTop += 8;
					}
					if (key >= 0) {
						// 下移一行
						contentTop += 16;

						if (selected) {
							// The number is unpacked as y*10000 + M*100 + d and each part is shown
							// plus one, so 30412 gives y=3, M=4, d=12 and displays 4, 5 and 13.
							int date = Integer.parseInt(entry[4]);
							int y = date / 10000;
							int M = (date % 10000) / 100;
							int d = (date % 100);
							g.setPaint(Canvas.rgb(30, 30, 30));
							g.drawString(Font.get("10,,+2"),
									formatText("<0>年<1>月<2>周",
											StringUtil.padLeft(String.valueOf(y + 1), 2, ' ') + "\t"
													+ StringUtil.padRight(String.valueOf(M + 1), 2, ' ') + "\t"
													+ String.valueOf(d + 1)),
									CONTENT_LEFT_X + 24 + 66 - 72, contentTop);
							g.drawAligned(formatGrouped(Long.parseLong(entry[5])), CONTENT_RIGHT_X - 10, contentTop, 4);
						}
					}
					// 如果属于当前选择项目，则需要进行滚动操作
					if (this.cursor == i && this.hasFocus()) {
						// Widget draw and reset failures are ignored so that one bad widget does
						// not stop the rest of the list from drawing.
						try {
							engine.panel.widgets[1].draw(g, CONTENT_LEFT_X - 8, panelTop + 9, engine.panel.offset);
						} catch (Exception e2) {
						}
						try {
							engine.panel.widgets[1].reset();
						} catch (Exception e) {
						}
					}
					// The 3-pixel gap is added only where a divider is drawn, so the row after it
					// starts below the line.
					if (i < this.entries.size() - 1) {// 最后一项下面线不要
						g.setPaint(Canvas.rgb(0xce, 0xbb, 0x99));
						g.drawLine(CONTENT_LEFT_X - 8, contentTop + 15, CONTENT_RIGHT_X - 3, contentTop + 15);// 分割线
						contentTop += 3;
					}
					contentTop += 16;
				}
				contentTop = vertices[8] + 4;
				// 说明绘制
				g.setColor(60, 100, 200);
				g.drawAligned("选择发送内容", SCREEN_WIDTH / 2.0F, contentTop, 2);
			} else if (this.mode == 1) {
				// 存档发送中的信息
				int cy = vertices[6] + ((vertices[8] - vertices[6]) - 28) / 2;
				Font fm = g.getFont();
				g.setColor(30, 30, 30);
				String info = TextTranslator.translate("存档发送中");
				// 进程显示
				String detail = "";
				// tick % 16 decides the number of dots, from 0 to 3; for example, 9 gives dots at
				// i=4 and i=8.
				for (int i = 4; i < this.tick % 16; i += 4) {
					detail += ".";
				}
				// The ratio counts finished pieces as those no longer in chunks. With 4 pieces and
				// 1 left it shows 75%, and once chunks is null with totalChunks still set it shows
				// 100%.
				int ratio = this.totalChunks == 0 ? 0 : (this.totalChunks - (this.chunks == null ? 0 : this.chunks
						.size())) * 100 / this.totalChunks;
				g.drawString(info + detail, 105.0F - fm.stringWidth(info) / 2.0F, cy);
				g.drawString(ratio + "%", 105.0F + fm.stringWidth(info) / 2.0F + 19.0F, cy);
				cy += 16;
				g.drawAligned("请不要按下电源开关", SCREEN_WIDTH / 2.0F, cy, 2);
			} else if (this.mode == 2) {
				// 存档接收中的信息
				int cy = vertices[6] + ((vertices[8] - vertices[6]) - 28) / 2;
				Font fm = g.getFont();
				g.setColor(30, 30, 30);
				String info = "存档接收中";
				// 进程显示
				String detail = "";
				for (int i = 4; i < this.tick % 16; i += 4) {
					detail += ".";
				}
				int ratio = this.totalChunks == 0 ? 0 : (this.totalChunks - (this.chunks == null ? 0 : this.chunks
						.size())) * 100 / this.totalChunks;
				g.drawString(info + detail, 105.0F - fm.stringWidth(info) / 2.0F, cy);
				g.drawString(ratio + "%", 105.0F + fm.stringWidth(info) / 2.0F + 19.0F, cy);
				cy += 16;
				g.drawAligned("请不要按下电源开关", SCREEN_WIDTH / 2.0F, cy, 2);

			}
		} finally {
			g.translate(0, 0);
		}
	}

	// 选择的项目
	private int chosen;

	// 自动增长的数值
	private int tick;

	/**
	 * Set by the worker to the third line of a server rejection, or to the last URL after any
	 * other failure.
	 */
	private String notice;

	/**
	 * Set to -2 when the worker starts. It becomes the server's code on a rejection, or the last
	 * network code otherwise; update treats -200 as "no such save".
	 */
	private int status;

	/**
	 * Sized from the server-reported length and filled range by range by the worker before done is
	 * set.
	 */
	private volatile byte[] archiveData;

	@Override
	public final boolean update() throws InterruptedException {
		boolean ret = true;

		super.update();

		// 显示对话框的情况下，进行结果判定
		if (dialog != null) {
			// 显示选择UI
			if (this.mode == 0 && dialog != null && dialog.resultCode == 0) {
				int key = Integer.parseInt(((String[]) entries.elementAt(cursor))[0]);
				chosen = cursor;
				
				// 清空发送数据
				chunks = null;
				totalChunks = 0;

				if (key == -4) {
					this.setMode(2);
				} else {
					this.setMode(1);
				}

				this.worker = new Thread(this);
				this.worker.start();
			} else if (this.mode == 1 || this.mode == 2) {
				// 重新发送
				if (dialog.resultCode == 0) {
					this.worker = new Thread(this);
					this.worker.start();
				} else {
					// 取消则
					if (chunks != null) {
						chunks.removeAllElements();
					}
					// 清空发送数据
					chunks = null;

					// 回到选择窗口
					this.setMode(0);
				}
			}
			dialog = null;
		}

		// 描绘控制
		this.tick++;
		this.tick %= Integer.MAX_VALUE;

		// 按键处理
		if (this.mode == 0) {
			if (uiManager.isHeld(131072)) {
				// Up and down wrap around, so with 3 rows, up from row 0 gives (0 - 1 + 3) % 3 =
				// 2.
				this.cursor = (this.cursor - 1 + this.entries.size()) % this.entries.size();
			} else if (uiManager.isHeld(524288)) {
				this.cursor = (this.cursor + 1) % this.entries.size();
			} else if (uiManager.isPressed(1048576)) {
				String[] entry = (String[]) this.entries.elementAt(this.cursor);
				if (entry.length > 2) {
					int key = Integer.parseInt(entry[0]);
					if (key == -3) {
						uiManager.showError(this.errorText);
					} else if (key == -4) {
						this.showMessage("", "");
						uiManager.clearInput(); // 清空输入
						String inputResult = null;
						try {
							// The field is pre-filled with the last code and limited to 12
							// characters. The buttons are restored in the finally block even if
							// the dialog throws, and a null result starts nothing.
							TextInputDialog inputForm = new TextInputDialog(TextTranslator.translate("选择接收代码"),
									this.saveName, 12, TextTranslator.translate("接收代码"));
							inputResult = inputForm.show(uiManager);
						} finally {
							this.showMessage(Game.positions[menuSlots[mode][0]], Game.positions[menuSlots[mode][1]]);// 恢复按钮
						}
						if (inputResult != null) {
							chosen = cursor;

							// 清空发送数据
							chunks = null;
							totalChunks = 0;
							this.saveName = inputResult;

							this.setMode(2);

							this.worker = new Thread(this);
							this.worker.start();
						}
					} else if (key == -1) {
						this.confirm("发送全部资料", "是\t否");
					} else if (key == -2) {
						this.confirm("全部发送", "是\t否");
					} else {
						// Shown slot numbers start at 1, and keys 10 to 19 use the suspended-save
						// wording.
						int n = key % 10 + 1;
						if (key / 10 == 1) {
							this.confirm(TextTranslator.translate("发送<0> 中断存档", String.valueOf(n)),
									"是\t否");
						} else {
							this.confirm(TextTranslator.translate("发送存<0> ", String.valueOf(n)), "是\t否");
						}
					}
				}
			} else if (Game.isCancel(3)) {
				// The cancel key leaves the screen only from list mode.
				ret = close();
			}
		} else if (this.mode == 1) {
			// worker becomes null only at the end of run, so this branch runs only after a
			// transfer attempt has finished.
			if (this.worker == null) {
				if (this.done) {

					// 清除错误记录
					engine.settings.stringValues[4] = "";
					try {
						engine.saveSettings();
					} catch (Exception e) {
					}

					// 完成发送
					final MessageBox f = new MessageBox(0, "结束");
					f.setMessage("发送完成。\n感谢帮助。\n以后也请多照顾星野乐园。");
					f.show();

					// 退出
					ret = close();
				} else {
					this.confirm("发生错误。\n要重试吗？", "是\t否");
				}
			}
		} else if (this.mode == 2) {
			if (this.worker == null) {
				if (this.done) {
					// 写入数据
					try {
						// Data that starts with the "save" tag is unpacked as written by
						// prepareChunks. The two version bytes are read to move past them but are
						// not checked.
						if (7 <= this.archiveData.length && 's' == this.archiveData[0]
								&& 'a' == this.archiveData[1] && 'v' == this.archiveData[2]
								&& 'e' == this.archiveData[3]) {
							ByteArrayInputStream detail = new ByteArrayInputStream(this.archiveData);
							detail.skip(4);
							int versionHigh = DataIO.readByte(detail);
							int versionLow = DataIO.readByte(detail);
							int slot = DataIO.readByte(detail);
							// A single save replaces the store, and the settings row is refreshed
							// from the loaded data; failures in the refresh are ignored after the
							// store write.
							if (slot >= 0) {
								byte[] dt = DataIO.readBlock(detail);
								SaveStore.writeAll(dt);
								try {
									SaveData data = new SaveData(Game.dataA, Game.dataB, Game.dataC, Game.dataD,
											Game.dataE);
									data.load(dt);
									engine.settings.intValues[6] = 0;
									engine.settings.stringValues[3] = String.valueOf(data.values[0]);
									engine.settings.stringValues[2] = data.strings[0];
									engine.saveSettings();
								} catch (Exception e) {
								}
							}
							// For a full restore, box result 2 returns to the list, result 4 also
							// overwrites record 0, and any other result keeps the local record 0.
							// One block is read for each local record, then the app quits instead
							// of returning to the list.
							if (slot == -1) {
								// 恢复所有存档
								final MessageBox f = new MessageBox(4, "信息");
								f.setMessage("要覆盖系统存档吗？");
								int result = f.show();
								if (result == 2) {
									this.setMode(0);
									return ret;
								}
								final boolean overwriteSystem = result == 4;
								SaveStore target = null;
								try {
									target = SaveStore.open(0);
									int count = target.size();
									for (int i = 0; i < count; i++) {
										byte[] dt = DataIO.readBlock(detail);
										if (i == 0 && !overwriteSystem) {
											continue;
										}
										target.set(i, dt);
									}
								} finally {
									if (target != null) {
										SaveStore.close();
									}
									if (!overwriteSystem) {
										engine.saveSettings();
									}
								}
								// 删除服务器上的文件
								if (this.saveName.length() > 0) {
									Network.request(UrlConfig.saveUrl + "&ver=109&delete=" + this.saveName, null, true);
								}
								final MessageBox end = new MessageBox(0, "结束");
								end.setMessage(NetworkState.localize("已接收。") + NetworkState.localize("\n结束应用。"));
								end.show();
								application.quit();
								return ret;
							}
							detail.close();
						} else {
							// Data without the tag is treated as one raw save; an empty download
							// is reported as not found, not written.
							if (this.archiveData.length == 0) {
								final MessageBox f = new MessageBox(0, "失败");
								f.setMessage("找不到存档。");
								f.show();
								this.setMode(0);
								return ret;
							}
							SaveStore.writeAll(this.archiveData);
							SaveData data = new SaveData(Game.dataA, Game.dataB, Game.dataC, Game.dataD, Game.dataE);
							data.load(this.archiveData);
							engine.settings.intValues[6] = 0;
							engine.settings.stringValues[3] = String.valueOf(data.values[0]);
							engine.settings.stringValues[2] = data.strings[0];
							engine.saveSettings();
						}
					} catch (Exception e) {
						final MessageBox fail = new MessageBox(0, "失败");
						fail.setMessage("接收失败。");
						fail.show();
						this.setMode(0);
						return ret;
					}

					// 完成接收
					final MessageBox f = new MessageBox(0, "结束");
					f.setMessage("已接收。");
					f.show();

					// 退出
					ret = close();
				} else {
					// A server status of -200 ends without a retry prompt; every other failure
					// offers a retry.
					if (this.status == -200) {
						// 没有存档
						final MessageBox f = new MessageBox(0, "失败");
						f.setMessage("没有相应存档。");
						f.show();

						this.setMode(0);
					} else {
						this.confirm("发生错误。\n要重试吗？", "是\t否");
					}
				}
			}
		}

		return ret;
	}

	@Override
	public final boolean isFinished() {
		return true;
	}

	@Override
	public final boolean isCancellable() {
		// Always returns true; the super call's result is ignored.
		super.isCancellable();
		return true;
	}

	@Override
	public final void run() {
		// 服务器拒绝时保留其返回的错误信息
		boolean rejected = false;
		try {
			// 等待0.1秒
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			// status and notice are reset before each attempt, so a retry does not show the result
			// of the previous attempt.
			this.status = -2;
			this.notice = null;

			// 存档发送而已
			if (this.mode == 1) {
				final String urlBase = UrlConfig.saveUrl + "&ver=109";
				// 发送存档
				if (chunks == null) {
					prepareChunks();
				}
				// A piece is removed only after its request returns, so a failed request leaves it
				// at the head for the next retry. Its bytes are released right away to save
				// memory.
				while (this.chunks.size() > 0) {
					Object[] chunk = (Object[]) this.chunks.elementAt(0);
					Network.request(urlBase + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=("
							+ stamp + ")", (byte[]) chunk[0], true);

					// 关键数据会提前清空，节省内存。
					chunk[0] = null;
					this.chunks.removeElementAt(0);
				}
			} else if (this.mode == 2) {
				byte[] data;
				final String urlBase = UrlConfig.saveUrl + "&ver=109";
				// 读取存档
				String nameBin;
				// An empty code downloads "save.bin"; otherwise the code is the file name with
				// ".bin" added.
				if(this.saveName.length()==0){
					nameBin = "save.bin";
				}else{
					nameBin = this.saveName+".bin";
				}

				if (this.chunks == null) {
					// The first request returns the total size as text, or "NG" followed by lines
					// holding a status and a message. Because chunks stays null on failure, a
					// retry asks for the size again.
					data = Network.request(urlBase + "&load="+nameBin + "&size=1", null, false);
					if (1 < data.length && 'N' == data[0] && 'G' == data[1]) {
						// 获取下载信息错误
						String[] pagedata = StringUtil.split(new String(data), "\n");
						if (1 < pagedata.length) {
							this.status = Integer.parseInt(pagedata[1]);
						}
						if (2 < pagedata.length) {
							this.notice = pagedata[2];
						}
						rejected = true;
						throw new IOException();
					}
					int size = Integer.parseInt(new String(data));
					if (size < 0) {
						throw new IOException();
					}

					this.chunks = new Vector();
					// A size of 120000 gives ranges {0, 51200}, {51200, 51200} and {102400,
					// 17600}. A size of 0 gives no ranges and an empty archiveData, which update
					// reports as not found.
					for (int pos = 0; pos < size; pos += 51200) {
						int len = pos + 51200 > size ? size - pos : 51200;
						chunks.add(new int[] {pos, len});
					}
					this.totalChunks = chunks.size();
					this.archiveData = new byte[size];
				}

				while (this.chunks.size() > 0) {
					int[] piece = (int[]) this.chunks.elementAt(0);
					data = Network.request(urlBase + "&load="+nameBin + "&pos=" + piece[0] + "&len=" + piece[1], null,
							false);
					if (1 < data.length && 'N' == data[0] && 'G' == data[1]) {
						// 获取下载信息错误
						String[] pagedata = StringUtil.split(new String(data), "\n");
						if (1 < pagedata.length) {
							this.status = Integer.parseInt(pagedata[1]);
						}
						if (2 < pagedata.length) {
							this.notice = pagedata[2];
						}
						rejected = true;
						throw new IOException();
					}
					// A range reply of the wrong length fails the whole attempt, leaving that
					// range queued for a retry.
					if (data.length != piece[1]) {
						throw new IOException();
					}
					System.arraycopy(data, 0, this.archiveData, piece[0], data.length);
					this.chunks.removeElementAt(0);
				}
				//成功下载，则需要删除下服务器上的文件
				if(this.saveName.length()>0){
					Network.request(UrlConfig.saveUrl + "&ver=109&delete="+nameBin, null, true);
				}
			}
			this.done = true;
		} catch (Throwable e) {
			// rejected keeps the server's own status and message; any other failure records the
			// last network code and URL.
			this.done = false;
			if (!rejected) {
				this.status = Network.getLastCode();
				this.notice = Network.getLastUrl();
			}
		}
		// Cleared last, after the volatile write to done, so the UI thread that sees worker as
		// null also sees this attempt's done value.
		this.worker = null;
	}

	/**
	 * Set by the UI thread just before it starts the thread and cleared by run when it finishes;
	 * update uses null as its "transfer over" signal.
	 */
	private volatile Thread worker;

	@Override
	public String toString() {
		return "SpForm:" + this.mode;
	}

}
