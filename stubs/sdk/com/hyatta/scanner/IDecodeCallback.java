/* Stand-in for the Hyatta HDMS scanner SDK, which no registry serves: only the members this app calls. */
package com.hyatta.scanner;

import android.os.Bundle;
import android.os.RemoteException;

public interface IDecodeCallback {
    void onDecodeComplete(Bundle bundle) throws RemoteException;

    abstract class Stub implements IDecodeCallback {
    }
}
