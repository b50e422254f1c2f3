/*
 * A ConfigCallback that forwards each dispatched ConfigNode to the listeners held by the visitor,
 * calling onConfigChanged in the collection's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerBroadcaster extends ConfigCallback
{

    private ListenerBroadcaster(AbstractConfigVisitor visitor)
    {
        this.visitor = visitor;
    }

    @Override
    public void dispatch(final ConfigNode node)
    {
        int guard = ConfigListener.guard;
        for (Iterator iterator = visitor.listeners.iterator(); iterator.hasNext();)
        {
            ConfigListener listener = (ConfigListener)iterator.next();
            listener.onConfigChanged(node);
            if (guard != 0)
            {
                break;
            }
        }

    }

    ListenerBroadcaster(AbstractConfigVisitor visitor, ConfigVisitorAccess access)
    {
        // Ignores the access argument and delegates to the private constructor.
        this(visitor);
    }

    final AbstractConfigVisitor visitor;
}
