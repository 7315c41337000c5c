/*
 * A JUnit runner that runs tests inside the MicroEmulator MIDlet environment. The first runner to
 * load sets up a headless emulator with the default device and one MIDlet class loader that every
 * test class shares, and each test class is loaded again through it. run then invokes the found
 * methods one by one on a fresh instance of that loaded class, reporting to JUnit against
 * descriptions built from the original class.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class's public test* methods the way the host runs the game: with the host's MIDP
 * device set up, and the test and game classes loaded by the host's MIDlet class loader, which
 * rewrites their resource reads (under a plain JVM "/sc.hy".getClass().getResourceAsStream is
 * null). That loader drops annotations, so tests are found by name.
 */
public final class InHost extends Runner {
    /**
     * Shared by every test class, so game and test statics live in this one loader for the whole
     * run.
     */
    private static MIDletClassLoader loader;
    private final Class<?> loaded;
    private final Description description;
    private final ArrayList<Method> tests = new ArrayList<Method>();

    public InHost(Class<?> testClass) throws Exception {
        // The loaded copy, not testClass, is searched and invoked; testClass only names the
        // descriptions.
        loaded = load(testClass);
        description = Description.createSuiteDescription(testClass);
        // getMethods lists public methods, inherited ones too; children are added in the same
        // order as tests, which run relies on to pair them by index.
        for (Method m : loaded.getMethods()) {
            if (m.getName().startsWith("test") && m.getParameterTypes().length == 0) {
                tests.add(m);
                description.addChild(Description.createTestDescription(testClass, m.getName()));
            }
        }
    }

    /**
     * Synchronized so that runners built in parallel create the loader once.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            Headless headless = new Headless();
            // The emulator field is private, so it is read by reflection.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList<Object>(), new DeviceEntry("Default device",
                    null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            loader = new MIDletClassLoader(InHost.class.getClassLoader());
            // The build's compiled game and test classes.
            loader.addURL(new File("target/classes").toURI().toURL());
            loader.addURL(new File("target/test-classes").toURI().toURL());
            loader.addClassURL("org.microemu.Injected");
            loader.addClassURL("org.junit.Assert");
            // The injected class is exempted from the loader's class rewriting.
            loader.disableClassPreporcessing(org.microemu.Injected.class);
            // Points the emulator's resource reads at this loader.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(testClass.getName());
    }

    public Description getDescription() {
        return description;
    }

    public void run(RunNotifier notifier) {
        for (int i = 0; i < tests.size(); i++) {
            Description test = description.getChildren().get(i);
            notifier.fireTestStarted(test);
            try {
                // A new instance per test, so instance fields never carry over between tests;
                // statics do.
                tests.get(i).invoke(loaded.newInstance());
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the assertion error itself is reported.
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            // Reached after failures too, so every started test is finished.
            notifier.fireTestFinished(test);
        }
    }
}
