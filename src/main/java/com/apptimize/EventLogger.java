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

    private FlagProvider eventStore;
    private SessionTracker sessionManager;
    private SettingsProvider settings;

    // Disable default constructor
    private EventLogger() {
    }

    EventLogger(EventSource eventSource) {
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        int[] key = {23, 97, 82, 59, 56};
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    @Override
    public boolean onSessionStarted(Variant variant){
        if (!settings.isDisabled() && !settings.isSilent()) {
            Logger.debug(ResultsManager.logTag, messages[7]);
        }
        return true;
    }


    @Override
    public boolean onRequestLogged(ExperimentInfo eventSource) {
        if (!settings.isDisabled() && !settings.isSilent()) {
            Logger.debug(ResultsManager.logTag, messages[0] + eventSource.getName() + messages[3] + eventSource.getId());
            if (sessionManager.isActive()) {
                Logger.verbose(ResultsManager.logTag, messages[6]);
            }
        }
        if (sessionManager.isActive()) {
            Logger.debug(ResultsManager.logTag, messages[2] + eventSource.getId() + messages[1] + eventSource.getName());
            if (ClassTokens.debug == 0) {
                return true;
            }
        }
        if (eventStore.get()) {
            Logger.debug(ResultsManager.logTag, messages[5] + eventSource.getId() + messages[4] + eventSource.getName());
        }
        return true;

    }

}
