/*
 * Serves EPUB content files that are stored encrypted on disk, decrypting them with
 * LDFileDecrypter and the key passed to the constructor. Decrypted bytes are kept in an LruCache
 * sized in kilobytes, so a file need not be decrypted again. getLength keys the cache by relative
 * path while getInputStream keys it by bare file name, so the two share entries only when these
 * strings match. The existence and timestamp queries read the files on disk directly, without
 * decrypting them.
 */
package com.cylanix.tookbook.library;

import android.util.Log;
import android.util.LruCache;

import com.cylanix.tookbook.library.listeners.ContentListener;
import com.cylanix.tookbook.library.util.FontHandler;
import com.cylanix.tookbook.library.util.encryption.LDFileDecrypter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import nl.siegmann.epublib.domain.Book;

public class ContentHandlerChapterEncryptionCache implements ContentListener {

	/**
	 * This share of the VM's maximum heap becomes the cache limit. With a 256 MB heap, 0.15 *
	 * 268,435,456 / 1024 = 39,321.6, which rounds to 39,322 KB.
	 */
	private static final float DEFAULT_MEM_CACHE_PERCENT = 0.15f;
	private ByteArrayInputStream finalByteArrayInputStream;
	private InputStream everything = new InputStream() {
		@Override
		public int read() throws IOException {
			return 0;
		}
	};

	private String[] keywords = { "mimetype", "container.xml",
			"encryption.xml", "package.opf", ".xhtml", ".ncx" };
	String mFileKey;
	Book book;
	LruCache<String, byte[]> mFileCache = new LruCache<String, byte[]>(
			calculateMemCacheSize(DEFAULT_MEM_CACHE_PERCENT)) {
		// Integer division means a file under 1024 bytes counts as 0 KB toward the limit.
		@Override
		protected int sizeOf(String key, byte[] data) {
			// In kilobytes, as the cache size is
			return data.length / 1024;
		}
	};

	public ContentHandlerChapterEncryptionCache(String fileKey) {
		mFileKey = fileKey;
	}

	public ContentHandlerChapterEncryptionCache(String fileKey, Book book){
		mFileKey = fileKey;
		this.book = book;
	}
	
	private int calculateMemCacheSize(float percent) {
		// The accepted range is 0.05 to 0.8 inclusive, and the default of 0.15 falls inside it.
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException(
					"setMemCacheSizePercent - percent must be "
							+ "between 0.05 and 0.8 (inclusive)");
		}
		return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

	/**
	 * Adds a byte array to the memory cache if it previously didn't exist.
	 * 
	 * @param data
	 *            The byte array to store
	 */
	private void addToMemCache(String key, byte[] data) {
		if (key != null && data != null) {
			// An existing entry is never replaced, and the get call also moves that entry to most
			// recently used.
			if (mFileCache.get(key) == null) {
				mFileCache.put(key, data);
			}
		}

	}

	/**
	 * Get a byte array from the memory cache.
	 * 
	 * @param key
	 *            Unique identifier for which item to get
	 * @return The byte array if found in cache, null otherwise
	 */
	public byte[] getFromMemCache(String key) {
		// A null key returns an empty array instead of null, which is why callers check both null
		// and length.
		if (key != null) {
			byte[] memValue = mFileCache.get(key);
			return memValue;
		} else
			return new byte[0];
	}

	/**
	 * On a cache miss, this decrypts path/filePath, caches the result and returns its byte count.
	 * Any exception leaves the result at 0.
	 */
	public long getLength(String path, String filePath) {
		String mpath = path + "/" + filePath;
		byte[] b = getFromMemCache(filePath);
		long length = 0;
		if (b != null && b.length > 0) {
			length = b.length;
		} else {

			byte[] bNew;
			try {
				bNew = LDFileDecrypter.decryptSegmented(mpath,
						mFileKey);

				addToMemCache(filePath, bNew);

				b = getFromMemCache(filePath);
				length = b.length;
			} catch (Exception e) {
			}

		}

		return length;
	}

	public boolean isExists(String path, String filePath) {
		String mpath = path + "/" + filePath;
		File file = new File(mpath);
		return file.exists();
	}

