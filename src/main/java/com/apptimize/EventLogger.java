/*
 * Style visitor that writes debug logs while walking variants and experiments. Its output is gated
 * by a state wrapper, an id filter and a pair collector. Both visit methods return true on every
 * path. The constructors leave all three fields null, so they must be assigned before any visit
 * call.
 */
package com.apptimize;

class EventLogger extends StyleVisitor {
    private static final String[] messages = new String[]{
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    PairCollector pairCollector;
    IdFilter idFilter;
    StateWrapper stateWrapper;

    // Disable default constructor
    private EventLogger() {
    }

    EventLogger(EventSource eventSource) {
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Character i is XORed with key[i % 5]. The interned result lets identical constants share
        // one instance.
        int[] key = {23, 97, 82, 59, 56};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public boolean visitVariant(Variant variant){
        // Logging is suppressed when the state wrapper reports disabled or silent.
        if (!stateWrapper.isDisabled() && !stateWrapper.isSilent()) {
            Logger.debug(ResultsManager.logTag, messages[7]);
        }
        return true;
    }


    @Override
    public boolean visitExperiment(ExperimentInfo experiment) {
        if (!stateWrapper.isDisabled() && !stateWrapper.isSilent()) {
            Logger.debug(ResultsManager.logTag, messages[0] + experiment.getName() + messages[3] + experiment.getId());
            if (idFilter.isActive()) {
                Logger.verbose(ResultsManager.logTag, messages[6]);
            }
        }
        // This check does not depend on the disabled or silent state, so the id-filter message is
        // logged even when the block above was skipped.
        if (idFilter.isActive()) {
            Logger.debug(ResultsManager.logTag, messages[2] + experiment.getId() + messages[1] + experiment.getName());
            // When ClassTokens.debug is 0, an active filter returns early and the pair-collector
            // message is skipped.
            if (ClassTokens.debug == 0) {
                return true;
            }
        }
        if (pairCollector.get()) {
            Logger.debug(ResultsManager.logTag, messages[5] + experiment.getId() + messages[4] + experiment.getName());
        }
        return true;

    }

}
