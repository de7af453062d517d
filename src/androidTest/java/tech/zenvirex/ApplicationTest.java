/*
 * Instrumented test case for the base Application class; it defines no test methods.
 */
package tech.zenvirex;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
