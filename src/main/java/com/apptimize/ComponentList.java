package com.apptimize;

import java.util.ArrayList;

/**
 * A list of components which starts out holding the root component.
 */
class ComponentList extends ArrayList<ViewKey> {

    final ViewKey rootComponent;

    final FragmentTracker tracker;

    ComponentList(FragmentTracker tracker, ViewKey rootComponent) {
        super();
        this.tracker = tracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }

}
