/*
 * Host part (stubs/host): runs the app under Robolectric as the phone would. Android supplies
 * BouncyCastle as a security provider (the app's AES/CBC/PKCS7Padding needs it); the JVM does not,
 * so it is registered here, once, before any app code runs. Before each test the phone's services
 * that Robolectric lacks are installed (Device). Robolectric runs every test in one
 * process, and the app keeps singletons in static fields: after each test they are cleared and
 * their timers and the microphone's capture stopped, as the end of the app's process does, so the
 * next test starts afresh.
 */
package com.branovik.hearbysee.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.Timer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class HostRunner extends RobolectricTestRunner {
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** The classes whose static singletons live as long as the app's process. */
    static final String[] SINGLETONS = {
            "com.branovik.hearbysee.http.HttpManager", "com.branovik.hearbysee.http.OkHttpClientHolder",
            "com.branovik.hearbysee.RealmManager", "io.realm.Realm", "com.branovik.hearbysee.SpeechManager",
            "com.branovik.hearbysee.speech.SpeechService", "com.branovik.hearbysee.AudioLogger",
            "com.branovik.hearbysee.UIManager", "com.branovik.hearbysee.audio.BuiltinAudioRecorder",
            "com.melsalio.cognitive.speech.service.AccessTokenManager",
    };

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Class.forName(Device.class.getName(), true, bootstrappedMethod.getDeclaringClass().getClassLoader())
                .getMethod("install").invoke(null);
    }

    /** The timers a singleton runs end with the process, too, and so does the microphone's capture. */
    private static void endWork(Object singleton) throws ReflectiveOperationException {
        if (singleton == null) {
            return;
        }
        if (singleton.getClass().getName().equals("com.branovik.hearbysee.audio.BuiltinAudioRecorder")) {
            Field field = singleton.getClass().getDeclaredField("captureThread");
            field.setAccessible(true);
            Thread capture = (Thread) field.get(singleton);
            singleton.getClass().getMethod("pause").invoke(singleton);
            if (capture != null) {
                try {
                    capture.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                Timer timer = (Timer) field.get(singleton);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        ClassLoader app = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            Class.forName(Glasses.class.getName(), true, app).getMethod("takeOff").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name, false, app).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        endWork(field.get(null));
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
