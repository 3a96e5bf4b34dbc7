/*
 * Tests the kernel through its static API, with one shared kernel for all tests. The stream helper
 * writes feature bytes in the layout StaticFeatureLoader.read expects, install turns them into an
 * installed feature, and load also starts it. Each feature is named after its UID, so tests find
 * features by that name. The @After method unloads every feature that is not a boot image, so each
 * test starts from the boot features alone and a feature left running fails the test that created
 * it.
 */
package ej.kf.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.is2t.kf.DefaultExceptionHandler;
import com.is2t.kf.StaticFeatureLoader;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Converter;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.kf.Proxy;
import ej.kf.ResourceControlListener;
import ej.kf.UncaughtExceptionHandler;
import ej.kf.UnknownFeatureException;
import ej.kf.test.a.A;
import ej.kf.test.a.Greeter;
import ej.kf.test.b.B;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

/**
 * The kernel's jobs, through its API. Surefire boots it with the images boot1 and boot2 around an
 * empty slot, and with {@link TestLoader} as the dynamic loader.
 */
public class KernelTest {

	/**
	 * Writes the signature, the kernel signature and the UID, each length-prefixed except the
	 * signature, then the UID again as the name and the entry point. For example, with the 4-byte
	 * static signature, UID "a", entry point "x.A" and a kernel UID of k bytes, the stream is 4 +
	 * (2 + k) + 3 + 3 + 5 = 17 + k bytes.
	 */
	static byte[] stream(byte[] signature, byte[] kernelSignature, String uid, String entryPoint) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(signature);
		out.writeShort(kernelSignature.length);
		out.write(kernelSignature);
		out.writeShort(uid.length());
		out.writeBytes(uid);
		out.writeUTF(uid);
		out.writeUTF(entryPoint);
		return bytes.toByteArray();
	}

	/** Installs a feature named as its UID. */
	static Feature install(String uid, Class<?> entryPoint) throws Exception {
		// The running kernel's own UID is used as the kernel signature, so the compatibility check
		// passes and only the UID can make the install fail.
		byte[] s = stream(StaticFeatureLoader.SIGNATURE, Kernel.getInstance().getUID(), uid, entryPoint.getName());
		return Kernel.install(new ByteArrayInputStream(s));
	}

	/**
	 * Feature.start sets STARTED right after Kernel.start returns, so the state is STARTED here
	 * even before the entry point has run.
	 */
	static Feature load(String uid, Class<?> entryPoint) throws Exception {
		Feature f = install(uid, entryPoint);
		f.start();
		return f;
	}

	/**
	 * Iterates over the array taken before any unload. assertTrue makes the test fail if a
	 * feature's threads outlive the stop timeout.
	 */
	@After
	public void unloadAllButBootFeatures() throws Exception {
		Feature[] features = Kernel.getAllLoadedFeatures();
		for (int i = -1; ++i < features.length;) {
			// Features whose names start with "boot" come from the boot images and must stay for
			// the next tests.
			if (!features[i].getName().startsWith("boot"))
				assertTrue(Kernel.unload(features[i]));
		}
	}

	/**
	 * Keeps the order of getAllLoadedFeatures, which the list comparisons below depend on.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Feature f : Kernel.getAllLoadedFeatures())
			names.add(f.getName());
		return names;
	}

	@Test
	public void bootRegistersInstalledFeaturesAndAsksTheDynamicLoaderFirst() throws Exception {
		Feature[] features = Kernel.getAllLoadedFeatures();
		assertEquals(Arrays.asList("boot1", "boot2"), names());
		assertSame(Feature.State.INSTALLED, features[0].getState());
		assertSame(Feature.State.INSTALLED, features[1].getState());
		assertSame(features[1], Kernel.getFeatureByName("boot2"));

		// TestLoader.Asked counts the calls to the dynamic loader. A stream with the static
		// signature still raises it by one, which shows the dynamic loader is asked before the
		// built-in one.
		int asked = TestLoader.Asked;
		install("static", B.class);
		assertEquals(asked + 1, TestLoader.Asked);
	}

	@Test
	public void installListsAndFindsTheFeature() throws Exception {
		Feature f = install("a", A.class);
		assertSame(Feature.State.INSTALLED, f.getState());
		assertEquals(Arrays.asList("boot1", "boot2", "a"), names());
		assertSame(f, Kernel.getFeatureByName("a"));
		// An unknown name gives null rather than an exception.
		assertNull(Kernel.getFeatureByName("none"));
	}

	@Test
	public void installRejectsBadStreams() throws Exception {
		byte[] kernel = Kernel.getInstance().getUID();
		try {
			// No loader knows the signature "XXXX", so the install fails with error code "1".
			Kernel.install(new ByteArrayInputStream(stream("XXXX".getBytes(), kernel, "x", "x.X")));
			fail();
		} catch (InvalidFormatException e) {
			assertEquals("1", e.getMessage());
		}
		try {
			// Two bytes are fewer than the 4-byte signature, and the install fails with the same
			// code.
			Kernel.install(new ByteArrayInputStream("KF".getBytes()));
			fail();
		} catch (InvalidFormatException e) {
			assertEquals("1", e.getMessage());
		}
		try {
			// The kernel signature differs from the running kernel's UID, so the feature is
			// refused as incompatible.
			Kernel.install(new ByteArrayInputStream(stream(StaticFeatureLoader.SIGNATURE, "OTHER".getBytes(), "x", "x.X")));
			fail();
		} catch (IncompatibleFeatureException e) {
			// expected
		}
		Feature a = install("a", A.class);
		try {
			// A second stream with UID "a" is refused even with another entry point, and the
			// exception carries the first feature; the list below shows nothing was added.
			install("a", B.class);
			fail();
		} catch (AlreadyLoadedFeatureException e) {
			assertSame(a, e.getLoadedFeature());
		}
		assertEquals(Arrays.asList("boot1", "boot2", "a"), names());
	}

	@Test
	public void installReusesAFreedSlot() throws Exception {
		install("x", A.class);
		Feature y = install("y", A.class);
		install("z", A.class);
		List<String> before = names();
		// Kernel.uninstall works here because y was never started, and Feature.uninstall accepts
		// an INSTALLED feature.
		Kernel.uninstall(y);
		install("w", A.class);
		List<String> after = names();
		assertEquals(before.size(), after.size());
		// The new feature takes the place of the freed one: if y was at index i, after.get(i) must
		// be "w" while the count stays the same.
		assertEquals("w", after.get(before.indexOf("y")));
	}

	@Test
	public void dynamicLoaderUsesTheKernelServices() throws Exception {
		// Uses the dynamic loader's own signature. The second install below is refused with the
		// same feature, which shows this loader also goes through the kernel's UID check.
		byte[] s = stream(TestLoader.SIGNATURE, Kernel.getInstance().getUID(), "dyn", B.class.getName());
		Feature f = Kernel.install(new ByteArrayInputStream(s));
		assertSame(f, Kernel.getFeatureByName("dyn"));
		try {
			Kernel.install(new ByteArrayInputStream(s));
			fail();
		} catch (AlreadyLoadedFeatureException e) {
			assertSame(f, e.getLoadedFeature());
		}
	}

	@Test
	public void startRunsTheEntryPointOnAFeatureThread() throws Exception {
		// Clears entries that earlier tests may have left in the shared queue.
		A.Seen.clear();
		Feature f = load("a", A.class);
		assertSame(Feature.State.STARTED, f.getState());
		// Waits up to five seconds for the entry point's report from its own thread.
		Object[] seen = A.Seen.poll(5, TimeUnit.SECONDS);
		Thread thread = (Thread) seen[0];
		assertEquals("a", thread.getName());
		assertSame(f, Kernel.getOwner(thread));
		assertSame(f, seen[1]);
		assertEquals(Boolean.FALSE, seen[2]);
		assertEquals(Boolean.TRUE, seen[3]);
	}

	@Test
	public void startFailuresGoToTheHandler() throws Exception {
		final LinkedBlockingQueue<Object[]> handled = new LinkedBlockingQueue<Object[]>();
		// Replaces the kernel handler; the finally block below restores the default for later
		// tests.
		Kernel.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Module module, Thread thread, Throwable e) {
				handled.add(new Object[] { module, thread, e });
			}
		});
		try {
			Feature f = load("failing", A.Failing.class);
			Object[] h = handled.poll(5, TimeUnit.SECONDS);
			assertSame(f, h[0]);
			assertEquals("failing", ((Thread) h[1]).getName());
			assertEquals("failing", ((Throwable) h[2]).getMessage());

			byte[] s = stream(StaticFeatureLoader.SIGNATURE, Kernel.getInstance().getUID(), "missing", "ej.kf.test.a.Missing");
			// The entry-point class cannot be found: Feature.initEntryPoint turns the
			// ClassNotFoundException into an InstantiationException, which reaches the handler
			// rather than the caller of Kernel.load.
			Feature missing = Kernel.load(new ByteArrayInputStream(s));
			h = handled.poll(5, TimeUnit.SECONDS);
			assertSame(missing, h[0]);
			assertTrue(h[2] instanceof InstantiationException);
		} finally {
			// Passing null restores a DefaultExceptionHandler, as checked after the block.
			Kernel.setUncaughtExceptionHandler(null);
		}
		assertTrue(Kernel.handler instanceof DefaultExceptionHandler);
	}

	@Test
	public void unloadStopsAndRemovesTheFeature() throws Exception {
		Feature f = load("b", B.class);
		try {
			// Feature.uninstall accepts only INSTALLED or STOPPED, so a started feature is refused
			// and keeps its state.
			Kernel.uninstall(f);
			fail();
		} catch (IllegalStateException e) {
			assertSame(Feature.State.STARTED, f.getState());
		}
		assertTrue(Kernel.unload(f));
		assertSame(Feature.State.UNINSTALLED, f.getState());
		assertEquals(Arrays.asList("boot1", "boot2"), names());
		try {
			// After the first unload the state is UNINSTALLED, so Feature.unload throws
			// UnknownFeatureException.
			Kernel.unload(f);
			fail();
		} catch (UnknownFeatureException e) {
			// expected
		}
	}

	@Test
	public void unloadGivesUpOnAThreadThatDoesNotEnd() throws Exception {
		// The test relies on this entry point's thread staying alive until Release is counted
		// down.
		Feature f = load("stubborn", A.Stubborn.class);
		long start = System.currentTimeMillis();
		// Feature.unload sets STOPPED, waits on the join, then returns false before uninstall, so
		// the feature stays STOPPED and listed.
		assertFalse(Kernel.unload(f));
		// The elapsed time shows that unload waited on the feature's threads before giving up.
		assertTrue(System.currentTimeMillis() - start >= 1900);
		assertSame(Feature.State.STOPPED, f.getState());
		assertSame(f, Kernel.getFeatureByName("stubborn"));
		A.Stubborn.Release.countDown();
		// From STOPPED, Feature.unload skips the stop step and only uninstalls, which works once
		// the thread has ended.
		assertTrue(Kernel.unload(f));
	}

	@Test
	public void listenersSeeEachTransition() throws Exception {
		final List<String> seen = new ArrayList<String>();
		FeatureStateListener listener = new FeatureStateListener() {
			@Override
			public void stateChanged(Feature feature, Feature.State previousState) {
				seen.add(feature.getName() + ":" + previousState + "->" + feature.getState());
			}
		};
		Kernel.addFeatureStateListener(listener);
		try {
			// Load and unload make four transitions; the install notification reports null as the
			// previous state.
			Kernel.unload(load("b", B.class));
		} finally {
			Kernel.removeFeatureStateListener(listener);
		}
		// Installed after the listener is removed, so its transition must not appear in the list.
		install("a", A.class);
		assertEquals(Arrays.asList("b:null->INSTALLED", "b:INSTALLED->STARTED", "b:STARTED->STOPPED",
				"b:STOPPED->UNINSTALLED"), seen);
	}

	@Test
	public void resourceControlListenersAreAddedAndRemoved() {
		ResourceControlListener listener = new ResourceControlListener() {
		};
		Kernel.addResourceControlListener(listener);
		Kernel.removeResourceControlListener(listener);
		try {
			// A null listener is rejected with NullPointerException.
			Kernel.addResourceControlListener(null);
			fail();
		} catch (NullPointerException e) {
			// expected
		}
	}

	@Test
	public void ownersAndContext() throws Exception {
		Feature a = install("a", A.class);
		Kernel kernel = Kernel.getInstance();
		// Instances and arrays of a class from feature a belong to a, while a string literal
		// belongs to the kernel.
		assertSame(a, Kernel.getOwner(new A()));
		assertSame(a, Kernel.getOwner(new A[0]));
		assertSame(kernel, Kernel.getOwner("s"));
		Object o = new Object();
		// setOwner moves an object to a feature and back to the kernel.
		Kernel.setOwner(o, a);
		assertSame(a, Kernel.getOwner(o));
		Kernel.setOwner(o, kernel);
		assertSame(kernel, Kernel.getOwner(o));
		// The test thread runs as kernel code, so no feature is the context owner.
		assertTrue(Kernel.isInKernelMode());
		assertNull(Kernel.getContextOwnerFeature());
		try {
			Kernel.getOwner(null);
			fail();
		} catch (NullPointerException e) {
			// expected
		}
	}

	@Test
	public void runUnderContextChecksTheRunnableOwner() throws Exception {
		Feature a = install("a", A.class);
		Feature b = install("b", B.class);
		Kernel kernel = Kernel.getInstance();
		// A one-element array lets the anonymous class and the lambda change the counter.
		final int[] runs = { 0 };
		Runnable kernelRunnable = new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		};
		Kernel.runUnderContext(kernel, kernelRunnable);
		// A kernel-owned runnable runs under the kernel's context or a feature's context.
		Kernel.runUnderContext(a, kernelRunnable);
		Runnable aRunnable = () -> runs[0]++;
		Kernel.setOwner(aRunnable, a);
		// A runnable owned by a runs under a's context; this third run brings the count to 3.
		Kernel.runUnderContext(a, aRunnable);
		assertEquals(3, runs[0]);
		try {
			// A feature-owned runnable is refused under the kernel or another feature, and the
			// count staying at 3 shows it did not run.
			Kernel.runUnderContext(kernel, aRunnable);
			fail();
		} catch (IllegalAccessError e) {
			// expected
		}
		try {
			Kernel.runUnderContext(b, aRunnable);
			fail();
		} catch (IllegalAccessError e) {
			// expected
		}
		assertEquals(3, runs[0]);
	}

	/**
	 * With toTarget false the result keeps its owner, which lets bindErrors reach the kernel's
	 * ownership check on converted objects.
	 */
	static <T> Converter<T> converter(final Class<T> type, final boolean toTarget) {
		return new Converter<T>() {
			@Override
			public T convert(T source, Feature targetOwner) {
				if (toTarget)
					Kernel.setOwner(source, targetOwner);
				return source;
			}

			@Override
			public Class<T> getType() {
				return type;
			}
		};
	}

	@Test
	public void convertersGoFromSubtypeToSupertype() {
		Converter<ArrayList> arrayList = converter(ArrayList.class, true);
		Converter<List> list = converter(List.class, true);
		Kernel.addConverter(arrayList);
		Kernel.addConverter(list);
		try {
			// An ArrayList source finds the ArrayList converter, though the List converter would
			// also fit.
			assertSame(arrayList, Kernel.getConverter(ArrayList.class, List.class));
			assertSame(list, Kernel.getConverter(List.class, List.class));
			assertNull(Kernel.getConverter(String.class, String.class));
			try {
				// A second converter for a type already registered is rejected.
				Kernel.addConverter(converter(List.class, true));
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		} finally {
			Kernel.removeConverter(arrayList);
			Kernel.removeConverter(list);
		}
		// Once both are removed, the lookup answers with a converter for Object, and none remains
		// for ArrayList to List.
		assertSame(Object.class, Kernel.getConverter(ArrayList.class, Object.class).getType());
		assertNull(Kernel.getConverter(ArrayList.class, List.class));
	}

	@Test
	public void bindRoutes() throws Exception {
		Feature a = install("a", A.class);
		Feature b = load("b", B.class);
		A.Hello hello = new A.Hello();

		Class type = ej.kf.test.b.Greeter.class;
		// Binding to b's Greeter gives an object owned by b whose get answers through the object
		// owned by a.
		ej.kf.test.b.Greeter direct = (ej.kf.test.b.Greeter) Kernel.bind((Object) hello, type, b);
		assertEquals("hello from a", direct.get());
		assertSame(b, Kernel.getOwner(direct));

		// Given the API type Supplier, bind picks the equivalent shared interface of b, so the
		// result is a b Greeter.
		Supplier<?> shared = Kernel.bind(hello, Supplier.class, b);
		assertTrue(shared instanceof ej.kf.test.b.Greeter);
		assertEquals("hello from a", shared.get());

		Object o = new Object();
		// With no shared interface to use, the result is an anonymous Proxy owned by b whose ref
		// is the original object.
		Proxy<?> proxy = (Proxy<?>) Kernel.bind(o, Object.class, b);
		assertSame(o, proxy.ref);
		assertSame(b, Kernel.getOwner(proxy));

		// With this property set, bind hands back the object itself; the finally block clears the
		// property for later tests.
		System.setProperty("com.is2t.kf.s3.mode", "true");
		try {
			assertSame(hello, Kernel.bind(hello, Supplier.class, b));
		} finally {
			System.clearProperty("com.is2t.kf.s3.mode");
		}
		// No bind above changed the owner of the original object.
		assertSame(a, Kernel.getOwner(hello));
	}

	@Test
	public void bindErrors() throws Exception {
		Feature installed = install("a", A.class);
		try {
			// A feature that is only installed cannot receive bound objects, and the message is
			// the state name.
			Kernel.bind(new Object(), Object.class, installed);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("INSTALLED", e.getMessage());
		}
		Feature b = load("b", B.class);
		Converter<List> keepsOwner = converter(List.class, false);
		Kernel.addConverter(keepsOwner);
		try {
			// The converter leaves the list owned by the kernel, so the bind is refused.
			Kernel.bind(new ArrayList<Object>(), List.class, b);
			fail();
		} catch (IllegalAccessError e) {
			// expected
		} finally {
			Kernel.removeConverter(keepsOwner);
		}
		try {
			Kernel.bind("s", String.class, b);
			fail();
		} catch (IllegalAccessError e) {
			// expected: no converter between String and String
		}
	}

	/**
	 * value is set so the test can see that the field was copied into the clone.
	 */
	public static class Box implements Cloneable {
		int value = 7;

		@Override
		public Box clone() throws CloneNotSupportedException {
			return (Box) super.clone();
		}
	}

	@Test
	public void cloneGivesTheCopyToTheOwner() throws Exception {
		Feature a = install("a", A.class);
		// The copy keeps its field values and belongs to the target owner.
		Box box = Kernel.clone(new Box(), a);
		assertEquals(7, box.value);
		assertSame(a, Kernel.getOwner(box));
		int[] array = { 1, 2 };
		int[] copy = Kernel.clone(array, a);
		assertNotSame(array, copy);
		assertArrayEquals(array, copy);
		assertSame(a, Kernel.getOwner(copy));
		String s = new String("abc");
		// A string clone is a new, equal instance owned by the target.
		String clone = Kernel.clone(s, a);
		assertEquals(s, clone);
		assertNotSame(s, clone);
		assertSame(a, Kernel.getOwner(clone));
		// Cloning toward the kernel gives a copy owned by the kernel.
		assertSame(Kernel.getInstance(), Kernel.getOwner(Kernel.clone(s, Kernel.getInstance())));
		try {
			// A plain Object is not Cloneable, so the clone fails; a null source fails with
			// NullPointerException.
			Kernel.clone(new Object(), a);
			fail();
		} catch (CloneNotSupportedException e) {
			// expected
		}
		try {
			Kernel.clone(null, a);
			fail();
		} catch (NullPointerException e) {
			// expected
		}
	}

	@Test
	public void sharedInterfaceQueries() throws Exception {
		Feature a = install("a", A.class);
		Feature b = install("b", B.class);
		// Greeter, from feature a, is a shared interface; Supplier is a kernel API type and not
		// one.
		assertTrue(Kernel.isSharedInterface(Greeter.class));
		assertFalse(Kernel.isSharedInterface(Supplier.class));
		assertTrue(Kernel.isAPI(Supplier.class));
		assertFalse(Kernel.isAPI(Greeter.class));
		assertTrue(Kernel.areEquivalentSharedInterfaces(Greeter.class, ej.kf.test.b.Greeter.class));
		assertFalse(Kernel.areEquivalentSharedInterfaces(Greeter.class, Supplier.class));
		// The answer depends on the target: b gets its own equivalent Greeter, and a gets Greeter
		// itself.
		assertSame(ej.kf.test.b.Greeter.class, Kernel.getSharedInterface(Greeter.class, Supplier.class, b));
		assertSame(Greeter.class, Kernel.getSharedInterface(Greeter.class, Supplier.class, a));
		assertSame(ej.kf.test.b.Greeter.class, Kernel.getEquivalentSharedInterface(Greeter.class, b));
		// Finds the shared interface of A.Hello that matches the API type Supplier.
		assertSame(Greeter.class, Kernel.getImplementedSharedInterface(A.Hello.class, Supplier.class));
		Proxy<Object> proxy = Kernel.newProxy((Object) "s", b);
		assertEquals("s", proxy.ref);
		assertSame(b, Kernel.getOwner(proxy));
	}

	@Test
	public void sharedInterfaceQueriesRejectWrongArguments() throws Exception {
		install("a", A.class);
		Feature b = install("b", B.class);
		// Each pair must be refused: Supplier is not a shared interface, and Runnable does not
		// match Greeter.
		Class<?>[][] bad = { { Supplier.class, Supplier.class }, { Greeter.class, Runnable.class } };
		for (Class<?>[] args : bad) {
			try {
				Kernel.getSharedInterface(args[0], args[1], b);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
		try {
			Kernel.getEquivalentSharedInterface(Supplier.class, b);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
		// Each pair must be refused with IllegalArgumentException; the pairs include a kernel
		// class, an array class and a second argument that is a class, not an interface.
		Class<?>[][] badImplemented = { { ArrayList.class, List.class }, { A.Hello[].class, Supplier.class },
				{ A.Hello.class, A.class }, { A.Hello.class, Runnable.class } };
		for (Class<?>[] args : badImplemented) {
			try {
				Kernel.getImplementedSharedInterface(args[0], args[1]);
				fail();
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
