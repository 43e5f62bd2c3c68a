/*
 * Static helpers for UI text, packed images, clipped drawing, random numbers and record-store
 * persistence. loadPackage reads a "PKG0" package into byte arrays and fills the name list for its
 * type. loadImage routes a path by its second character to findImage, which pairs names[i] with
 * data[i]. So each returned data array has to be kept beside the name list of the same type.
 * saveGameState and loadGameState share record 1 of MainGameCanvas.STORE_NAME. accessRecord is a
 * separate single-record helper for other store names. Every method here swallows its exceptions
 * and falls back to null or defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameResources {

	public static final String loadingText = "请稍候...";

	public static final String[] storyTexts = {
			"《星战武士》将要告诉我们凯伊的蜕变，他将由一个不断追寻梦想、对抗恐惧的天真的男孩，成长为乱世中的帝国邪恶的领导人戴斯布拉德。戴斯布拉德是黑暗势力的掌权人，并且是圣堂武士的最大敌人。他们在多年前被圣堂武士消灭，但邪恶力量悄然再起。他们躲藏在黑暗中计划着对圣堂武士的复仇行\n动，而控制这一切的就是一对师徒。他们伺机行动誓要征服银河。",
			"游戏开始后，玩家要灵活运用攻击、格档以及其他特技来消灭蜂拥而至的敌人，随着玩家分数的增加还会学习到一些新的特技。\n红色水晶：加主角的血\n绿色水晶：加主角的经验\n红色小剑：一定时间内加主角攻击力\n黄色小瓶：一定时间内主角使用精神攻击时不消耗精神力",
			"方向键上/2键：上方移动\n方向键下/8键：下方移动\n方向键左/4键：左方移动\n方向键右/6键：右方移动\n3键：格挡\n中间键/5键：确认/攻击（长按为发动精神力攻击）\n右软键：返回系统菜单\n左软键：游戏中暂停\n*键：对话中翻页" };

	public static final String[] introTitles = { "游戏简介", "游戏规则", "操作方法" };

	public static final String[] menuLabels = { "新游戏", "继续游戏", "帮助", "排行榜", "关于", "退出" };

	public static final String aboutLabel = "关于";
	public static final String aboutText = "星战武士\n示例工作室版权所有，中国地区独家发行\n示例工作室是示例网旗下知名手机游戏品牌\n示例网(Nasdaq: EXMP) 是中国手机娱乐先锋门户和中国领先的2.5G 无线增值服务提供商\nwww.games.example \n客服电话：\n010-00000000\nservice@games.\nexample";

	public static final String soundLabel = "声音";
	public static final String helpLabel = "帮助";
	public static final String okLabel = "确定";
	public static final String backLabel = "返回";
	public static final String settingsLabel = "游戏设置";

	private static Random random = new Random();

	public static String[] resourceNames;

	public static byte[][] playerData;
	public static byte[][] monsterData;
	public static byte[][] objectData;

	public static String[] playerNames;
	public static String[] monsterNames;
	public static String[] objectNames;

	public static StringBuffer saveString;
	public static RecordStore recordStore;

	public GameResources() {
	}

	/**
	 * Linear search. The first equal name wins. If nothing matches, it returns null without
	 * decoding any bytes.
	 */
	public static final Image findImage(String name, String[] list,
			byte[][] data) {
		Image image = null;

		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(name)) {
				image = Image.createImage(data[i], 0, data[i].length);
				break;
			}
		}
		return image;
	}

	/**
	 * Shows the width x height region of img that starts at (x, y). It shifts the whole image so
	 * that region lands at (drawX, drawY) and clips to it. The clip is then reset to the full
	 * screen, so any clip the caller had set is lost.
	 */
	public static final void drawImageClipped(int x, int y, int width,
			int height, int drawX, int drawY, Graphics g, Image img) {
		g.setClip(drawX, drawY, width, height);
		g.drawImage(img, drawX - x, drawY - y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
	}

	public static final void drawImageFrame(Image img, Graphics g, int x,
			int y, int width, int height, int frame) {
		if (img != null && width > 0 && height > 0 && frame >= 0) {
			int imageWidth = img.getWidth(); // 图片的宽度
			// 计算每行帧的个数
			int frameXCount = imageWidth / width;
			// 计算此帧在图象上的位置(左上角顶点坐标)
			int imageX = width * (frame % frameXCount);
			// Frames run left to right, then wrap to the next row. With a 64-pixel-wide image and
			// 16-pixel frames there are 4 per row, so frame 5 sits at imageX 16, imageY = height.
			int imageY = height * (frame / frameXCount);

			// 设置裁剪区
			g.setClip(x, y, width, height);
			// 当裁剪区左上角和drawImage时的左上角重合时，此时位于裁剪区内的是要画的这帧了
			g.drawImage(img, x - imageX, y - imageY, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		}
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, giving 0 to 2^31-1. For example, -1
	 * becomes 0x7FFFFFFF.
	 */
	public static int randomInt() {
		return random.nextInt() << 1 >>> 1;
	}

	/**
	 * Restores the player name, sound and vibration flags and the level from record 1. A flag is
	 * on only when its stored byte is exactly 1.
	 */
	public static final void loadGameState(MainGameCanvas canvas) {
		try {
			recordStore = RecordStore.openRecordStore(MainGameCanvas.STORE_NAME, true);

			if (recordStore.getNumRecords() != 0) {
				// 得到记录源数据
				byte[] srcData = recordStore.getRecord(1);

				ByteArrayInputStream bais = new ByteArrayInputStream(srcData);
				
				DataInputStream dis = new DataInputStream(bais);

				// 得到信息字符串
				GameMidlet.playerName = dis.readUTF();
				
				// 是否打开背景音乐
				canvas.soundEnabled = dis.readByte() == 1;
				
				// 是否打开震动模式
				canvas.vibrationOn = dis.readByte() == 1;
	
				// Fields must be read in the same order saveGameState writes them: name, sound
				// flag, vibration flag, level.
				MainGameCanvas.level = dis.readByte();

				dis.close();
				bais.close();
			} else { // 没有纪录，初始化
				// 初始信息
				GameMidlet.playerName = "";
				// A fresh store starts at level 1 with sound and vibration off.
				MainGameCanvas.level = 1;
				canvas.soundEnabled = false;
				canvas.vibrationOn = false;
			}

			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing when the resource cannot be loaded.
	 */
	public static final Image createImage(String name) {
		Image image = null;

		try {
			image = Image.createImage(name);
		} catch (Exception e) {
		}

		return image;
	}

	public static final Image loadImage(String name) {
		Image image = null;

		try {
			// A path such as "/m/name" picks its package by the character at index 1 and looks up
			// everything from index 3 onward. Paths that name no package load straight from the
			// resources, and a path too short for these substrings yields null.
			if (name.substring(1, 2).equals("m")) {
				image = GameResources.findImage(name.substring(3),
						GameResources.monsterNames, GameResources.monsterData);
			} else if (name.substring(1, 2).equals("p")) {
				image = GameResources.findImage(name.substring(3),
						GameResources.playerNames, GameResources.playerData);
			} else if (name.substring(1, 2).equals("o")) {
				image = GameResources.findImage(name.substring(3),
						GameResources.objectNames, GameResources.objectData);
			} else {
				image = Image.createImage(name);
			}
		} catch (Exception e) {
		}

		return image;
	}

	/**
	 * Package layout: a UTF tag, an int count, then count pairs of UTF name and int size, then
	 * each file's bytes in that same order. Any other tag returns null and leaves every name list
	 * as it was.
	 */
	public static final byte[][] loadPackage(String name, byte type) {
		int numFiles = 0;
		byte[][] data = null;

		try {
			InputStream is = new Object().getClass().getResourceAsStream(name);
			DataInputStream dis = new DataInputStream(is);

			// Header
			String tag = dis.readUTF();
			if ("PKG0".equals(tag)) {
				// Number of files in package
				numFiles = dis.readInt();

				// Allocate sufficient space
				data = new byte[numFiles][];

				// Size
				short[] fileSize = new short[numFiles];

				// File names
				String[] names = new String[numFiles];

				// Read name & size of each file
				for (int i = 0; i < numFiles; i++) {
					names[i] = dis.readUTF();
					fileSize[i] = (short) dis.readInt();
				}

				// Read
				for (int i = 0; i < numFiles; i++) {
					data[i] = new byte[fileSize[i]];
					dis.readFully(data[i]);
				}

				// The type selects which name list to replace: 0 player, 1 monster, 2 object. Any
				// other type still returns the data but records no names.
				if (type == 0) {
					playerNames = names;
				} else if (type == 1) {
					monsterNames = names;
				} else if (type == 2) {
					objectNames = names;
				}

				dis.close();
			}
		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * Stores or reads one byte. A read returns the stored first byte, or value as a default when
	 * nothing is stored. A write always returns value.
	 */
	public static final byte accessRecordByte(boolean read, int value,
			String name) {
		byte[] srcBuffer = new byte[1];
		srcBuffer[0] = (byte) value;

		byte[] buffer = accessRecord(read, srcBuffer, name);

		if (buffer != null && buffer.length > 0) {
			return buffer[0];
		} else {
			return (byte) value;
		}
	}

	public static final byte[] accessRecord(boolean read, byte[] srcBuffer,
			String name) {
		byte[] buffer = null;

		// A write with a null buffer does nothing. Reads of an empty store and all writes return
		// null.
		if (srcBuffer != null || read) {
			try {
				// Open/create the record store.
				RecordStore store = RecordStore.openRecordStore(name, true);

				// Empty record store.
				if (store.getNumRecords() == 0) {
					// Only add the first record when writing.
					if (!read) {
						// Only record 1 is ever used. The first write creates it and later writes
						// overwrite it.
						store.addRecord(srcBuffer, 0, srcBuffer.length);
					}
				} else {
					// Read or overwrite the first record.
					if (read) {
						buffer = store.getRecord(1);
					} else {
						store.setRecord(1, srcBuffer, 0, srcBuffer.length);
					}
				}
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return buffer;
	}

	/**
	 * Serializes name, sound flag, vibration flag and level, then stores them as record 1.
	 * savedLevel is set to the level actually written, so level 8 stores and reports 6.
	 */
	public static final void saveGameState(MainGameCanvas canvas) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			// 保存信息字符串
			dos.writeUTF(GameMidlet.playerName);			
			
			// 是否打开背景音乐
			dos.writeByte(canvas.soundEnabled ? 1 : 0);
			// 是否打开震动模式
			dos.writeByte(canvas.vibrationOn ? 1 : 0);

			// The saved level is capped at 6.
			if (MainGameCanvas.level <= 6) {
				dos.writeByte(MainGameCanvas.level);
				MainGameCanvas.savedLevel = MainGameCanvas.level;	
			} else {
				dos.writeByte(6);
				MainGameCanvas.savedLevel = 6;
			}

			// DataOutputStream writes straight through to the byte array stream, so all four
			// fields are already in this array before the streams are closed.
			byte[] buffer = baos.toByteArray();

			dos.close();
			baos.close();

			recordStore = RecordStore.openRecordStore(MainGameCanvas.STORE_NAME, true);
			writeRecord(buffer);

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * recordStore must already be open. A store with no records gets a new record, and any other
	 * store has record 1 overwritten.
	 */
	private static void writeRecord(byte[] buffer) {
		try {
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
		} catch (Exception e) {
		}
	}
}
