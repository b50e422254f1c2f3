package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The changes for one node of the view tree: property values to set on its view, rules, and the states of its
 * children by ViewKey. A state resolved for a view carries the values as Actions for that view.
 */
public class BindingState {

    private static final BindingState EMPTY = new BindingState(null, Collections.<String, Object>emptyMap(),
            Collections.<PropertyRule>emptyList(), Collections.<ViewKey, BindingState>emptyMap());

    private final Integer version;
    private final Map<String, Object> values;
    private final List<PropertyRule> rules;
    private final Map<ViewKey, BindingState> children;
    private final Collection<Action> actions;

    public BindingState(Integer version, Map<String, Object> values, List<PropertyRule> rules,
            Map<ViewKey, BindingState> children) {
        this(version, values, rules, children, Collections.<Action>emptyList());
    }

    private BindingState(Integer version, Map<String, Object> values, List<PropertyRule> rules,
            Map<ViewKey, BindingState> children, Collection<Action> actions) {
        this.version = version;
        this.values = values;
        this.rules = rules;
        this.children = children;
        this.actions = actions;
    }

    public static BindingState empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return values.isEmpty() && rules.isEmpty() && children.isEmpty();
    }

    public Collection<Action> getActions() {
        return actions;
    }

    public List<PropertyRule> getRules() {
        return rules;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * The state of the child with this key: the child state whose key matches best, with its values turned into
     * actions on the snapshot's view; the empty state when no child matches.
     */
    public BindingState resolve(ViewKey key, ViewSnapshot snapshot) {
        BindingState best = null;
        int bestScore = -1;
        ComparisonOptions options = new ComparisonOptions();
        for (Map.Entry<ViewKey, BindingState> child : children.entrySet()) {
            int score = child.getKey().compare(key, options);
            if (score > bestScore) {
                best = child.getValue();
                bestScore = score;
            }
        }
        if (best == null) {
            return EMPTY;
        }
        List<Action> changes = new ArrayList<Action>();
        for (Map.Entry<String, Object> value : best.values.entrySet()) {
            changes.add(new Action(snapshot.change(value.getKey(), value.getValue())));
        }
        return new BindingState(version, best.values, best.rules, best.children, changes);
    }
}
