package com.apptimize;

import java.util.List;

/** A node of the configuration tree (Rule -> AudienceConfig -> Variant -> nested AudienceConfig ...). */
public interface ConfigNode {
    /** Hands this node to the visitor; false means the visitor does not want to go below it. */
    boolean acceptVisitor(ConfigVisitor visitor);

    List<ConfigNode> getVariants();
}
