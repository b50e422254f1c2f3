/*
 * Binds one Android view, held only weakly, into a tree of view models. Each binding resolves its
 * BindingState from its parent's state, using a key built from the view class and its child index.
 * It then pushes that state to its children, queues the state's actions and posts a refresh to the
 * view. Values waiting to be applied live in pendingValues, keyed by property finder; syncValues
 * writes them to the view and toJson reports them. onInvoked reacts to property calls on the view,
 * and the updating flag and inProgress set stop the binding's own writes from retriggering it.
 * After freeze, rebind keeps the old parent and index.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements ViewModel {
	
	/**
	 * Held weakly so the binding does not keep the view alive; each method that needs the view
	 * checks for null and returns an empty result or does nothing.
	 */
	private final WeakReference<View> viewRef;
	private Observable parent;
	private final Binder binder;
	private final ActionQueue actions;
	private final ActivityEventDispatcher events;
	final BindingRegistry registry;
	/**
	 * applyValues prefers these over stored values, and syncValues writes them onto the view where
	 * they differ.
	 */
	Map<MethodFinder<?, ?, ?>, Object> pendingValues;

	BindingState state;
	
	// View hierarchy
	private List<ViewModel> children;
	private Integer index;
	private List<PropertyRule> rules = new ArrayList<PropertyRule>();

	// Live update tracking
	boolean updating = false;
	/**
	 * Properties whose onInvoked handling is under way; a re-entrant call for the same property
	 * returns at once instead of recursing.
	 */
	private Set<MethodFinder<?, ?, ?>> inProgress = new HashSet<MethodFinder<?, ?, ?>>();
	
	// Freezing
	private boolean freezing = false;
	private Integer stateVersion = null;

	static final String[] STRINGS = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", ""
	});

	final static String TAG = ViewBinding.class.getSimpleName();

	// Decodes the XOR-obfuscated string table
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++) {
				int mask;
				switch(j % 5) {
					case 0:
						mask = 85;
						break;
					case 1:
						mask = 122;
						break;
					case 2:
						mask = 21;
						break;
					case 3:
						mask = 66;
						break;
					default:
						mask = 27;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

    /**
     * State starts empty and children start as an empty list until refresh or rebuildChildren
     * scans the view.
     */
    public ViewBinding(View view, Observable parent, Integer index, Binder binder) {
		this.viewRef = new WeakReference<View>(view);
		this.parent = parent;
		this.index = index;
		this.pendingValues = new HashMap<MethodFinder<?, ?, ?>, Object>();
		this.binder = binder;
		this.registry = binder.getRegistry();
		this.events = binder.getEventDispatcher();
		this.actions = binder.getActionQueue();
		this.children = new ArrayList<ViewModel>();
		this.state = BindingState.empty();
	}
	
	@Override
	public void refresh() {
		// update pushes the new state to the current child list before that list is replaced by a
		// fresh scan.
		update();
		children = collectChildren();
	}
	
	@Override
	public void rebind(Observable parent, Integer index) {
		// Once frozen, the binding keeps its old parent and index but still recomputes its state
		// from them.
		if(!freezing) {
			this.parent = parent;
			this.index = index;
		}
		
		update();
	}
	
	@Override
	public void freeze() {
		freezing = true;
	}
	
	private BindingState buildState() {
		View view = viewRef.get();
		if(view == null) {
			return BindingState.empty();
		}
		// The parent's state does the resolving, so a child's result depends on the parent having
		// applied its state first; the snapshot includes pendingValues.
		return parent.getState().resolve(createViewKey(view), new ViewSnapshot(registry, view, pendingValues));
	}
	
	@Override
	public void update() {
		applyState(buildState());
	}

	private void applyState(BindingState newState) {
		// When both states are empty, nothing is logged, queued or refreshed, e.g. for a collected
		// view that never had state.
		if(state.isEmpty() && newState.isEmpty()) return;
		
		// The logged action count is that of the previous state, because state is replaced only on
		// the next line.
		EventLog.log(STRINGS[18] + index + STRINGS[17] + state.getActions().size(), viewRef.get());
		
		state = newState;
		
		// Children build their state from this binding's state, so they are updated only after it
		// is replaced.
		for(ViewModel child : children) {
			child.update();
		}
		
		// Actions are enqueued each time a non-empty state is applied; the new state is not
		// compared with the old one.
		for(Action action : state.getActions()) {
			EventLog.detail(STRINGS[19], action);
			actions.enqueue(action.getPayload());
		}
		
		// Kept for runStartActions and runEndActions.
		rules = state.getRules();
		
		scheduleRefresh();
		
		stateVersion = newState.getVersion();
	}

	@Override
	public JSONObject toJson() {
		return buildJson();
	}


	
	/**
	 * Only children the binder accepts get models, but each keeps its real position in the group,
	 * so indexes can skip: if child 1 is rejected, the models get 0 and 2.
	 */
	protected List<ViewModel> collectChildren() {
		List<ViewModel> children = new ArrayList<ViewModel>();
		View view = viewRef.get();
		
		if(view == null) return children;
		
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int total = group.getChildCount();
			for(int i = 0; i < total; i++) {
				if(binder.shouldBind(group.getChildAt(i))) {
					children.add(binder.createViewModel(group.getChildAt(i), this, Integer.valueOf(i)));
				}
			}
		}
		return children;
	}

	@Override
	public void rebuildChildren() {
		List<ViewModel> oldChildren = children;
		children = collectChildren();
		
		// Descendants are gathered from the new children; old models missing from that set have
		// their pending values synced by updateChildren.
		Set<Observable> descendants = new HashSet<Observable>();
		collectDescendants(descendants);
		
		for(ViewModel child : oldChildren) {
			child.updateChildren(false, descendants);
		}
	}

	@Override
	public void collectDescendants(Set<Observable> observables) {
		for(ViewModel child : children) {
			observables.add(child);
			child.collectDescendants(observables);
		}
	}
	
	@SneakyThrows
	private JSONObject buildJson() {
		events.assertRunning();
		
		View view = viewRef.get();
		if(view == null) {
			return new JSONObject();
		}
		
		JSONObject json = buildViewJson(view);
		
		JSONArray properties = registry.getProperties(view);
		
		// Fills each property entry in place before the array is added to the JSON.
		applyValues(view, properties);
		
		if(properties.length() == 0) {
			Logger.warn(TAG, STRINGS[25] + view.getClass().getName());
		}
		
		JSONArray childArray = new JSONArray();
		for(Observable child : children) {
			childArray.put(child.toJson());
		}
		json.put(STRINGS[24], childArray);
		json.put(STRINGS[23], properties);
		return json;
	}
	
	@SneakyThrows
	private void applyValues(View view, JSONArray properties) {
		for(int i = 0; i < properties.length(); i++) {
			JSONObject storedProperty = properties.getJSONObject(i);
            MethodFinder<?, ?, ?> property = registry.findProperty(view, storedProperty.getString(STRINGS[6]));
			Object value;
			
			// containsKey is used rather than a null check, so a pending null value still
			// overrides the stored one.
			if(pendingValues.containsKey(property)) {
				value = pendingValues.get(property);
			} else {
				value = storedProperty.get(STRINGS[5]);
			}
			
			storedProperty.put(STRINGS[4], value);
		}
	}
	
	@Override
	public BindingState getState() {
		return state;
	}
	
	@Override
	public List<ViewKey> getViewKeys() {
		View view = viewRef.get();
		if(view == null) return new ArrayList<ViewKey>();
		// The parent's list is extended in place, so keys run from the ancestors down to this
		// view.
		List<ViewKey> keys = parent.getViewKeys();
		keys.add(createViewKey(view));
		return keys;
	}
	
	protected ViewKey createViewKey(View view) {
		return ViewKeyFactory.create(view.getClass(), STRINGS[22], index);
	}

	@SneakyThrows
	private JSONObject buildViewJson(View view) {
		Point screen = ActivityUtils.getScreenOffset(view);
		JSONObject json = new JSONObject();
		
		json.put(STRINGS[15], view.getLeft() + screen.x);
		json.put(STRINGS[14], view.getClass().getName());
		json.put(STRINGS[13], ViewKey.join(getViewKeys()));
		json.put(STRINGS[11], getClickActions(view));
		json.put(STRINGS[9], buildInfo(view));
		json.put(STRINGS[8], view.getWidth());
		json.put(STRINGS[16], view.getTop() + screen.y);
		json.put(STRINGS[10], view.getHeight());
		json.put(STRINGS[7], ActivityUtils.describe(view));
	        
		// The clip-children flag is reported only for view groups on API 18 (JELLY_BEAN_MR2) or
		// later.
		if(view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			json.put(STRINGS[12], ViewGroupUtils.isClipChildren((ViewGroup)view));
		}
		return json;
	}

	private JSONObject buildInfo(View view) {
		return new ViewInfo(this, view);
	}

	protected JSONArray getClickActions(View view) {
		JSONArray clickable = new JSONArray();
		
		if(view.isClickable()) {
			clickable.put(STRINGS[1]);
		}
		return clickable;
	}

	@Override
	public void updateChildren(boolean propagate, Set<Observable> descendants) {
		// A frozen binding ignores this unless propagate is true; children are always called with
		// false, so frozen descendants are left alone.
		if(!freezing || propagate) {
			if(!descendants.contains(this)) {
				clearValues();
			}
			
			for(Observable child : children) {
				child.updateChildren(false, descendants);
			}
		}
	}
	
	private void clearValues() {
		// An empty ignore set means every pending value that differs from the view is written
		// back.
		syncValues(Collections.<MethodFinder>emptySet());
	}
	
	@SneakyThrows
	private void syncValues(Collection<MethodFinder> ignore) {
		events.assertOnThread();
		View view = viewRef.get();
		if(view == null) return;
        // Saves and restores the previous flag, so a nested call does not clear it while an outer
        // call is still writing.
        boolean originalUpdating = updating;
        updating = true;
        try {
            if (pendingValues.isEmpty()) return;
            for (Map.Entry<MethodFinder<?, ?, ?>, Object> entry : pendingValues.entrySet()) {
                MethodFinder method = entry.getKey();

                // Exclude the method being invoked from the clear
                if (ignore.contains(method)) continue;

                // If reading or comparing the current value fails, different stays true and the
                // pending value is written anyway.
                boolean different = true;
                try {
                    different = !JsonUtils.valuesEqual(method.getValue(view), entry.getValue());
                } catch (BindingException e) {
                    Logger.error(TAG, STRINGS[20] + method.getName(), e);
                } catch (JSONException e) {
                    Logger.error(TAG, STRINGS[21] + method.getName(), e);
                }

                if (different) {
                    method.setValue(view, entry.getValue());
                }
            }
        } finally {
            updating = originalUpdating;
        }
    }
	
	private void scheduleValueUpdate(MethodFinder method) {
		// Throws before pendingValues is checked, so properties without a pending value also fail
		// when visual changes are disabled.
		if(!FeatureSwitches.isVisualChangesEnabled()) {
			throw new IllegalStateException(STRINGS[2]);
		}
		
		// A ValueTask is scheduled only for properties that have a pending value.
		if(!pendingValues.containsKey(method)) return;

		final View view = viewRef.get();
		if(view == null) return;
		events.runLogged(new ValueTask(this, method, view));
	}
	
	private void scheduleRefresh() {
		final View view = viewRef.get();
		if(view == null) return;
		events.postToView(view, new RefreshTask(this, view));
	}

	@Override
	public void onInvoked(MethodFinder property, Method method) {
		if(updating) return;
		if(inProgress.contains(property)) return;
		
		try {
			inProgress.add(property);
			
			if(Config.tracingEnabled) {
				Tracer.trace(property, method);
			}
	
			// The value task is handed to the dispatcher before the state is rebuilt; the finally
			// removes the inProgress entry even if either step throws.
			scheduleValueUpdate(property);
			update();
		} finally {
			inProgress.remove(property);
		}
	}

	protected WeakReference<View> getViewRef() {
		return viewRef;
	}
	
	@Override
	public void runStartActions() {
		// Uses the rules from the last applied state and enqueues the payload of each rule whose
		// trigger equals the start entry of the table; runEndActions does the same with the end
		// entry.
		for(PropertyRule rule : rules) {
			if(rule.getTrigger().equals(STRINGS[0])) {
				actions.enqueue(rule.getPayload());
			}
		}
	}
	
	@Override
	public void runEndActions() {
		for(PropertyRule rule : rules) {
			if(rule.getTrigger().equals(STRINGS[3])) {
				actions.enqueue(rule.getPayload());
			}
		}
	}
	
}
