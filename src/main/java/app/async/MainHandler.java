/*
 * Posts runnables to the main thread's looper. An empty tag uses a plain delayed post. Any other
 * tag, including null, goes through postAtTime with a shared per-tag token object. A static map
 * keeps one token per tag, with a reference count that rises on each tagged post. releaseToken
 * lowers that count and removes the map entry at zero, and both token methods lock the map.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class MainHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Runnable callback = msg.getCallback();

            if (callback != null) {
                callback.run();
                MainHandler.releaseToken((MessageToken) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    };
    private static final Map<String, MessageToken> tokenMap = new HashMap<>();

    private static void releaseToken(MessageToken token) {
        synchronized (tokenMap) {
            // At zero the entry is removed, but it is put back if the map holds a different token
            // for this key, so only this token's own entry is ever dropped.
            if (--token.refCount == 0) {
                String key = token.key;
                MessageToken oldToken = tokenMap.remove(key);
                if (oldToken != token) {
                    tokenMap.put(key, oldToken);
                }
            }
        }
    }

    public static void postDelayed(String tag, Runnable runnable, long millis) {
        if ("".equals(tag)) {
            mainHandler.postDelayed(runnable, millis);
        } else {
            // The deadline is on the uptime clock that postAtTime expects: uptime 10000 with
            // millis 500 gives 10500.
            long time = SystemClock.uptimeMillis() + millis;
            mainHandler.postAtTime(runnable, acquireToken(tag), time);
        }
    }

    private static MessageToken acquireToken(String key) {
        synchronized (tokenMap) {
            MessageToken token = tokenMap.get(key);

            if (token == null) {
                token = new MessageToken(key);
                tokenMap.put(key, token);
            }

            ++token.refCount;

            return token;
        }
    }

    private static final class MessageToken {
        int refCount = 0;
        final String key;

        private MessageToken(String key) {
            this.key = key;
        }
    }
}
