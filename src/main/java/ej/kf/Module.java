package ej.kf;

import com.is2t.kf.ModuleData;
import com.is2t.kf.ScheduleContext;

/**
 * A module: the kernel or a feature. It owns objects and threads.
 */
public class Module {

	/**
	 * The threads of this module.
	 */
	final ScheduleContext scheduleContext = new ScheduleContext();

	private final ModuleData data;

	Module(ModuleData data) {
		this.data = data;
	}

	/**
	 * Returns the name of this module.
	 * 
	 * @return the module name.
	 */
	public String getName() {
		// Index 0 of the module data is the name.
		return data.getValue(0);
	}

	/**
	 * Returns the unique identifier of this module.
	 * 
	 * @return the module UID.
	 */
	public byte[] getUID() {
		// This is the array held in the module data itself; changing it changes the UID.
		return data.getUID();
	}

	/**
	 * Returns the data this module was created from.
	 * 
	 * @return the module data.
	 */
	public ModuleData getProvider() {
		return data;
	}
}
