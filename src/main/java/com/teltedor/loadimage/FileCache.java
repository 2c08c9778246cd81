/*
 * Stores bitmaps as files in a single cache directory obtained from Util, naming each file by the
 * MD5 of its URL so that a lookup and a write for the same URL reach the same file. A single
 * instance is created lazily, and the context from the first getInstance call decides the
 * directory; contexts passed later are ignored.
 */
package com.teltedor.loadimage;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltedor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * 文件的缓存管理
 */
public class FileCache {

	private File cacheDir;

	private FileCache(Context context) {
		this.cacheDir = Util.getInstance().getCacheFile(context);
	}

	private static FileCache fc = null;

	public static FileCache getInstance(Context context) {
		// Later calls return the existing instance regardless of the context passed.
		if (fc == null) {
			fc = new FileCache(context);
		}
		return fc;
	}

	/**获得缓存文件
	 */
	public File getFile(String url) {
		String filename = "";
		try {
			filename = Util.getInstance().getMD5String(url);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return new File(cacheDir, filename);
	}

	/**将bitmap输出到File
	 */
	public boolean putBitmapFile(String url, Bitmap bm) {

		FileOutputStream fos = null;
		boolean result = false;

		if (url != null && bm != null) {

			try {

				// 建立输出流，文件路径为根据url转换的md5加密
				File file = getFile(url);
				// Opening the stream overwrites any earlier file for the same URL.
				fos = new FileOutputStream(file);

				String path = url;
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

				// 去掉url中没用的部分，eg:http://host.example/icon/headImage/2.png?random=3939
				int index = path.lastIndexOf("?");
				if (index >= 0) {
					path = path.substring(0, index);
				}

				// 找url中最后的一个".",取从此"."开始的子字符串，将其转换为小写，比如".PNG"将变为".png"
				index = path.lastIndexOf(".");
				if (index >= 0) {
					path = path.substring(index);
					path = path.toLowerCase();
				}

				// 判断bitmap文件是否应该为png格式
				if (".png".equals(path)) {
					format = Bitmap.CompressFormat.PNG;
				}
				// 此方法为将bitmap输出到fos,即file中
				result = bm.compress(format, 100, fos);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// False when url or bm is null, or when opening or compressing failed.
		return result;

	}

	public void clear() {
		// listFiles returns null when the directory is missing, so clear then does nothing; only
		// entries directly inside are deleted.
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files) {
				f.delete();
			}
	}
}
