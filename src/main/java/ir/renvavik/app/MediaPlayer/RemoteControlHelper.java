/*
 * Looks up AudioManager's remote control client registration methods by reflection once, in a
 * static initializer, and invokes them only if every lookup succeeded.
 */
package ir.renvavik.app.MediaPlayer;

import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
    private static Method registerMethod;
    private static Method unregisterMethod;
    private static boolean supported = false;

    static {
        // Any lookup failure leaves supported false, so registerClient then does nothing instead
        // of throwing.
        try {
            Class clientClass = ReflectionHelper.loadClass(RemoteControlHelper.class.getClassLoader());
            registerMethod = AudioManager.class.getMethod("registerRemoteControlClient", clientClass);
            unregisterMethod = AudioManager.class.getMethod("unregisterRemoteControlClient", clientClass);
            supported = true;
        }catch(ClassNotFoundException|NoSuchMethodException|IllegalArgumentException|SecurityException e) {
        }
    }

    public static void registerClient(AudioManager am, RemoteControlClient client) {
        if(supported) {
            try {
                // Failures during invocation are logged with their message and stack trace, not
                // rethrown.
                registerMethod.invoke(am, client);
            } catch (Exception e) {
                Log.e("RemoteControlHelper", e.getMessage(), e);
            }
        }
    }
}
