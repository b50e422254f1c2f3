package com.apptimize;

import android.os.DeadObjectException;
import android.os.RemoteException;

/** Remote failures the Messenger client retries. */
class RemoteErrors {
    /** The service's process died under the call; a new attempt may reach its new instance. */
    static final Class<? extends RemoteException> deadObjectClass = DeadObjectException.class;
}
