/*
 * ViewPager calls instantiateItem and destroyItem, which queue their work on one transaction
 * opened lazily and shared between them; finishUpdate then commits it and runs it at once.
 * setPrimaryItem tracks the page in front, so that only this page's options menu is visible.
 * Subclasses supply getItem and may override getItemId, whose ids must stay stable per page
 * because each page's tag is built from them.
 */
package com.quatezo.switcher.android.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are android.app.Fragment instances. Each page is added once under
 * the tag makeFragmentName(pager id, getItemId(position)) and then only detached and attached
 * again, so it can be found by that tag.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Null when nothing is pending; opened by the first instantiateItem or destroyItem of an
     * update and cleared in finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Returns a new fragment for the given position.
     */
    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    /**
     * Example: pager view id 5 and item id 2 give "android:switcher:5:2".
     */
    static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), getItemId(position));
        // Found when the page was detached by an earlier destroyItem and is still held by the
        // manager.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            // Pages start with their menu hidden until setPrimaryItem picks one.
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager under its tag, so instantiateItem can attach it
        // again instead of calling getItem.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss lets the commit go through even after the activity's state was
            // saved, at the cost of that change possibly being lost.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Running the transaction now creates the fragments' views before ViewPager calls
            // isViewFromObject.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A fragment's view stays null until it is created, so before then no view matches.
        return ((Fragment) object).getView() == view;
    }
}