	/**
	 * Returns 0 when the file does not exist.
	 */
	public long getLastModified(String path, String filePath) {
		String mpath = path + "/" + filePath;
		File file = new File(mpath);
		long lastModified = file.exists() ? file.lastModified() : 0L;
		return lastModified;
	}

	@Override
	public InputStream getInputStream(String path, String filePath) {
		return getAllFilesOfDir(new File(path));
	}

	/**
	 * Only names that pass the filter below are decrypted. For example, "cover.jpg" and
	 * "encryption.xml" pass, while "ch1.html" is skipped because it contains ".htm".
	 */
	private InputStream getAllFilesOfDir(File f) {

		File[] listFiles = f.listFiles();
		byte[] bytes = new byte[] {};
		if (listFiles != null && listFiles.length > 0) {
			for (File file : listFiles) {
				if (file != null) {
					if (file.isDirectory()) {
						getAllFilesOfDir(file);
					} else {
						Log.d("FILE", "File: " + file.getAbsolutePath() + "\n");
						String fullFilePath = file.getAbsolutePath();
						String fileImeEPub = file.getName();
						// EPUB structure files are skipped, everything else (and encryption.xml) is decrypted
						if ((!fileImeEPub.equals("mimetype") && !fileImeEPub.equals("container.xml")
								&& !fileImeEPub.contains(".opf") && !fileImeEPub.contains(".ncx")
								&& !fileImeEPub.contains(".xhtml") && !fileImeEPub.contains(".htm")
								&& !fileImeEPub.contains(".xml")) || fileImeEPub.equals("encryption.xml")) {
							byte[] bNew;
							// When the buffer already holds data, a file missing from the cache is
							// decrypted, cached and appended to the buffer. Any decryption failure
							// makes the whole call return null.
							if (bytes.length > 0) {
								byte[] memValue = getFromMemCache(fileImeEPub);
								if (memValue == null || memValue.length <= 0) {
									try {
										bNew = LDFileDecrypter
												.decryptSegmented(
														fullFilePath,
														mFileKey);

										addToMemCache(fileImeEPub, bNew);

										memValue = getFromMemCache(fileImeEPub);

										byte[] combined = new byte[bytes.length
												+ memValue.length];
										System.arraycopy(bytes, 0, combined,
												0, bytes.length);
										System.arraycopy(memValue, 0,
												combined, bytes.length,
												memValue.length);
										bytes = combined;
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
								}
							} else {
								// When the buffer is empty, the cached bytes become the buffer,
								// which may be null. The check below then decrypts the file in
								// that case.
								bytes = getFromMemCache(fileImeEPub);
							}

							if (bytes == null || bytes.length <= 0) {
								try {
									bNew = LDFileDecrypter
											.decryptSegmented(
													fullFilePath,
													mFileKey);

									addToMemCache(fileImeEPub, bNew);
									bytes = getFromMemCache(fileImeEPub);
								} catch (Exception e) {
									e.printStackTrace();
									return null;
								}
							}
						}
					}
				}
			}
		}

		// If no file passed the filter, this stream reads from an empty array.
		InputStream fis = new ByteArrayInputStream(bytes);

		Log.w("BYTES", "BYTES: " + fis.toString());

		return fis;
	}

	/**
	 * Recurses into subdirectories and hands each name containing .ttf or .otf to a new
	 * FontHandler built from result. A failure is printed and the walk continues.
	 */
	public void obfuscateFonts(File f, String result) {

		File[] listFiles = f.listFiles();

		if (listFiles != null && listFiles.length > 0) {
			for (File file : listFiles) {
				if (file != null) {
					if (file.isDirectory()) {
						obfuscateFonts(file, result);
					} else {
						Log.d("FILE", "File: " + file.getAbsolutePath() + "\n");
						String fullFilePath = file.getAbsolutePath();
						String fileImeEPub = file.getName();
						if (fileImeEPub.contains(".ttf")
								|| fileImeEPub.contains(".otf")) {
							FontHandler mFontHandler = new FontHandler(result);
							try {
								mFontHandler.adobeObfuscate(fullFilePath);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

}
