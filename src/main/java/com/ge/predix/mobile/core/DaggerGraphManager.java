package com.ge.predix.mobile.core;

import dagger.ObjectGraph;

/**
 * DaggerGraphManager
 *
 * <p>
 *
 *
 * This class is used to instantiate the DI graph, inject classes and obtain the graph application.
 */
public class DaggerGraphManager {

	/**
	 * Static state is shared by every instance, so all of them use one application graph until
	 * reset() clears it.
	 */
	static ObjectGraph applicationGraph = null;
	static MobileManagerModule mobileManagerModule = null;

	public static void reset() {
		applicationGraph = null;
		mobileManagerModule = null;
	}

	public DaggerGraphManager() {
	}

	DaggerGraphManager(ObjectGraph applicationGraph) {
		DaggerGraphManager.applicationGraph = applicationGraph;
	}

	/**
	 * injectWithApplicationGraph
	 *
	 * <p>
	 *
	 * Uses the application graph to inject the specified object.
	 *
	 * @param injectTarget Object to inject.
	 */
	public void injectWithApplicationGraph(Object injectTarget) {
		ObjectGraph graph = getApplicationGraph();
		graph.injectStatics();
		graph.inject(injectTarget);
	}

	/**
	 * injectWithGraph
	 *
	 * <p>
	 *
	 * Inject the specified object using a graph created from the specified modules
	 *
	 * @param injectTarget
	 * @param module
	 */
	public void injectWithGraph(Object injectTarget, Object... module) {
		ObjectGraph graph = ObjectGraph.create(module);
		graph.inject(injectTarget);
	}

	/**
	 * injectWithApplicationGraphPlus
	 *
	 * <p>
	 *
	 * Injects the specified object using a graph create from the application graph with the specified extension.
	 *
	 *
	 * @param injectTarget
	 * @param module
	 */
	public void injectWithApplicationGraphPlus(Object injectTarget, Object... module) {
		// A null module array falls back to the plain application graph; an empty array still goes
		// through plus.
		if (module == null) {
			injectWithApplicationGraph(injectTarget);
			return;
		}

		ObjectGraph graph = getApplicationGraph();
		graph = graph.plus(module);
		graph.inject(injectTarget);
	}

	void updateAuthenticationManager(AuthenticationManager authenticationManager) {
		MobileManagerModule module = getMobileManagerModule();
		if (module != null) {
			module.setAuthenticationManager(authenticationManager);
		}
	}

	void updateViewInterface(ViewInterface viewInterface) {
		MobileManagerModule module = getMobileManagerModule();
		if (module != null) {
			module.setViewInterface(viewInterface);
		}
	}

	protected ObjectGraph getApplicationGraph() {
		if (applicationGraph == null) {
			mobileManagerModule = getMobileManagerModule();
			// The module is given its own graph so it can inject later objects within the same
			// application scope.
			applicationGraph = ObjectGraph.create(mobileManagerModule); // Application scope
			mobileManagerModule.setGraph(applicationGraph);
		}

		return applicationGraph;
	}

	private MobileManagerModule getMobileManagerModule() {
		if (mobileManagerModule == null) {
			mobileManagerModule = new MobileManagerModule();
		}
		return mobileManagerModule;
	}
}
