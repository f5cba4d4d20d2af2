package proj.core;

import java.util.LinkedList;

import proj.debug.Logger;

/**
 * A fixed set of worker threads taking queued tasks and calling process(). Tasks may be put while
 * the pool runs (a task can re-queue itself); close() stops the workers once their current task
 * returns.
 */
public class ThreadPool<T extends Processible> {

	private int maxThreads;
	private Logger logger;
	private LinkedList<T> queue;
	private boolean running;
	private boolean closed;
	private int threadCount;

	public ThreadPool(int maxThreads, Logger logger) {
		this.maxThreads = maxThreads;
		this.logger = logger;
	}

	public synchronized void init() {
		queue = new LinkedList<T>();
		running = false;
		closed = false;
		threadCount = 0;
	}

	public synchronized void put(T task) {
		if (closed) {
			logger.warn("pool closed, drop task:" + task);
			return;
		}
		queue.add(task);
		notifyAll();
	}

	// starts maxThreads workers
	public synchronized void start() {
		running = true;
		for (int i = 0; i < maxThreads; i++) {
			addThread();
		}
	}

	// one more worker, used when a worker may stay blocked in its task
	public synchronized void addThread() {
		if (!running || closed) {
			return;
		}
		Thread t = new Thread(new Worker(), "pool-worker-" + (++threadCount));
		t.setDaemon(true);
		t.start();
	}

	public synchronized void close() {
		closed = true;
		queue.clear();
		notifyAll();
	}

	private synchronized T take() throws InterruptedException {
		while (queue.isEmpty() && !closed) {
			wait();
		}
		return closed ? null : queue.removeFirst();
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			try {
				T task;
				while ((task = take()) != null) {
					try {
						task.process();
					} catch (RuntimeException e) {
						logger.error("task " + task + " failed:" + e);
					}
				}
			} catch (InterruptedException e) {
				logger.warn("pool worker interrupted");
			}
		}
	}
}
