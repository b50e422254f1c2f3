package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows fragments so that a fragment's root view is keyed by the fragment (class and page position) rather than
 * by its place in the view tree: its node then resolves its state, and starts its key path, at the fragment's key.
 */
class FragmentTracker {

    final FragmentStates fragmentStates = new FragmentStates();
    final Map<Object, Boolean> fragmentVisibility = new WeakHashMap<Object, Boolean>();
    /** When true a fragment's root is keyed by the fragment only while the fragment is visible. */
    final boolean visibilityRequired;
    final PageRegistry pageRegistry = new PageRegistry();
    private final Binder binder;
    private final Map<View, ViewKey> targets = new WeakHashMap<View, ViewKey>();
    private final FragmentLifecycleListener listener = new ViewEventForwarder(this, null);
    private final Map<Activity, Boolean> watched = new WeakHashMap<Activity, Boolean>();

    FragmentTracker(Binder binder, boolean visibilityRequired) {
        this.binder = binder;
        this.visibilityRequired = visibilityRequired;
        binder.fragments = this;
    }

    /** Where fragment lifecycle events are reported. */
    FragmentLifecycleListener getListener() {
        return listener;
    }

    /** Follows the platform fragments of the activity (API 26 and later). */
    void watch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && watched.put(activity, Boolean.TRUE) == null) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new Callbacks(), true);
        }
    }

    ViewKey resolveTarget(Object fragment, View root, Integer pageAdapterPosition) {
        return ViewKeyFactory.create(fragment.getClass(), null, pageAdapterPosition);
    }

    ViewBinding newBinding(View view, ViewBinding parent, Integer index) {
        return new TargetBinding(view, parent, index);
    }

    /** Keys the root view by target (none when null) and updates its node. */
    void setTarget(ViewKey target, View root) {
        if (target == null) {
            targets.remove(root);
        } else {
            targets.put(root, target);
        }
        ViewModel model = binder.getModel(root);
        if (model != null) {
            model.update();
        }
    }

    /** Remembers the page position of a fragment that is not shown. */
    void recordPosition(Object fragment, Integer pageAdapterPosition) {
        pageRegistry.current().record(fragment, pageAdapterPosition);
    }

    void attach(Object fragment, Activity activity) {
        pageRegistry.attach(activity);
        fragmentStates.update(fragment);
    }

    void detach(Object fragment) {
        fragmentStates.remove(fragment);
        fragmentVisibility.remove(fragment);
    }

    void release(Object fragment) {
        pageRegistry.current().remove(fragment);
    }

    void postPageUpdate(Object fragment, View root, Integer pageAdapterPosition) {
        binder.getEventDispatcher().postToView(root,
                new FragmentPageRunnable(this, fragment, root, pageAdapterPosition));
    }

    /** The fragments seen alive. */
    static class FragmentStates {
        private final Map<Object, Boolean> live = new WeakHashMap<Object, Boolean>();

        void update(Object fragment) {
            live.put(fragment, Boolean.TRUE);
        }

        void remove(Object fragment) {
            live.remove(fragment);
        }
    }

    /** Page positions of fragments, per activity. */
    static class PageRegistry {
        private final Map<Activity, Pages> byActivity = new WeakHashMap<Activity, Pages>();
        private Pages current = new Pages();

        void attach(Activity activity) {
            Pages pages = byActivity.get(activity);
            if (pages == null) {
                pages = new Pages();
                byActivity.put(activity, pages);
            }
            current = pages;
        }

        Pages current() {
            return current;
        }
    }

    static class Pages {
        private final Map<Object, Integer> positions = new WeakHashMap<Object, Integer>();

        Integer lookup(Object fragment) {
            return positions.get(fragment);
        }

        void record(Object fragment, Integer position) {
            positions.put(fragment, position);
        }

        void remove(Object fragment) {
            positions.remove(fragment);
        }
    }

    /** A node whose view may be a fragment's root: then it is keyed by the fragment. */
    class TargetBinding extends ViewBinding {

        TargetBinding(View view, Observable parent, Integer index) {
            super(view, parent, index, binder);
        }

        @Override
        protected ViewKey createViewKey(View view) {
            ViewKey target = targets.get(view);
            return target != null ? target : super.createViewKey(view);
        }

        @Override
        public List<ViewKey> getViewKeys() {
            View view = getViewRef().get();
            ViewKey target = view == null ? null : targets.get(view);
            return target != null ? new ComponentList(FragmentTracker.this, target) : super.getViewKeys();
        }
    }

    /** Reports the platform fragment callbacks to the listener; resumed/paused give the visibility. */
    @SuppressWarnings("deprecation")
    class Callbacks extends FragmentManager.FragmentLifecycleCallbacks {

        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
            listener.onAttach(f, f.getActivity());
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            listener.onViewAttached(f, v);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            fragmentVisibility.put(f, Boolean.TRUE);
            listener.onViewAttached(f, f.getView());
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            fragmentVisibility.put(f, Boolean.FALSE);
            listener.onViewAttached(f, f.getView());
        }

        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
            listener.onDetach(f);
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            listener.onRelease(f);
        }
    }
}
