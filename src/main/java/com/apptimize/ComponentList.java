package com.apptimize;

import java.util.ArrayList;

/**
 * A list of components which starts out holding the root component.
 */
class ComponentList extends ArrayList<ViewKey> {

    final ViewKey rootComponent;

    final FragmentTracker outer;

    ComponentList(FragmentTracker outer, ViewKey rootComponent) {
        super();
        this.outer = outer;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }

}
