/*
 * Wraps a caller-supplied Map with a size cap and blocking lookups, guarding map access with this
 * object's monitor. put records insertion order in containQueue and evicts the oldest keys once
 * the size exceeds MAX, then calls notifyAll. bolckGet pushes a missing key onto requestStack and
 * waits until some put supplies it, so a producer can learn what to load through bolckTake or
 * takeRequest. putRequest likewise wakes threads blocked in bolckTake.
 */
package com.android.util.blockcollections;

import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.ThreadUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 阻塞"Map"，该类在 <code>Map</code> 的基础上封装添加了阻塞线程的操作。你可以选择 <code>Map</code>的具体类型。
 *
 * @param <K> key参数
 * @param <V> value参数
 */
public class BlockMap<K,V> implements Serializable,Map<K,V>{
	private static final long serialVersionUID = 2631809505194368556L;
	private final Map<K,V> map;
	/**
	 * Keys that callers are waiting for, newest on top, each held at most once.
	 */
	private final RequestStack<K> requestStack=new RequestStack<K>();
	/**
	 * Keys in insertion order; putting a key again moves it to the tail.
	 */
	private final ConcurrentLinkedQueue<K> containQueue=new ConcurrentLinkedQueue<K>();
	private final int MAX;
	
	/**
	 * A null map throws NullPointerException and a max of zero or less throws
	 * IllegalArgumentException; either aborts construction.
	 */
	public BlockMap(Map<K,V> map,int max){
		if(map==null){
			throw new NullPointerException("The map is null");
		}
		this.map=map;
		MAX=max;
		if(max<=0){
			throw new IllegalArgumentException("Max number must be more than zero");
		}
	}
	
	@Override
	public void clear() {
		synchronized(this){
			map.clear();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		synchronized(this){
			return map.containsKey(key);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		synchronized(this){
			return map.containsValue(value);
		}
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		synchronized(this){
			return map.entrySet();
		}
	}

	@Override
	public V get(Object key) {
		synchronized(this){
			return map.get(key);
		}
	}

	public void putRequest(K item){
		requestStack.push(item);
		synchronized(this){
			notifyAll();
		}
	}
	public boolean hasRequest(){
		return !requestStack.empty();
	}

	public synchronized K takeRequest(){
		return requestStack.empty()?null:requestStack.pop();
	}

	public K[] peekRequsets(K[] array){
		return requestStack.toArray(array);
	}

	/**
	 * 阻塞获取"Map"内的一项请求。
	 * @return 最近放入的请求
	 */
	public synchronized K bolckTake(){
		// Rechecks after each wake because notifyAll wakes every waiter; interrupts are swallowed,
		// so the thread keeps waiting.
		while(requestStack.empty()){
			try{
				wait();
			}catch(InterruptedException e){}
		}
		return requestStack.pop();
	}
	
	/**
	 * 阻塞获取"Map"内的一项数据
	 * @param key
	 * @return 如果Map内的数据为空或者无法满足，则阻塞获取，线程会阻塞，并收录该项。
	 */
	public synchronized V bolckGet(K key){
		V temp=map.get(key);
		// A null value counts as absent. Each round re-pushes the key, which push keeps unique,
		// and wakes bolckTake callers. It then waits, releasing the monitor so put can run.
		while(temp==null){
			requestStack.push(key);
			notifyAll();
			try {
				wait();
			} catch (InterruptedException e) {
			}
			temp=map.get(key);
		}
		// Clears the request whether or not a producer already popped it.
		requestStack.remove(key);
		return temp;
	}

	@Override
	public boolean isEmpty() {
		synchronized(this){
			return map.isEmpty();
		}
	}

	@Override
	public Set<K> keySet() {
		synchronized(this){
			return map.keySet();
		}
	}

	/**
	 * 插入 <code>key</code> 及其对应的 <code>value</code> 。
	 * 注意：当插入后的“Map”个数大于最大值的时候，“Map”里最先（最早的）元素将被自动删除。
	 */
	@Override
	public V put(K key, V value) {
		V temp;
		synchronized(this){
			temp=map.put(key, value);
			// Moves the key to the queue tail. With MAX 2, putting a, b and c leaves the queue as
			// a, b, c with size 3, so a is polled and removed.
			containQueue.remove(key);
			containQueue.add(key);
			while(map.size()>MAX){
				removeOldestOne();
			}
		}
		synchronized(this){
			notifyAll();
		}
		return temp;
	}
	@Override
	public void putAll(Map<? extends K, ? extends V> srcMap) {
		synchronized(this){
			Iterator<? extends java.util.Map.Entry<? extends K, ? extends V>> i=srcMap.entrySet().iterator();
			while (i.hasNext()) {
				java.util.Map.Entry<? extends K, ? extends V> e=i.next();
				// Each put locks reentrantly and notifies; the outer lock keeps the whole batch in
				// one piece as seen by other threads.
				put(e.getKey(),e.getValue());
			}
		}
		synchronized(this){
			notifyAll();
		}
	}

	@Override
	public V remove(Object key) {
		synchronized(this){
			return map.remove(key);
		}
	}

	@Override
	public int size() {
		synchronized(this){
			return map.size();
		}
	}

	@Override
	public Collection<V> values() {
		synchronized(this){
			return map.values();
		}
	}
	private void removeOldestOne(){
		synchronized(this){
			K key=containQueue.poll();
			if(key!=null){
				map.remove(key);
			}
		}
	}
	/**
	 * Demo: one thread puts keys 0 to 9 with pauses. The readers for 5 and 7 return once those
	 * keys arrive, while the reader for 15 stays blocked.
	 */
	public static void main(String[] args) {
		final HashMap<Integer, String> hashmap=new HashMap<>();
		final BlockMap<Integer, String> map=new BlockMap<Integer, String>(hashmap,50);
		new Thread(){
			@Override
			public void run() 
			{
				for(int i=0;i<10;i++){
					map.put(i, "I am "+i);
					ThreadUtil.sleepWithOutException(500);
				}
			}
			
		}.start();
		new Thread(){
			@Override
			public void run() 
			{
				Debugger.print("Trying to get 5 in map...");
				Debugger.print("Get Value in map :"+map.bolckGet(5));
			}
			
		}.start();
		new Thread(){
			@Override
			public void run() 
			{
				Debugger.print("Trying to get 15 in map...");
				Debugger.print("Get Value in map :"+map.bolckGet(15));
			}
			
		}.start();
		new Thread(){
			@Override
			public void run() 
			{
				Debugger.print("Trying to get 7 in map...");
				Debugger.print("Get Value in map :"+map.bolckGet(7));
			}
			
		}.start();
	}
}
