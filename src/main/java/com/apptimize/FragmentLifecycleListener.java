package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Lifecycle events of a fragment (typed Object so any fragment class fits). */
interface FragmentLifecycleListener {

    void onAttach(Object fragment, Activity activity);

    void onBound(Object fragment);

    void onDetach(Object fragment);

    void onRelease(Object fragment);

    void onViewAttached(Object fragment, View view);
}
