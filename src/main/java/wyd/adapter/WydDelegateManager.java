/*
 * Keeps a static set of delegates and forwards each activity lifecycle event and activity result
 * to every delegate in it. The set is created on the first addDelegate call; until then every
 * broadcast and every removeDelegate call does nothing. Because it is a HashSet, delegates are
 * called in no defined order, and a delegate is held only once according to its equals and
 * hashCode.
 */
package wyd.adapter;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class WydDelegateManager {
	/**
	 * Shared by the whole process, and nothing synchronizes access to it.
	 */
	private static Set<WydDelegateBase> m_delegateSet = null;
	
	public static void addDelegate(WydDelegateBase delegateBase) {
		if (m_delegateSet == null) {
			m_delegateSet = new HashSet<WydDelegateBase>();
		}
		
		m_delegateSet.add(delegateBase);

	}
	
	public static void removeDelegate(WydDelegateBase delegateBase) {
		if (m_delegateSet != null) {
			m_delegateSet.remove(delegateBase);
		}
	}
	
    public static void onResume() {
    	if (m_delegateSet != null) {
    		// A delegate must not add or remove delegates from inside a callback. The HashSet
    		// iterator is fail-fast and would throw ConcurrentModificationException.
    		for (WydDelegateBase delegateBase : m_delegateSet)  {
    			delegateBase.onResume();
    		}
    	}
    }

    public static void onPause() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onPause();
    		}
    	}
    }

    public static void onCreate() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onCreate();
    		}
    	}
    }

    public static void onFinish() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onFinish();
    		}    		
    	}
    }

    public static void onStart() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onStart();
    		}    		
    	}
    }

    public static void onStop() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onStop();
    		}    		
    	}
    }

    public static void onDestroy() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onDestroy();
    		}    		
    	}
    }
    
    public static void onRestart() {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onRestart();
    		}    		
    	}
    }

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	if (m_delegateSet != null) {
    		for (WydDelegateBase delegateBase : m_delegateSet) {
    			delegateBase.onActivityResult(requestCode, resultCode, data);
    		}    		
    	}
	}
}
