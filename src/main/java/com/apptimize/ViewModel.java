package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** A bound view of the tree. */
public interface ViewModel extends Observable {

    void refresh();

    void rebind(Observable parent, Integer index);

    void freeze();

    void update();

    void rebuildChildren();

    void collectDescendants(Set<Observable> observables);

    /** A tracked setter of the view was called by the app. */
    void onInvoked(MethodFinder property, Method method);

    void runStartActions();

    void runEndActions();
}
