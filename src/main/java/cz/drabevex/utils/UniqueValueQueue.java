/*
 * Thread-safe FIFO queue that drops a value while an equal one is still waiting. It keeps a deque
 * for order, a set for membership and a semaphore with one permit per inserted value. add appends
 * and push prepends; tryPoll waits for a permit, then takes the head and frees that value to be
 * queued again.
 */
package cz.drabevex.utils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ensures one object is in the queue only once
 *
 * @param <T>
 */
public class UniqueValueQueue<T> {

	private final ReentrantLock access = new ReentrantLock();
	private final ArrayDeque<T> queue = new ArrayDeque<>();
	private final Set<T> queued = new HashSet<T>();
	private final Semaphore ready = new Semaphore(0);
	
	public void add(T value) {
		access.lock();
		try {
			if(!queued.contains(value)) {
				queue.add(value);
				queued.add(value);
				// The permit is released only after the value is inserted, so a waiting tryPoll
				// never finds the deque empty for its permit.
				ready.release();
			}
		} finally {
			access.unlock();
		}
	}

	public T tryPoll(long timeout, TimeUnit unit) throws InterruptedException {
		T ret = null;
		if(ready.tryAcquire(timeout, unit)) { 
			access.lock();
			try {
				ret = queue.poll();
				if(ret != null) queued.remove(ret);
			} finally {
				access.unlock();
			}
		}
		return ret;
	}
	
	/**
	 * Push front of the queue
	 */
	public void push(T value) {
		access.lock();
		try {
			if(!queued.contains(value)) {
				queue.push(value);
				queued.add(value);
				ready.release();
			}
		} finally {
			access.unlock();
		}
	}

	public boolean isEmpty() {
		access.lock();
		try {
			return queue.isEmpty();
		} finally {
			access.unlock();
		}
	}

}
