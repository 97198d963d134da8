/*
 * Headless fragment retained across configuration changes, so the LruCache in its public field
 * outlives the activity; onDestroy empties the cache and drops it.
 */
package com.belrarex.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

public class CacheRetainFragment extends Fragment {
    
    public static final String TAG = CacheRetainFragment.class.getName();
    
    public LruCache cache;
    
    /**
     * Finds the fragment by TAG and adds a new one only when none is found; commit is
     * asynchronous, so the lookup sees the new instance only after the transaction runs.
     */
    public static CacheRetainFragment getOrCreate(FragmentManager fm) {
        CacheRetainFragment result = (CacheRetainFragment) fm.findFragmentByTag(CacheRetainFragment.TAG);
        if (result == null) {
            result = new CacheRetainFragment();
            fm.beginTransaction().add(result, TAG).commit();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cache.evictAll();
        cache = null;
        super.onDestroy();
    }
    
    

}
