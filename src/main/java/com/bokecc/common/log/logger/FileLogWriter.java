/*
 * Appends log lines to a file named bokecc under LogConfig.logPath from one background Looper
 * thread, held in a lazily created singleton. The constructor starts that thread, waits until its
 * handler exists and queues an open; enqueue and shutdown post messages that the handler runs one
 * at a time on that thread, so the open completes before later writes and file I/O stays off the
 * callers' threads. Shutdown quits the looper, after which run closes the writer and clears the
 * handler, so later enqueue calls are dropped.
 */
package com.bokecc.common.log.logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bokecc.common.log.LogConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

class FileLogWriter {

	/**
	 * 3145728 is 3 × 1024 × 1024; the size is checked only when the file is opened, so a file of
	 * 3,200,000 bytes is replaced by an empty one at the next open.
	 */
	private final static int MAX_FILE_BYTES = 3145728;// 3M
	private final static String THREAD_NAME = "com.bokecc.loggerWriter";

	private static volatile FileLogWriter instance;

	private WriterThread writerThread;

	private FileLogWriter() {
		writerThread = new WriterThread(THREAD_NAME);
		writerThread.start();
		// The handler is created inside run(), so without this wait getHandler() could still
		// return null here.
		writerThread.awaitReady();
		writerThread.getHandler().sendOpen();
	}

	public static FileLogWriter getInstance() {
		if (null == instance) {
			synchronized (FileLogWriter.class) {
				if (null == instance) {
					instance = new FileLogWriter();
				}
			}
		}
		return instance;
	}

	protected void open() {
		writerThread.getHandler().sendOpen();
	}

	protected void enqueue(final String content) {
		final WriterHandler handler = writerThread.getHandler();
		if (null != handler) {
			handler.sendWrite(content);
		}
	}

	/**
	 * True only once the thread is looping and the open step created both writers; an open that
	 * failed leaves fileWriter null.
	 */
	protected boolean isReady() {
		if (null == writerThread) {
			return false;
		}
		if (!writerThread.ready) {
			return false;
		}
		if (null == writerThread.fileWriter) {
			return false;
		}
		if (null == writerThread.bufferedWriter) {
			return false;
		}
		return true;
	}

	protected void shutdown() {
		final WriterHandler handler = writerThread.getHandler();
		if (null != handler) {
			handler.shutdown();
		}
	}

	private static class WriterHandler extends Handler {
		private final static int MSG_OPEN = 0;
		private final static int MSG_WRITE = 1;
		private final static int MSG_SHUTDOWN = 2;

		/**
		 * handleMessage returns without action once this referent has been cleared.
		 */
		private WeakReference<WriterThread> threadRef;

		WriterHandler(final WriterThread writerThread) {
			threadRef = new WeakReference<WriterThread>(writerThread);
		}

		void sendOpen() {
			sendMessage(obtainMessage(MSG_OPEN));
		}

		@Override
		public void handleMessage(final Message msg) {
			final WriterThread writerThread = threadRef.get();
			if (null == writerThread) {
				return;
			}
			switch (msg.what) {
			case MSG_OPEN:
				writerThread.openFile();
				break;
			case MSG_WRITE:
				writerThread.write((String) msg.obj);
				break;
			case MSG_SHUTDOWN:
				writerThread.shutdown();
				break;
			}
		}

		void shutdown() {
			sendMessage(obtainMessage(MSG_SHUTDOWN));
		}

		void sendWrite(String content) {
			sendMessage(obtainMessage(MSG_WRITE, 0, 0, content));
		}
	}

	private static class WriterThread extends Thread {

		private WriterHandler handler;
		private FileWriter fileWriter;
		private BufferedWriter bufferedWriter;
		private final Object lock = new Object();
		private boolean ready = false;

		WriterThread(final String name) {
			super(name);
		}

		// Opens the log file for appending, recreating it once it exceeds the size limit.
		private void openFile() {
			try {
				final File logBaseDir = new File(LogConfig.logPath);
				if (!logBaseDir.exists()) {
					// mkdir creates only the last directory level; if the parent is missing the
					// check below returns with no writers, and write then drops content.
					logBaseDir.mkdir();
				}
				if (!logBaseDir.exists()) {
					return;
				}
				final File logFile = new File(logBaseDir, "bokecc");
				if (logFile.exists()) {
					if (logFile.length() > MAX_FILE_BYTES) {
						logFile.delete();
						logFile.createNewFile();
					}
				} else {
					logFile.createNewFile();
				}
				// Append mode keeps lines from earlier sessions until the size limit triggers a
				// recreate.
				fileWriter = new FileWriter(logFile, true);
				bufferedWriter = new BufferedWriter(fileWriter);
			} catch (IOException e) {
				e.printStackTrace();
				fileWriter = null;
			}
		}

		private void release() {
			handler = null;
			try {
				if (null != fileWriter) {
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Blocks until run() has prepared the looper and created the handler.
		private void awaitReady() {
			synchronized (lock) {
				while (!ready) {
					try {
						lock.wait();
					} catch (InterruptedException pe) {
					}
				}
			}
		}

		private void shutdown() {
			// Runs on the writer thread via MSG_SHUTDOWN, so myLooper() is this thread's looper,
			// and quitting it ends Looper.loop() in run.
			final Looper looper = Looper.myLooper();
			if (null != looper) {
				looper.quit();
			}
		}

		private void write(final String content) {
			try {
				if (null != bufferedWriter) {
					bufferedWriter.write(content);
					bufferedWriter.newLine();
					// Flushing each line puts it in the file right away instead of leaving it in
					// the buffer.
					bufferedWriter.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		WriterHandler getHandler() {
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new WriterHandler(this);
			// ready is set and notified under the same lock awaitReady waits on, so the waiting
			// constructor wakes only after handler is assigned.
			synchronized (lock) {
				ready = true;
				lock.notify();
			}
			Looper.loop();
			release();
			ready = false;
		}
	}

}
