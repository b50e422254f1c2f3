/*
 * Evaluates experiment metadata against the device's current filter values and keeps the resulting
 * snapshot of variables, enrolled ids, keys and groups. The class holds three StateHolder
 * references: baseState (given at construction), liveState (built from the live host) and
 * activeState, which points at one of the two; isDirty is true whenever activeState is not
 * baseState. Metadata enters through publish or refresh and reaches dispatch, which either stores
 * the source or schedules a task that ends in applyIfNewer and processEvent. processEvent runs
 * visitor passes over the metadata, rebuilds the snapshot and posts the new SyncState to the main
 * dispatcher. resetAndSend, revert and handleRemoteConfig switch activeState and report to the
 * optional bridge with a hash of the snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ResultsManager implements ConfigSync {
    /**
     * Assigned at the end of the static block, after the string table, from the class's simple
     * name.
     */
    static final String logTag;
    private final SdkContext config;
    private EventNotifier bridge;
    private ApptimizeHost cacheSource;
    private final ExperimentManager eventSink;
    private final Sampler sampler;
    private final FilterSet filterSet;
    /**
     * Wrapped into a fresh ExecutorGroup on every runOn and runOnAll call rather than stored as a
     * group.
     */
    private final List<TaskRunner> executors;
    /**
     * Reassigned by the constructor, resetAndSend and revert, and compared by identity with
     * baseState in isDirty.
     */
    StateHolder activeState;
    private final StateHolder liveState;
    private final StateHolder baseState;
    /**
     * Null until refresh, restoreSnapshot or storeSnapshot assigns it; computeHash and activeKeys
     * treat null as empty sets.
     */
    private ResultsSnapshot snapshot;
    private TimeSource timeSource;
    private final String sessionKey;
    private final String appId;
    /**
     * Counts resumes while a non-base holder is active; resetAndSend sets it back to zero.
     */
    private int eventCounter=0;
    /**
     * Copy-on-write list, so a reader iterating it sees a fixed copy while addListener appends.
     */
    List<ResultsListener> listeners=new CopyOnWriteArrayList<>();
    /**
     * activeState and baseState start as the same holder, so isDirty is false unless the live
     * holder already has a source, in which case activeState moves to liveState at once.
     */
    public ResultsManager(StateHolder initialState,ApptimizeHost cacheHost,ApptimizeHost liveHost,List<TaskRunner> executors,ExperimentManager experimentManager,Sampler sampler,FilterSet filterSet,String sessionKey,String appId,SdkContext config,TimeSource timeSource){
        super();
        this.activeState=initialState;
        this.baseState=initialState;
        this.cacheSource=cacheHost;
        this.executors=executors;
        this.eventSink=experimentManager;
        this.sampler=sampler;
        this.filterSet=filterSet;
        this.sessionKey=sessionKey;
        this.appId=appId;
        this.config=config;
        this.timeSource=timeSource;
        Logger.debug(logTag,strings[11]);
        // The live holder is always created, even when liveHost yields no source; resetAndSend
        // later switches to it regardless.
        this.liveState=new StateHolder(liveHost,config,true);
        if(this.liveState.getSource()!=null){
            this.activeState=this.liveState;
            // Syncing here happens only when the switch to the live holder was made in the line
            // above.
            this.activeState.sync();
        }
        try{
            // Registers three of this class's methods under names from the string table and binds
            // them to the host. If a lookup throws, bridge stays null, and each later send checks
            // for null first, so the manager works without a bridge.
            this.bridge=new MethodBinder(this).addMethod(strings[12],ResultsManager.class.getDeclaredMethod("",Map.class,Map.class,Map.class,Map.class,Set.class,Set.class,List.class)).addMethod(strings[14],ResultsManager.class.getDeclaredMethod("")).addMethod(strings[13],ResultsManager.class.getDeclaredMethod("",Map.class)).bind(config.getHost());
        }catch(NoSuchMethodException e){
            Logger.error(logTag,strings[15],e);
        }
    }
    @Override
    public synchronized long computeHash(){
        Adler32 adler=new Adler32();
        Set<Long> ids=new HashSet<>();
        Set<String> keys=new HashSet<>();
        if(this.snapshot!=null){
            ids=this.snapshot.getIds();
            keys=this.snapshot.getNames();
        }
        ByteUtils.updateChecksum(adler,ByteUtils.checksumOf(ids));
        ByteUtils.updateChecksum(adler,ByteUtils.checksumOf(keys));
        return adler.getValue();
    }
    @Override
    public void load(){
    }
    @Override
    public void flush(){
    }
    @Override
    public void upload(){
    }
    /**
     * While the base holder is active, the metadata goes through dispatch with force false and may
     * be evaluated. While another holder is active, a ConfigSource stamped with the dispatcher
     * time and device id is stored into baseState without evaluation, ready for when revert makes
     * baseState active again.
     */
    public synchronized void publish(MetaData event,String primaryId,String secondaryId,SyncState syncState,Set<Long> ids,EvalContext filterState){
        if(!this.isDirty()){
            this.dispatch(event,primaryId,secondaryId,false,syncState,ids,filterState);
            if(DebugFlags.enabled==0){
                return;
            }
        }
        ConfigSource source=new ConfigSource(this.appId,primaryId,secondaryId,this.config.getDispatcher().currentTime(),event,ids,DeviceIdentity.getDeviceId());
        this.baseState.store(source);
    }
    /**
     * Reads the active holder's source. A MetaData context is re-applied through ApplyStateTask on
     * the executor group; any other context instead reloads the snapshot from the cache host's
     * data and runs the callback through RunCallbackTask. With no source at all, the callback runs
     * directly on the calling thread, so callback must not be null.
     */
    public synchronized void refresh(SyncState syncState,Set<Long> ids,EvalContext filterState,Runnable callback){
        int flag=DebugFlags.enabled;
        ConfigSource source=this.activeState.getSource();
        if(source!=null){
            ExecutorContext context=source.getContext();
            if(context instanceof MetaData){
                this.runOnAll(context,new ApplyStateTask(this,context,syncState,source,ids,filterState,callback));
            }
            if(!(context instanceof MetaData)||flag!=0){
                // The snapshot is replaced from cached data without any rule evaluation on this
                // path.
                this.snapshot=SnapshotFactory.load(this.cacheSource.getData(),this.config);
                this.runOnAll(context,new RunCallbackTask(this,callback));
            }
            if(flag==0){
                return;
            }
        }
        Logger.verbose(logTag,strings[9]);
        callback.run();
    }
    /**
     * Applies only when nothing is active or the active version is not above the incoming one.
     * Example: active version 5, incoming 4 is skipped, incoming 5 or 6 is processed. The cast
     * assumes the context passed in is MetaData.
     */
    synchronized void applyIfNewer(ExecutorContext context,SyncState syncState,ConfigSource source,Set<Long> ids,EvalContext filterState){
        ConfigSource active=this.currentState();
        if(active==null||active.getContext().getVersion()<=context.getVersion()){
            this.processEvent((MetaData)context,syncState,source,ids,filterState);
        }
    }
    /**
     * Used by runOn; it differs from wrapRunnable only in wrapping with CallbackRunner instead of
     * PreprocessRunner.
     */
    private static Runnable wrapCallback(ExecutorContext context,ExecutorGroup<TaskRunner> group,Runnable runnable){
        return new CallbackRunner(group,runnable,context);
    }
    static Runnable wrapRunnable(ExecutorContext context,ExecutorGroup<TaskRunner> group,Runnable runnable){
        return new PreprocessRunner(group,runnable,context);
    }
    /**
     * The wrapper's run is called on the current thread; which thread runs the inner task is
     * decided by the wrapper and the group.
     */
    private void runOn(ExecutorContext context,Runnable runnable){
        ExecutorGroup<TaskRunner> group=ExecutorGroup.of(this.executors);
        ResultsManager.wrapCallback(context,group,runnable).run();
    }
    private void runOnAll(ExecutorContext context,Runnable runnable){
        ExecutorGroup<TaskRunner> group=ExecutorGroup.of(this.executors);
        ResultsManager.wrapRunnable(context,group,runnable).run();
    }
    /**
     * Does nothing when the host is disabled or the base holder is active. While dirty, the first
     * counted resume syncs the active holder and the second reverts to baseState; after the revert
     * isDirty is false, so later resumes return before counting until resetAndSend makes the live
     * holder active and zeroes the counter.
     */
    void onResume(){
        if(!this.config.getHost().isEnabled()){
            return;
        }
        if(!this.isDirty()){
            return;
        }
        this.eventCounter+=1;
        if(this.eventCounter==2){
            this.revert();
            if(DebugFlags.enabled==0){
                return;
            }
        }
        if(this.eventCounter!=1){
            return;
        }
        this.activeState.sync();
    }
    /**
     * State changes happen under the lock; queueing and the bridge send run after it is released,
     * and computeHash takes the lock again on its own.
     */
    public void resetAndSend(MetaData event){
        synchronized(this){
            this.eventCounter=0;
            Logger.debug(logTag,strings[6]);
            // Switching to liveState makes isDirty true, which changes how publish and onResume
            // behave afterwards.
            this.activeState=this.liveState;
            this.activeState.sync();
            // clear follows sync, so the live holder is synced before its stored source is
            // dropped.
            this.activeState.clear();
        }
        // The event is queued with an empty primary id, a null secondary id and the flag set to
        // true; if the JSON conversion below fails, the event has still been queued and only the
        // bridge message is skipped.
        this.eventSink.queueEvent(event,"",null,true);
        try{
            if(this.bridge!=null)this.bridge.send(strings[5],this.computeHash(),JsonUtils.toMap(event.toJson()));
        }catch(JSONException e){
            Logger.warn(logTag,strings[4],e);
            this.config.getErrorReporter().report(CoreKeys.ERROR,e);
        }
    }
    /**
     * The holder that was active is synced before activeState moves back to baseState; the base
     * source is read in the same locked block, so the source and context used below match the
     * switch.
     */
    public void revert(){
        ExecutorContext context=null;
        ConfigSource source;
        synchronized(this){
            this.activeState.sync();
            this.activeState=this.baseState;
            source=this.activeState.getSource();
            if(source!=null){
                context=source.getContext();
            }
        }
        if(context instanceof MetaData){
            // Only a MetaData context is requeued, with the primary and secondary ids stored in
            // the base source.
            this.eventSink.queueEvent((MetaData)context,source.getPrimaryId(),source.getSecondaryId(),true);
        }
        // The bridge receives the hash and a single null argument.
        if(this.bridge!=null)this.bridge.send(strings[10],this.computeHash(),new Object[]{null});
    }
    /**
     * A null map reverts to the base holder. Otherwise the map is parsed into MetaData; a parse
     * failure is logged and reported and leaves the state unchanged, while success goes on to
     * resetAndSend and makes the live holder active.
     */
    public void handleRemoteConfig(Map<Object,Object> rawConfig){
        if(rawConfig==null){
            this.revert();
            if(DebugFlags.enabled==0){
                return;
            }
        }
        MetaData event=null;
        try{
            event=MetaData.fromJson(JsonUtils.toJsonObject(rawConfig),this.config);
        }catch(JSONException e){
            Logger.warn(logTag,strings[3],e);
            this.config.getErrorReporter().report(CoreKeys.ERROR,e);
        }
        if(event!=null){
            this.resetAndSend(event);
        }
    }
    /**
     * A new source is built each time; when force is false and isDifferent reports no change, the
     * source is only stored on the active holder. Otherwise ApplyResultsTask is scheduled through
     * runOn with the event's version. Example: active version 3 with primary id "a" and targets
     * {1,2}; an incoming version 3 with the same id and targets is only stored, while version 4
     * schedules evaluation.
     */
    synchronized void dispatch(MetaData event,String primaryId,String secondaryId,boolean force,SyncState syncState,Set<Long> ids,EvalContext filterState){
        ConfigSource current=this.activeState.getSource();
        ConfigSource source=new ConfigSource(this.appId,primaryId,secondaryId,this.config.getDispatcher().currentTime(),event,ids,DeviceIdentity.getDeviceId());
        if(!force&&!ResultsManager.isDifferent(current,source)){
            this.activeState.store(source);
        }else{
            int version=event.getVersion();
            Runnable task=new ApplyResultsTask(this,version,source,event,syncState,ids,filterState);
            this.runOn(event,task);
        }
    }
    /**
     * Converts each variable to JSON and then to a plain map under the same name; a JSONException
     * reaches the caller's catch.
     */
    private static Map<String,Map<Object,Object>> toRawMap(Map<String,NamedVariable> variables) throws JSONException{
        int flag=DebugFlags.enabled;
        Map<String,Map<Object,Object>> result=new HashMap<>();
        for(Map.Entry<String,NamedVariable> entry : variables.entrySet()){
            result.put(entry.getKey(),JsonUtils.toMap(entry.getValue().toJson()));
            if(flag!=0){
                break;
            }
        }
        return result;
    }
    /**
     * Inverse of toRawMap. A parsed value that is not a NamedVariable raises ClassCastException,
     * which is rethrown as JSONException so callers handle a single exception type.
     */
    private Map<String,NamedVariable> fromRawMap(Map<String,Map<Object,Object>> rawVariables) throws JSONException{
        int flag=DebugFlags.enabled;
        Map<String,NamedVariable> result=new HashMap<>();
        for(Map.Entry<String,Map<Object,Object>> entry : rawVariables.entrySet()){
            try{
                result.put(entry.getKey(),(NamedVariable)Constants.parse(JsonUtils.toJsonObject(entry.getValue()),this.config));
            }catch(ClassCastException e){
                throw new JSONException(e.getMessage());
            }
            if(flag!=0){
                break;
            }
        }
        return result;
    }
    /**
     * Accepts the same map and list shapes that storeSnapshot sends over the bridge and rebuilds a
     * snapshot from them. The field is assigned only after every part parses, so on any failure
     * the previous snapshot stays in place.
     */
    private synchronized void restoreSnapshot(Map<Object,Object> rawSource,Map<String,Map<Object,Object>> rawVariables,Map<String,Map<Object,Object>> rawDefaultVariables,Map<String,Long> variableIds,Set<Long> ids,Set<String> keys,List<Object> rawGroups){
        try{
            ConfigSource source=ConfigSource.fromJson(JsonUtils.toJsonObject(rawSource),this.config);
            Map<String,NamedVariable> variables=this.fromRawMap(rawVariables);
            Map<String,NamedVariable> defaultVariables=this.fromRawMap(rawDefaultVariables);
            List<ExperimentGroup> groups=ExperimentGroup.parseList(JsonUtils.toJsonArray(rawGroups));
            this.snapshot=new ResultsSnapshot(source,variables,defaultVariables,variableIds,ids,keys,groups);
        }catch(JSONException e){
            Logger.warn(logTag,strings[1],e);
            this.config.getErrorReporter().report(CoreKeys.ERROR,e);
        }catch(SdkException e){
            Logger.warn(logTag,strings[0],e);
            this.config.getErrorReporter().report(CoreKeys.ERROR,e);
        }
    }
    private synchronized void storeSnapshot(ConfigSource source,Map<String,NamedVariable> variables,Map<String,NamedVariable> defaultVariables,Map<String,Long> variableIds,Set<Long> ids,Set<String> keys,List<ExperimentGroup> groups){
        // The snapshot is replaced before the send, so the hash passed to the bridge already
        // covers the new ids and keys; a failed conversion leaves the new snapshot in place and
        // only skips the message.
        this.snapshot=new ResultsSnapshot(source,variables,defaultVariables,variableIds,ids,keys,groups);
        try{
            if(this.bridge!=null)this.bridge.send(strings[16],this.computeHash(),JsonUtils.toMap(source.toJson()),ResultsManager.toRawMap(variables),ResultsManager.toRawMap(defaultVariables),variableIds,ids,keys,JsonUtils.toList(ExperimentGroup.toJsonArray(groups)));
        }catch(JSONException e){
            Logger.warn(logTag,strings[17],e);
            this.config.getErrorReporter().report(CoreKeys.ERROR,e);
        }
    }
    /**
     * Evaluates one metadata event into fresh maps and sets, then replaces the snapshot and
     * publishes a new SyncState; the syncState passed in is read but never modified.
     */
    synchronized void processEvent(MetaData event,SyncState syncState,ConfigSource source,Set<Long> ids,EvalContext filterState){
        int flag=DebugFlags.enabled;
        // Starts from a copy of the earlier values so the entries added below do not change the
        // caller's list.
        List<VariantResult> remaining=new ArrayList<>(syncState.getValues());
        Map<Long,VariantResult> previous=syncState.getEntries();
        this.filterSet.update(event.getFilterData(),filterState);
        // The filter set is updated with the event's filter data first, so the evaluation context
        // carries the refreshed values together with the current time and the event version.
        EvalContext filters=filterState.withFilterValues(this.filterSet.getValues()).withTime(this.timeSource.now()).withVersion(event.getVersion());
        Map<String,NamedVariable> variables=new HashMap<>();
        Map<String,NamedVariable> defaultVariables=new HashMap<>();
        Map<String,Long> variableIds=new HashMap<>();
        Map<Long,VariantResult> results=new HashMap<>();
        Set<Long> enrolledIds=new HashSet<>();
        List<ExperimentGroup> groups=new ArrayList<>();
        ConfigBuilder builder=ConfigBuilder.defaults();
        // Event-level conditions; allMatch treats a null list as matching, so an event without
        // conditions is never excluded.
        boolean notMatching=!ResultsManager.allMatch(event.getConditions(),filters);
        // Default variables, their ids and filter groups are gathered only when no target ids were
        // given.
        if(ids.isEmpty()){
            ResultsManager.applyFilters(event,defaultVariables,variableIds,groups,filters,this.config);
        }
        Set<String> keys=ResultsManager.collectKeys(event,ids,filters);
        ResultsManager.applyRules(event,previous,results,variables,enrolledIds,variableIds,groups,builder,ids,filters,this.sessionKey,this.config);
        for(Rule rule : event.getRules()){
            // A rule's group is added when any of its any-conditions or all of its all-conditions
            // hold, and only while the event-level conditions match; an empty all-condition list
            // counts as a match in allMatch.
            if((ResultsManager.anyMatch(rule.getAnyConditions(),filters)||ResultsManager.allMatch(rule.getAllConditions(),filters))&&!notMatching){
                groups.add(rule.getGroup());
            }
            if(flag!=0){
                break;
            }
        }
        // Earlier results that this pass did not produce are kept by appending them to the
        // remaining list.
        for(Map.Entry<Long,VariantResult> entry : previous.entrySet()){
            Long key=entry.getKey();
            if(!results.containsKey(key)){
                remaining.add(entry.getValue());
            }
            if(flag!=0){
                break;
            }
        }
        // The builder was filled by the ConfigVisitor during applyRules, so the sampler receives
        // the configuration from this pass.
        this.sampler.apply(builder.build());
        this.storeSnapshot(source,variables,defaultVariables,variableIds,enrolledIds,keys,groups);
        // Carries this pass's results and the remaining earlier values, with -1L as the third
        // argument.
        SyncState nextState=new SyncState(results,remaining,-1L);
        this.publishState(nextState);
        Logger.info(logTag,strings[7]+keys);
        Logger.verbose(logTag,strings[8]);
    }
    /**
     * An empty list gives false, and a null evaluation counts as no match. Example: [null, false]
     * gives false, while [null, true] gives true.
     */
    private static boolean anyMatch(List<ExpressionRule> conditions,EvalContext filters){
        int flag=DebugFlags.enabled;
        for(ExpressionRule condition : conditions){
            Boolean result=condition.evaluate(filters);
            if(result!=null&&result){
                return true;
            }
            if(flag!=0){
                break;
            }
        }
        return false;
    }
    /**
     * A null or empty list gives true, and a null evaluation counts as a failure. Example: [true,
     * null] gives false.
     */
    private static boolean allMatch(List<ExpressionRule> conditions,EvalContext filters){
        int flag=DebugFlags.enabled;
        if(conditions==null){
            return true;
        }
        for(ExpressionRule condition : conditions){
            Boolean result=condition.evaluate(filters);
            if(result==null||!result){
                return false;
            }
            if(flag!=0){
                break;
            }
        }
        return true;
    }
    /**
     * The collector's references to the id filter and state wrapper are set before accept, and the
     * same two objects are also added to the visitor; the collector's key set is returned as is.
     */
    private static Set<String> collectKeys(MetaData event,Set<Long> ids,EvalContext filters){
        KeyCollector collector=new KeyCollector();
        IdFilter idFilter=new IdFilter(ids);
        collector.idFilter=idFilter;
        StateWrapper stateWrapper=new StateWrapper(filters);
        collector.stateWrapper=stateWrapper;
        KeyVisitor visitor=new KeyVisitor(collector);
        visitor.add(idFilter);
        visitor.add(stateWrapper);
        event.accept(visitor);
        return collector.keys;
    }
    /**
     * Builds a graph of visitors: a QueryNode with the session key wraps a chain of EventLogger,
     * RuleVisitor and ConfigVisitor. The cross-references between them are all set before
     * event.accept is called. Results go only into the maps, sets, list and builder passed in.
     */
    private static void applyRules(MetaData event,Map<Long,VariantResult> previous,Map<Long,VariantResult> results,Map<String,NamedVariable> variables,Set<Long> enrolledIds,Map<String,Long> variableIds,List<ExperimentGroup> groups,ConfigBuilder builder,Set<Long> ids,EvalContext filters,String sessionKey,SdkContext config){
        RuleVisitor ruleVisitor=new RuleVisitor(previous,results,enrolledIds,variables,variableIds,groups,config);
        EventLogger eventLogger=new EventLogger(null);
        ConfigVisitor configVisitor=new ConfigVisitor(builder);
        ConfigPair pair=new ConfigPair(eventLogger,new ConfigPair(ruleVisitor,configVisitor));
        StateWrapper stateWrapper=new StateWrapper(filters);
        ValueCollector valueCollector=new ValueCollector();
        PairCollector pairCollector=new PairCollector();
        IdFilter idFilter=new IdFilter(ids);
        CounterVisitor counterVisitor=new CounterVisitor();
        QueryNode queryNode=new QueryNode(sessionKey,pair);
        queryNode.add(stateWrapper);
        queryNode.add(idFilter);
        queryNode.add(valueCollector);
        queryNode.add(pairCollector);
        queryNode.add(counterVisitor);
        pairCollector.valueCollector=valueCollector;
        pairCollector.stateWrapper=stateWrapper;
        pairCollector.idFilter=idFilter;
        valueCollector.queryNode=queryNode;
        eventLogger.stateWrapper=stateWrapper;
        eventLogger.idFilter=idFilter;
        eventLogger.pairCollector=pairCollector;
        configVisitor.pairCollector=pairCollector;
        ruleVisitor.counterVisitor=counterVisitor;
        ruleVisitor.pairCollector=pairCollector;
        event.accept(queryNode);
    }
    /**
     * Fills the given default-variable map, id map and group list through a GroupRule; add returns
     * the visitor to keep using, so each result is reassigned.
     */
    private static void applyFilters(MetaData event,Map<String,NamedVariable> variables,Map<String,Long> variableIds,List<ExperimentGroup> groups,EvalContext filters,SdkContext config){
        GroupRule groupRule=new GroupRule(variables,variableIds,groups,config);
        GroupCollector groupCollector=new GroupCollector();
        groupRule.groupCollector=groupCollector;
        StateWrapper stateWrapper=new StateWrapper(filters);
        groupRule.stateWrapper=stateWrapper;
        AcceptAllVisitor visitor=new AcceptAllVisitor(groupRule);
        visitor=visitor.add(stateWrapper);
        visitor=visitor.add(groupCollector);
        event.accept(visitor);
    }
    /**
     * Returns false only when the incoming version is not above the current one, the current
     * context is MetaData, and the primary ids and target id collections are equal; any other
     * case, including no current source, counts as different.
     */
    private static boolean isDifferent(ConfigSource current,ConfigSource next){
        if(current==null||next.getContext().getVersion()>current.getContext().getVersion()){
            return true;
        }else if(current.getContext()instanceof MetaData){
            if(next.getPrimaryId().equals(current.getPrimaryId())){
                if(next.getTargetIds().equals(current.getTargetIds())){
                    return false;
                }
                return true;
            }
            return true;
        }else{
            return true;
        }
    }
    public synchronized void addListener(ResultsListener listener){
        this.listeners.add(listener);
    }
    /**
     * The new state is posted to the MAIN executor rather than applied here, and the bridge then
     * receives the hash of the snapshot that processEvent has just stored.
     */
    private synchronized void publishState(SyncState syncState){
        this.config.getDispatcher().post(TaskExecutor.MAIN,new ResultsDispatcher(this,syncState));
        if(this.bridge!=null)this.bridge.send(strings[2],this.computeHash());
    }
    private synchronized void registerHandler(){
        this.config.getDispatcher().post(TaskExecutor.MAIN,new RegisterHandlerTask(this));
    }
    /**
     * Identity check: it is true only while activeState refers to a holder other than baseState,
     * not when two holders hold equal data.
     */
    final synchronized boolean isDirty(){
        return this.activeState!=this.baseState;
    }
    public synchronized ConfigSource currentState(){
        return this.activeState.getSource();
    }
    /**
     * The ids come from the current snapshot; with no snapshot an immutable empty set is returned.
     */
    public synchronized Set<Long> activeKeys(){
        if(this.snapshot!=null){
            return this.snapshot.getIds();
        }
        return Collections.emptySet();
    }
    public synchronized ResultsSnapshot getSnapshot(){
        return this.snapshot;
    }
    /**
     * Every index from 0 to 17 is used by the log calls, bridge messages and method registration
     * above.
     */
    private static final String[] strings;
    // Each table entry is decoded by XORing its characters with a five-byte repeating key.
    static{
        // Each of the eighteen slots is filled from its own literal by the same position-based
        // loop and interned; logTag is set only after the whole table is assigned.
        String sTab[]=new String[18];
        String key;
        char[] chars;
        int i;
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[0]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[1]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[2]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[3]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[4]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[5]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[6]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[7]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[8]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[9]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[10]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[11]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[12]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[13]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[14]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[15]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[16]=new String(chars).intern();
        key="";
        chars=key.toCharArray();
        for(i=0;i<chars.length;i++){
            switch(i%5){
            case 0:
                chars[i]^=0x30;break;
            case 1:
                chars[i]^=0x69;break;
            case 2:
                chars[i]^=0x37;break;
            case 3:
                chars[i]^=0x4f;break;
            default:
                chars[i]^=0x62;break;
            }
        }
        sTab[17]=new String(chars).intern();
        strings=sTab;
        logTag=ResultsManager.class.getSimpleName();
    }
}
