package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Binds an activity's views into a tree of ViewModels (one per view, kept while the view lives) and is the top
 * of that tree: it holds the BindingState the tree resolves its states from. As an activity hook it binds each
 * resumed activity and runs the nodes' start actions, and their end actions when the activity pauses.
 * Everything that touches views runs on the UI thread inside the ActivityEventDispatcher.
 */
public class Binder implements NodeOwner, Observable, ActivityLifecycleCallbacks {

    private final ActivityEventDispatcher dispatcher;
    private final BindingRegistry registry;
    private final ActionQueue actionQueue;
    private final Map<View, ViewModel> models = new WeakHashMap<View, ViewModel>();
    private BindingState state = BindingState.empty();
    private ViewModel root;
    FragmentTracker fragments;

    public Binder(ActivityEventDispatcher dispatcher, BindingRegistry registry) {
        this.dispatcher = dispatcher;
        this.registry = registry;
        this.actionQueue = new ActionQueue(dispatcher);
    }

    public BindingRegistry getRegistry() {
        return registry;
    }

    public ActivityEventDispatcher getEventDispatcher() {
        return dispatcher;
    }

    public ActionQueue getActionQueue() {
        return actionQueue;
    }

    public boolean shouldBind(View view) {
        return view.getVisibility() != View.GONE;
    }

    /** The node of the view: the existing one moved under parent at index, or a new one with its subtree. */
    public ViewModel createViewModel(View view, ViewBinding parent, Integer index) {
        ViewModel model = models.get(view);
        if (model != null) {
            model.rebind(parent, index);
            return model;
        }
        model = fragments != null ? fragments.newBinding(view, parent, index) : new ViewBinding(view, parent, index, this);
        models.put(view, model);
        model.refresh();
        return model;
    }

    /** Binds the activity's window (call on its UI thread, inside the dispatcher) and returns the root node. */
    public ViewModel bind(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        ViewModel model = models.get(decor);
        if (model == null) {
            model = new ViewBinding(decor, this, 0, this);
            models.put(decor, model);
            model.refresh();
        } else {
            model.rebind(this, 0);
        }
        root = model;
        return model;
    }

    /** The node bound to the view, or null. */
    public ViewModel getModel(View view) {
        return models.get(view);
    }

    /** Takes new changes and updates the bound tree with them. */
    public void setState(BindingState state) {
        this.state = state;
        if (root != null) {
            dispatcher.postWhenVisible(new NodeRunnable(this, root));
        }
    }

    @Override
    public void onResume(Activity activity) {
        dispatcher.dispatch(new ActivityListener() {
            @Override
            public void onActivity(Activity current) {
                if (current == null) return;
                bind(current);
                if (fragments != null) {
                    fragments.watch(current);
                }
                for (ViewModel node : nodes()) {
                    node.runStartActions();
                }
            }
        });
    }

    @Override
    public void onPause() {
        for (ViewModel node : nodes()) {
            node.runEndActions();
        }
    }

    @Override
    public void onStop(Activity activity) {
        // nothing to do: the nodes stay bound until the views are collected
    }

    /** The bound root and all its descendants. */
    private Set<ViewModel> nodes() {
        Set<Observable> found = new LinkedHashSet<Observable>();
        if (root != null) {
            found.add(root);
            root.collectDescendants(found);
        }
        Set<ViewModel> nodes = new LinkedHashSet<ViewModel>();
        for (Observable node : found) {
            nodes.add((ViewModel) node);
        }
        return nodes;
    }

    @Override
    public BindingState getState() {
        return state;
    }

    @Override
    public List<ViewKey> getViewKeys() {
        return new ArrayList<ViewKey>();
    }

    /** The bound tree as JSON (call inside the dispatcher). */
    @Override
    public JSONObject toJson() {
        return root == null ? new JSONObject() : root.toJson();
    }

    @Override
    public void updateChildren(boolean propagate, Set<Observable> descendants) {
        if (root != null) {
            root.updateChildren(propagate, descendants);
        }
    }
}
