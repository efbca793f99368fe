/*
 * A Robolectric runner that changes only class loading; tests choose it with @RunWith.
 */
package net.allavan.angel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries a few org.apache.http classes of Android's own (SSLSocketFactory among
 * them) that break HttpClient 4.5's https; this runner takes the whole package from HttpClient.
 */
public class HttpClientRunner extends RobolectricTestRunner {

	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Every class under org.apache.http. is left out of Robolectric's instrumenting loader, so
		// those shipped in android-all are not used.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
