/*
 * Applies a simple-stack navigation change to the fragments in one container. Each key has at most
 * one fragment, found by the tag key.describe(). A first pass over the previous keys removes the
 * fragments of keys that left the stack and detaches the rest. A second pass attaches or creates
 * only the top key's fragment. Everything goes into one transaction, animated by layout direction
 * and navigation direction and committed synchronously, so the fragment manager matches the new
 * state when changeState returns.
 */
package com.cyvitia.storage.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cyvitia.storage.R;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.util.LocaleHelper;
import com.zhuinden.simplestack.StateChange;

import java.util.List;

public class FragmentStateChanger {
    private FragmentManager fragmentManager;
    /**
     * The view ID that every newly created fragment is added to.
     */
    private int containerId;

    public FragmentStateChanger(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void changeState(StateChange stateChange) {
        // commitNow rejects transactions added to the back stack, so disallowing it here keeps the
        // final commit valid. Back navigation comes from the key history instead.
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().disallowAddToBackStack();

        // In right-to-left layouts the slide resources are swapped, so a forward move still slides
        // away from the reading direction.
        if(LocaleHelper.isRightToLeft()){
            setAnimations(stateChange, fragmentTransaction, R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                    R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }else {
            setAnimations(stateChange, fragmentTransaction, R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        List previousKeys = stateChange.getPreviousState();
        List newKeys = stateChange.getNewState();
        // The raw list is cast without a check, so a key that is not a BaseKey fails here with
        // ClassCastException.
        for (BaseKey key : (List<BaseKey>) previousKeys) {
            Fragment fragment = fragmentManager.findFragmentByTag(key.describe());
            if (fragment != null) {
                // contains uses equals, so key equality decides what is kept. For example,
                // previous [A, B] and new [A, C] remove B's fragment and detach A's.
                if (!newKeys.contains(key)) {
                    fragmentTransaction.remove(fragment);
                } else {
                    if (!fragment.isDetached()) {
                        fragmentTransaction.detach(fragment);
                    }
                }
            }
        }
        // Second pass: only the key equal to stateChange.topNewState() is attached or created. Fragments of
        // all other keys are detached if they are attached.
        for (BaseKey newKey : (List<BaseKey>) newKeys) {
            Fragment fragment = fragmentManager.findFragmentByTag(newKey.describe());
            if (newKey.equals(stateChange.topNewState())) {
                if (fragment != null) {
                    if (fragment.isDetached()) {
                        fragmentTransaction.attach(fragment);
                    }
                } else {
                    // The new fragment is tagged with describe(), which lets later state changes
                    // find it with findFragmentByTag.
                    BaseFragment newFragment = newKey.toFragment();
                    fragmentTransaction.add(containerId, newFragment, newKey.describe());
                }
            } else {
                if (fragment != null && !fragment.isDetached()) {
                    fragmentTransaction.detach(fragment);
                }
            }
        }

        // Runs synchronously, so a second changeState call sees the fragments this one added or
        // removed.
        fragmentTransaction.commitNow();
    }

    /**
     * Parameter names describe the left-to-right case; the right-to-left call passes mirrored
     * resources in the same slots. Any getDirection() value other than 1 or -1 sets no animation.
     */
    private void setAnimations(StateChange stateChange, FragmentTransaction fragmentTransaction, int slideInFromRight, int slideOutToLeft, int slideInFromLeft, int slideOutToRight) {
        if(stateChange.getDirection() == StateChange.FORWARD){ // new screen is added
            fragmentTransaction.setCustomAnimations(slideInFromRight, slideOutToLeft, slideInFromRight, slideOutToLeft);
        }else if(stateChange.getDirection() == StateChange.BACKWARD) { // screen is navigated back
            fragmentTransaction.setCustomAnimations(slideInFromLeft, slideOutToRight, slideInFromLeft, slideOutToRight);
        }
    }
}
