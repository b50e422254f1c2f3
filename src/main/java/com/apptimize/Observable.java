package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** A node of the bound view tree, seen from its children. */
public interface Observable {

    BindingState getState();

    /** The key path from the top down to this node; a new list the caller may extend. */
    List<ViewKey> getViewKeys();

    JSONObject toJson();

    void updateChildren(boolean propagate, Set<Observable> descendants);
}
