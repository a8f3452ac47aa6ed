/*
 * Keeps objects in memory keyed by URI, using a hash table for lookup and a vector that records
 * insertion order and time for eviction. Every public method is synchronized, so the two
 * structures always change together under the instance lock. Because entries are appended as they
 * arrive, the front of the vector is always the oldest entry, and both eviction methods remove
 * from there. An existing key is never replaced.
 */
package com.quatezo.switcher.android.network;

import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public class CachingManager {
	class CacheItem {
		String uri;
		/**
		 * Insertion time from System.currentTimeMillis, so dates rise along the vector.
		 */
		long date;
		
		public CacheItem(String uri, long date) {
			this.uri = uri;
			this.date = date;
		}
	}
	
	Vector<CacheItem> cacheVector = new Vector<CacheItem>();
	Hashtable<String, Object> objectsMap = new Hashtable<String, Object>();
	
	public synchronized void putObject(String uri, Object object) {
		// The first put for a URI wins; later puts leave its object, time and position unchanged,
		// so a repeated put does not refresh an entry.
		if (uri == null || objectsMap.containsKey(uri) || object == null) {
			return;
		}
		
		objectsMap.put(uri, object);
		cacheVector.add(new CacheItem(uri, System.currentTimeMillis()));
	}
	
	public synchronized void putObjectAndClearByDate(String uri, Object object, long expirationDate) {
		putObject(uri, object);
		clearExpired(expirationDate);
	}
	
	public synchronized void putObjectAndClearByCount(String uri, Object object, int maxCount) {
		Log.d(this.getClass().getName(), "Adding object to cache: " + uri);
		putObject(uri, object);
		clearOld(maxCount);
	}
	
	public synchronized Object getObject(String uri) {
		Object object = objectsMap.get(uri);
		if (object != null) {
			Log.d(this.getClass().getName(), "Uri: '" + uri + "' was loaded from cache");
		}
		return object;
	}
	
	/**
	 * expirationDate is an absolute millisecond time; scanning stops at the first entry that is
	 * not older, which relies on the vector's time order. For example, entries at 100, 200 and 300
	 * with a cutoff of 250 lose the first two.
	 */
	public synchronized void clearExpired(long expirationDate) {
		while (cacheVector.size() > 0) {
			CacheItem item = cacheVector.elementAt(0);
			if (item.date < expirationDate) {
				cacheVector.remove(0);
				objectsMap.remove(item.uri);
				Log.d(this.getClass().getName(), "Removing object from cache (expired): " + item.uri);
			} else {
				break;
			}
		}
	}
	
	public synchronized void clearOld(int maxCount) {
		// Drop the oldest entries until at most maxCount remain
		int removeCount = cacheVector.size() - maxCount;
		for (int i = 0; i < removeCount && cacheVector.size() > 0; i++) {
			CacheItem item = cacheVector.get(0);
			cacheVector.remove(0);
			objectsMap.remove(item.uri);
			Log.d(this.getClass().getName(), "Removing object from cache (by count): " + item.uri);
		}
	}
	
	public synchronized void reset() {
		objectsMap.clear();
		cacheVector.clear();
	}
}
