/*
 * Ring buffer of atomic slots in which head is the next slot to write and tail the next slot to
 * read. A write that brings head onto tail pushes tail one slot forward. offer and poll take the
 * write lock, while peek and isFull take the read lock.
 */
package project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Fixed-size ring buffer; when full, offering overwrites the oldest element.
*/
public class FixedSizeCircularArrayQueue<E> {

	private static final Logger log = LoggerFactory.getLogger("FixedSizeCircularArrayQueue");
	
	private final List<AtomicReference<E>> buffer;
	private final int size;
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	AtomicInteger head = new AtomicInteger();
	AtomicInteger tail = new AtomicInteger();

	public FixedSizeCircularArrayQueue(final int size) {
		this.size = size;
		buffer = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			buffer.add(new AtomicReference<>());
		}
	}

	public boolean offer(E e) {
		try {
			lock.writeLock().lock();
			this.buffer.get(head.get()).set(e);
			move(head);
			// With size 3, three offers fill slots 0 to 2 and bring head back to 0 onto tail, so
			// tail moves to 1.
			if (head.get() == tail.get()) {
				this.buffer.get(tail.get()).set(null);
				move(tail);
			}
			if (log.isTraceEnabled()) {
				log.trace("Offer:" + toString());
			}
			return true;
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void move(AtomicInteger pointer) {
		pointer.incrementAndGet();
		if (pointer.get() == size) {
			pointer.set(0);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < size; i++) {
			int t = tail.get();
			int h = head.get();
			// Shows tail as ~, head as >, slots between them as - and others as blank; it reads
			// the pointers without taking the lock.
			sb.append(i == t ? "~" : i == h ? ">" : (h > t && i > t && i < h) || (h < t && (i > t || i < h)) ? "-" : " ");
		}
		sb.append("]");
		return sb.toString();
	}

	public E poll() {
		try {
			lock.writeLock().lock();
			int t = tail.get();
			E result = this.buffer.get(t).get();
			this.buffer.get(t).set(null);
			// When tail has reached head, tail stays put; the slot there is still returned and
			// cleared.
			if (t != head.get()) {
				move(tail);//do not move tail to itself either (in case of empty buffer)
			}
			if (log.isTraceEnabled()) {
				log.trace(" Poll:" + toString());
			}
			return result;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public E peek() {
		try {
			lock.readLock().lock();
			int t = tail.get();
			return this.buffer.get(t).get();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public boolean isFull(){
		try {
			lock.readLock().lock();
			int t = tail.get();
			int h = head.get();
			// Full means head sits one slot behind tail, wrapping at the end.
			return (h+1 == t) || (t==0 && h == size-1);
		} finally {
			lock.readLock().unlock();
		}
		
	}
}
