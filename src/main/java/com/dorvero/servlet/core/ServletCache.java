/*
 * Stores byte arrays as files in one directory, named by key, and uses each file's modification
 * time as its expiry time. A minimum-priority thread started by start deletes expired files once
 * per CHECK_TIME until stop interrupts it. get and put are synchronized on the instance; dropAll
 * and the sweep are not.
 */
package com.dorvero.servlet.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class ServletCache implements Runnable {

	public ServletCache(File dir) {
		this.dir = dir;
	}

	/**
	 * Starts at most one sweep thread; later calls do nothing while it runs.
	 */
	synchronized void start() {
		if (th == null) {
			th = new Thread(this);
			th.setPriority(Thread.MIN_PRIORITY);
			th.start();
		}
	}

	/**
	 * If the interrupt arrives during a scan, the next sleep throws at once and the loop exits.
	 */
	synchronized void stop() {
		if (th != null) {
			th.interrupt();
			th = null;
		}
	}

	boolean stopped = false;

	Thread th;

	public synchronized byte[] get(String hash) {
		File f = new File(dir, hash);
		if (!f.exists()) {
			return null;
		}
		// An expired file counts as a miss but stays on disk until the sweep or the next put.
		if (f.lastModified() < System.currentTimeMillis()) {
			return null;
		}
		byte[] data = null;
		InputStream fis = null;
		try {
			fis = new FileInputStream(f);
			int len = fis.available();
			data = new byte[len];
			fis.read(data, 0, len);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public synchronized void put(String hash, byte[] data, long expiration) {
		File f = new File(dir, hash);
		FileOutputStream fos = null;
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(f);
			fos.write(data, 0, data.length);
			fos.close();
			// Set after close, because writing would otherwise leave the timestamp at the write
			// time rather than at the expiry.
			f.setLastModified(System.currentTimeMillis() + expiration);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes regular files only; subdirectories are kept.
	 */
	public void dropAll() {
		String[] files = dir.list();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = new File(dir, files[i]);
			if (f.exists() && !f.isDirectory()) {
				f.delete();
			}
		}
	}

	public void run() {
		System.out.println("Cache " + dir.getAbsolutePath() + " thread started");
		while (true) {
			try {
				Thread.sleep(CHECK_TIME);
				long t0 = System.currentTimeMillis();
				File[] files = dir.listFiles();
				int cnt = 0;
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					try {
						if (file.isDirectory()) {
							continue;
						}
						if (file.lastModified() < System.currentTimeMillis()) {
							if (file.delete()) {
								cnt++;
							}
						}
					} catch (Exception ex) {
					}
				}
				System.out.println("Cache clean takes ="
						+ ((System.currentTimeMillis() - t0) / 1000.0) + " sec, " + cnt + " deleted");
			} catch (InterruptedException e) {
				System.out.println("Cache " + dir.getAbsolutePath() + " thread exit");
				break;
			}
		}
	}

	private File dir;
	/**
	 * One hour, 3600000 ms.
	 */
	public static final long CHECK_TIME = 1000 * CachedServlet.HOUR;
}
