package com.easemob.businesslink.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background requests.
 */
public class ThreadPoolManager {
	private static ThreadPoolManager instance;
	private ExecutorService pool = Executors.newFixedThreadPool(5);

	public static synchronized ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}

	public void addTask(Runnable task) {
		pool.execute(task);
	}
}
