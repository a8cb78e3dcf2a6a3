/*
 * Resends stored payment records one file at a time from the tbg_payment folder next to the app's
 * files directory. The first line of a file is handed to RePostPaymentTask. On success the folder
 * is scanned again at once. On failure, or after deleting an empty file, the scan repeats in 30
 * seconds through the handler. isRuning stops checkFileDir from starting a second loop while one
 * is active, and onDestory cancels a pending scan and drops the shared instance.
 */
package com.cytalor.platform.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.http.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheckBillingHandler {
	private Context context;
	private boolean isRuning;
	/**
	 * Handler() binds to the looper of the thread that creates this object, so r runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private static CheckBillingHandler instance;

	Runnable r = new Runnable() {
		@Override
		public void run() {

			getFileDir();
		}
	};

	public CheckBillingHandler(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the first caller's context for the instance's whole lifetime and ignores contexts
	 * passed later.
	 */
	public static CheckBillingHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CheckBillingHandler(context);
		}
		return instance;

	}

	public void checkFileDir() {
		if (!isRuning) {
			isRuning = true;
			getFileDir();
		}
	}

	private void getFileDir() {

		LogHelp.i("getFileDir");
		// The parent of getFilesDir() is the app's data directory, so the folder sits directly
		// inside it.
		String dirPath = context.getFilesDir().getParent() + File.separator
				+ "tbg_payment";
		File file = new File(dirPath);
		if (file.isDirectory()) {
			File[] fileArray = file.listFiles();
			int index = 0;
			if (fileArray != null && fileArray.length != 0) {
				// Only the first entry from listFiles is handled in each pass. listFiles promises
				// no order, so which file goes first is not fixed.
				String s = readFileData(fileArray[index].getName());
				if (TextUtils.isEmpty(s)) {
					fileArray[index].delete();
					if (fileArray.length > 0) {
						mHandler.postDelayed(r, 30 * 1000);
					} else {
						isRuning = false;

					}

				} else {
					new RePostPaymentTask(context,
							new RePostPaymentTask.OnPostListener() {
								@Override
								public void onPostResult(boolean result,
										int status) {
									if (!result) {
										mHandler.postDelayed(r, 30 * 1000);
									} else {
										mHandler.removeCallbacks(r);
										getFileDir();
									}
								}
							}, s, fileArray[index]).execute();

				}
			} else {
				isRuning = false;
			}
		} else {
			isRuning = false;

		}
	}

	public String readFileData(String fileName) {
		String dirPath = context.getFilesDir().getParent() + File.separator
				+ "tbg_payment" + File.separator + fileName;

		String s = "";
		try {
			// Opens the file in mode rwd, so write access is needed even though only the first
			// line is read. A read error is logged and returns an empty string, and an empty file
			// makes readLine return null; getFileDir deletes the file in both cases.
			RandomAccessFile f = new RandomAccessFile(new File(dirPath), "rwd");
			s = f.readLine();
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Cancels a pending scan and clears the singleton, so the next getInstance builds a new
	 * handler with a new context.
	 */
	public void onDestory() {
		mHandler.removeCallbacks(r);
		instance = null;
	}
}
