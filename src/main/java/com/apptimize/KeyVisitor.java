package com.apptimize;

/** The walk that collects the names of the experiments the user may take part in. */
class KeyVisitor extends AbstractConfigVisitor<KeyVisitor> {
    KeyVisitor(KeyCollector collector) {
        super(collector);
    }
}
