// Stand-in for android.test.AndroidTestCase, which android-all lacks: a JUnit 3 TestCase with a
// Context. The suites run under Robolectric (the app's default config: sdk from
// robolectric.properties, manifest and resources from test_config.properties) through the runner
// below, which JUnit 4 finds through @RunWith's @Inherited: public void no-argument test* methods in
// name order, setUp()/tearDown() around each, one instance per method, so state the suites share
// lives in static fields, which stay for the whole class. Abstract, so surefire does not run it alone.
package android.test;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AndroidTestCase.Runner.class)
public abstract class AndroidTestCase extends TestCase {

    /** The application Robolectric made for the running test. */
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public final void runSetUp() throws Exception {
        // Test setup: the sample photo DirectUpload sends, at the root of external storage.
        InputStream photo = AndroidTestCase.class.getResourceAsStream("/tpi_sample_photo.jpg");
        Files.copy(photo, new File(Environment.getExternalStorageDirectory(), "tpi_sample_photo.jpg").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        photo.close();
        setUp();
    }

    @After
    public final void runTearDown() throws Exception {
        tearDown();
    }

    /** Robolectric runner for JUnit 3 style classes: test* methods, sorted by name. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            return junit3Methods(getTestClass().getJavaClass());
        }

        @Override
        protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
                throws InitializationError {
            return new HelperTestRunner(bootstrappedTestClass) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return junit3Methods(getTestClass().getJavaClass());
                }
            };
        }

        static List<FrameworkMethod> junit3Methods(Class<?> c) {
            List<FrameworkMethod> out = new ArrayList<FrameworkMethod>();
            for (Method m : c.getMethods()) {
                if (m.getName().startsWith("test") && m.getParameterTypes().length == 0
                        && m.getReturnType() == Void.TYPE && !Modifier.isStatic(m.getModifiers())) {
                    out.add(new FrameworkMethod(m));
                }
            }
            Collections.sort(out, new Comparator<FrameworkMethod>() {
                @Override
                public int compare(FrameworkMethod a, FrameworkMethod b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            return out;
        }
    }
}
