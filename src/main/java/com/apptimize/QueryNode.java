package com.apptimize;

/** The walk that allocates the user (session key = user id) to variants; the pair of visitors records it. */
class QueryNode extends AbstractConfigVisitor<QueryNode> {
    final String sessionKey;

    QueryNode(String sessionKey, ConfigPair pair) {
        super(pair);
        this.sessionKey = sessionKey;
    }
}
