/*
 * Runs the kernel API end to end on one feature: a state listener is registered first so that
 * every later transition is printed, then a stream in the layout StaticFeatureLoader.read expects
 * is built and loaded, looked up, given a cloned string, loaded a second time to show the refusal,
 * and unloaded.
 */
package example;

import com.is2t.kf.StaticFeatureLoader;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.Kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A short kernel application: loads the example feature from a stream, shares a string with it,
 * then unloads it.
 */
public class KernelDemo {

	public static void main(String[] args) throws Exception {
		Kernel.addFeatureStateListener(new FeatureStateListener() {
			@Override
			public void stateChanged(Feature feature, Feature.State previousState) {
				// Feature.setState stores the new state before it notifies, so getState here
				// already returns the state just entered.
				System.out.println("listener: " + feature.getName() + " " + previousState + " -> " + feature.getState());
			}
		});

		// The feature stream: signature, kernel signature, UID, name, entry point.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] kernelSignature = Kernel.getInstance().getUID();
		out.write(StaticFeatureLoader.SIGNATURE);
		out.writeShort(kernelSignature.length);
		out.write(kernelSignature);
		// UID length, then its bytes: writeBytes writes one byte per char, so the five characters
		// of "clock" match the length 5.
		out.writeShort(5);
		out.writeBytes("clock");
		out.writeUTF("clock");
		out.writeUTF("example.clock.Clock");
		byte[] stream = bytes.toByteArray();

		Feature clock = Kernel.load(new ByteArrayInputStream(stream));
		Thread.sleep(200);
		for (Feature f : Kernel.getAllLoadedFeatures()) {
			System.out.println("loaded: " + f.getName() + " " + f.getState());
		}
		System.out.println("found by name: " + (Kernel.getFeatureByName("clock") == clock));

		String copy = Kernel.clone("hello", clock);
		System.out.println("clone of \"hello\" is owned by: " + Kernel.getOwner(copy).getName());

		try {
			// The same bytes carry the same UID, so the kernel's UID check refuses them and names
			// the feature already loaded.
			Kernel.load(new ByteArrayInputStream(stream));
		} catch (AlreadyLoadedFeatureException e) {
			System.out.println("second load refused: already loaded as " + e.getLoadedFeature().getName());
		}

		System.out.println("unloaded: " + Kernel.unload(clock));
		System.out.println("loaded features left: " + Kernel.getAllLoadedFeatures().length);
	}
}
