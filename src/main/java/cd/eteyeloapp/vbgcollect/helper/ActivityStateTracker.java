/*
 * Keeps a running flag per string key in one shared instance that is created on the first
 * getInstance call. Each getInstance call also stores a new flag for its key, replacing any
 * earlier one, so later isRunning and setChangeState calls see that value.
 */
package cd.eteyeloapp.vbgcollect.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pour stocker l'état lancé des fragments
 */
public class ActivityStateTracker {
    private final Map<String, AtomicBoolean> mMap = new HashMap<>();

    private static ActivityStateTracker instance = null;

    private ActivityStateTracker(){}

    public static ActivityStateTracker getInstance(String key, boolean value){
        if(instance==null){
            instance = new ActivityStateTracker();
        }
        instance.setDefaultValue(key, value);
        return instance;
    }

    private void setDefaultValue(String key, boolean value){
        mMap.put(key, new AtomicBoolean(value));
    }

    public boolean isRunning(String key){
        // A key that was never stored reads as not running.
        return mMap.get(key)!=null && mMap.get(key).get();
    }

    public void setChangeState(String key, boolean running){
        AtomicBoolean stateHolder = mMap.get(key);
        // Ce n'est pas normal que ce soit null
        if(stateHolder==null){
            // An unknown key gets a new flag holding the requested state, just as getInstance
            // would store it.
            setDefaultValue(key, running);
            return;
        }
        stateHolder.set(running);
        mMap.put(key, stateHolder);
    }
}
