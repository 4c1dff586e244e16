package it.ixroto.inbooki;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric runner that starts the backend replacement once, outside the sandbox. */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		backend.Backend.start();
	}
}
