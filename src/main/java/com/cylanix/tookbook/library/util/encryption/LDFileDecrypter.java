package com.cylanix.tookbook.library.util.encryption;

import android.os.AsyncTask;

import com.cylanix.tookbook.library.ui.MainActivity;
import com.cylanix.tookbook.library.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypt a file using the AesHelper class's createAesKey function
 * This takes a encrypted input file, a decrypted output file, and an encryption key
 */
public class LDFileDecrypter {
	private static final int BLOCK_SIZE = 1024;
	private static final int KEY_SIZE_BITS = 256; // 256 bits or 32 bytes
    private static final String DEBUG_TAG = "LDFile";
    private static final int REPORT_BLOCKS_COUNT = 20;

    /**
     * The argument order infile, outfile, key must match params[0..2] in doInBackground.
     */
    public static void asyncDecryptFile(String infile, String outfile, String key, MainActivity mainActivity, int bookGuid) {
        //Decrypt the epub in an async task
        //CAUTION: dont do this on a UI thread, it can take seconds!!
        new AsyncDecryper(mainActivity, bookGuid).execute(infile, outfile, key);

    }

	/**
	 * File layout: the first 16 bytes are the CBC IV and the rest is ciphertext. The whole file is
	 * held in memory. For example, a 1040-byte file yields 1024 content bytes. A file shorter than
	 * 16 bytes makes contentLength negative and the array allocation throws.
	 */
	public static byte[] decryptFile(String inFileStr, String key) throws Exception {
		File in = new File(inFileStr);
		FileInputStream fin = new FileInputStream(in);

		try {
			// read off the IV
			int contentLength = (int)in.length() - 16;
			byte[] fiv = new byte[16];
			byte[] contents = new byte[contentLength];
			// derive the AES key from the given key
			byte[] keyByteArray = AesHelper.createAesKey(KEY_SIZE_BITS, key);

			// An empty file gives -1 here, and an empty array is returned.
			if (fin.read(fiv, 0, 16) == -1) return new byte[0]; // can this happen?

			// create the AES decrypter
			SecretKeySpec aesKey = new SecretKeySpec(keyByteArray, "AES");
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			IvParameterSpec ips = new IvParameterSpec(fiv);
			aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ips);

			if (fin.read(contents) == -1) return new byte[0]; // can this happen?

			// Decrypt the remaining contents
			// note we're running off a byte array, so not segmenting it
			// this differs from the decryptSegmented function below
			byte[] decryptedBytes = aesCipher.doFinal(contents);
			return decryptedBytes;
		} finally {
			fin.close();
		}

	}

	/**
	 * This decrypts in 1024-byte chunks. Unless the path contains .xhtml or .xml, the plaintext is
	 * written back over the input file.
	 */
	public static byte[] decryptSegmented(String inFileStr, String key) throws Exception {
		File in = new File(inFileStr);
		FileInputStream fin = new FileInputStream(in);

		byte[] fiv = new byte[16];

		byte[] contents = new byte[BLOCK_SIZE];
		// A CBC update can emit up to the input plus one held-back 16-byte block, 1040 bytes. 1024
		// + 256 = 1280 leaves room.
		byte[] destContents = new byte[BLOCK_SIZE + BLOCK_SIZE/4];

		byte[] keyByteArray = AesHelper.createAesKey(KEY_SIZE_BITS, key);

        int bytesRead = fin.read(fiv, 0, 16);

        // create the AES decrypter
        SecretKeySpec aesKey = new SecretKeySpec(keyByteArray, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        IvParameterSpec ips = new IvParameterSpec(fiv);
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ips);

		//A byte array buffer to hold the decrypted data
		int decrypted= 0;
		boolean continueReading = true;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			do {
				bytesRead = fin.read(contents, 0, BLOCK_SIZE);
				if (bytesRead == BLOCK_SIZE) {
					// Test to see if we're about to hit last block or if another block after
					if (fin.available() == 0 ) {
						// last block
						decrypted = aesCipher.doFinal(contents, 0, bytesRead, destContents);
						continueReading = false;
						// decrypted this loop iteration
					} else {
						decrypted = aesCipher.update(contents, 0, bytesRead, destContents);
					}

				} else if (bytesRead < BLOCK_SIZE && bytesRead > -1) {
					decrypted = aesCipher.doFinal(contents, 0, bytesRead, destContents);
				} else {
					// something odd happened, we can most likely can't maintain stream state here
					break;

				}
				byteArrayOutputStream.write(destContents, 0, decrypted);
				// if we read less than the buffer, we're all done and can safely break out
			} while (bytesRead == BLOCK_SIZE && continueReading ); // -1 returned when we run out of file
		} finally {
			fin.close();
		}

		try {
			File out = new File(inFileStr);
			if(!out.getPath().contains(".xhtml") && !out.getPath().contains(".xml")) {
				FileOutputStream fileOuputStream = new FileOutputStream(out.getPath());
				try {
					fileOuputStream.write(byteArrayOutputStream.toByteArray());
				} finally {
					fileOuputStream.close();
				}
			}
		} catch (Exception ex) {

		}

		return byteArrayOutputStream.toByteArray();
	}


	/**
	 * Helper async class for doing decryption "behid the scenes"
	 */
	static class AsyncDecryper extends AsyncTask<String, Integer, String> {
		String mEncryptedFile;
		String mDecrytedFile;
		String mDecryptionKey;
		/**
		 * Only a weak reference is held, so the task never keeps the activity alive. Every use
		 * checks get() first.
		 */
		WeakReference<MainActivity> mMainActivityWeakReference;
        int mBookGuid;


		AsyncDecryper(MainActivity mainActivity, int bookGuid) {
			mMainActivityWeakReference = new WeakReference<MainActivity>(mainActivity);
            mBookGuid = bookGuid;
		}

		@Override
		protected String doInBackground(String... params) {
            long timeStart =  System.currentTimeMillis();
			mEncryptedFile = params[0];
			mDecrytedFile = params[1];
			mDecryptionKey = params[2];

			boolean success = false;

			try {
				// This calls the instance method below, which streams to mDecrytedFile, not the
				// static byte-array version.
				success = decryptSegmented(true);
			} catch (Exception ex) {
				LogUtils.LOGE(DEBUG_TAG, "AsyncDecrypt error " + ex.getMessage());
                if(mMainActivityWeakReference.get() != null) {
                    mMainActivityWeakReference.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMainActivityWeakReference.get().showBookDecryptErrorDialog();
                        }
                    });
                }
			}

            long timeEnd =  System.currentTimeMillis();
            LogUtils.LOGD(DEBUG_TAG, "DECRYPT TIME " + (timeEnd - timeStart));
			// The path is returned only on success. On failure null is returned, so onPostExecute
			// launches the reader only for a finished file.
			return success ? mDecrytedFile : null;
		}


		@Override
		protected void onPostExecute(String decryptedFile) {
			if (decryptedFile != null) {
               if(mMainActivityWeakReference.get() != null) {
                   mMainActivityWeakReference.get().launchReader(decryptedFile, mBookGuid);
               }

			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
            if(mMainActivityWeakReference.get() != null) {
                // -1 is the sentinel that hides the progress display. Any other value is a
                // percentage.
                if (progress[0] == -1) {
                    mMainActivityWeakReference.get().hideProgress();
                } else {
                    mMainActivityWeakReference.get().showProgress(progress[0]);
                }
            }
		}

		private boolean decryptSegmented(boolean reportProgress) throws Exception {
			File in = new File(mEncryptedFile);
			FileInputStream fin = new FileInputStream(in);

			int bytesRead;
			byte[] fiv = new byte[16];

			byte[] contents = new byte[BLOCK_SIZE];
			byte[] destContents = new byte[BLOCK_SIZE + BLOCK_SIZE / 4];
			byte[] keyByteArray = AesHelper.createAesKey(KEY_SIZE_BITS, mDecryptionKey);

			bytesRead = fin.read(fiv, 0, 16);

			// create the AES decrypter
			SecretKeySpec aesKey = new SecretKeySpec(keyByteArray, "AES");
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			IvParameterSpec ips = new IvParameterSpec(fiv);
			aesCipher.init(Cipher.DECRYPT_MODE, aesKey, ips);

			File out = new File(mDecrytedFile);
			FileOutputStream fout = new FileOutputStream(out);

			// fileSize includes the 16-byte IV, which is never added to totalBytesRead. Reported
			// percentages therefore stay slightly under the true share.
			long fileSize = in.length();
			long totalBytesRead = 0;
			long blocksRead = 0;

			//A byte array buffer to hold the decrypted data
			int decrypted = 0;
			boolean continueReading = true;

			try {
				do {
					bytesRead = fin.read(contents, 0, BLOCK_SIZE);
					if (bytesRead == BLOCK_SIZE) {
						// Test to see if we're about to hit last block or if another block after
						if (fin.available() == 0) {
							// last block
							decrypted = aesCipher.doFinal(contents, 0, bytesRead, destContents);
							continueReading = false;
							// decrypted this loop iteration
						} else {
							decrypted = aesCipher.update(contents, 0, bytesRead, destContents);
						}

					} else if (bytesRead < BLOCK_SIZE && bytesRead > -1) {
						decrypted = aesCipher.doFinal(contents, 0, bytesRead, destContents);
					} else {
						// something odd happened, we can most likely can't maintain stream state here
						break;

					}
					fout.write(destContents, 0, decrypted);
					if (reportProgress) {
						totalBytesRead += bytesRead;
						blocksRead++;
						// Progress is published every 20 blocks, that is every 20480 bytes. For
						// example, 20480 of 102416 bytes gives 19.
						if (blocksRead % REPORT_BLOCKS_COUNT == 0) {
							// The multiply is done in long so large files do not overflow before the
							// division.
							int percentRead = (int) ((totalBytesRead * 100) / fileSize);
							publishProgress(percentRead);
						}
					}
					// if we read less than the buffer, we're all done and can safely break out
				} while (bytesRead == BLOCK_SIZE && continueReading); // -1 returned when we run out of file

				// communicate that we are finished
				publishProgress(-1);

				fout.flush();
			} finally {
				fout.close();
				fin.close();
			}

			return true;
		}
	}
}
