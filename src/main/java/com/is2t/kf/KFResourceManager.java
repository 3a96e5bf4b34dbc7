package com.is2t.kf;

import ej.lang.ResourceManager;

/**
 * The resource manager that the kernel installs.
 */
public class KFResourceManager extends ResourceManager {

}
