package com.ge.predix.mobile.core;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * DBViewDefinition
 *
 * <p>
 * Defines a database map view and reducer function.
 *
 * <p>
 * Each view must define a map function. This map function uses the <code>mapFunction</code> method
 * to implement the logic for selecting documents from the database to include in the
 * results.
 *
 * <p>
 * In addition, each view may also define a reducer function.
 * This reducer function is used to perform aggregation on the documents returned by the map function.
 *
 * <p> The reducer function must be implemented by the <code>reduceFunction</code> method.
 *
 * <p>When the mapFunction runs it calls the <code>emitter.emit</code> method to generate
 * a sort key, or keys, and related value.
 *
 * @see DBTaskCompleteResult
 *
 *
 */
public abstract class DBViewDefinition {

	/** Emitter used to emit view results */
	public interface DBViewEmitter extends Emitter {
	}

	/**
	 * Adapts Couchbase Lite's mapper and reducer to this class's overridable functions. The
	 * emitter is wrapped so subclasses see only DBViewEmitter.
	 */
	private class MapReducer implements Mapper, Reducer {

		@Override
		public void map(Map<String, Object> document, final Emitter emitter) {
			mapFunction(document, (DBViewEmitter) (Object key, Object value) -> emitter.emit(key, value));
		}

		@Override
		public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
			return reduceFunction(keys, values, rereduce);
		}
	}

	/**
	 * A single adapter per view definition, so the same instance is handed out on every call.
	 */
	private MapReducer mapReducer = new MapReducer();

	MapReducer getMapReducer() {
		return this.mapReducer;
	}

    /**
     * reduceFunction
     * 
     * <p>Override <code>reduceFunction</code> to define a reducer function for this view.
     * This <code>reduceFunction</code> applies to the data stored by <code>mapFunction</code>
     * and if implemented must be a deterministic function that takes a group of keys and 
     * values and return a single result.
     * 
     * @param keys <code>keys</code> for which this reduceFunction will be invoked
     * @param values <code>values</code> for which this reduceFunction will be invoked
     * @param rereduce indicates whether this is a rereduction or not
     * @return reduceFunction result value
     */
    public Object reduceFunction(List<Object> keys, List<Object> values, boolean rereduce) {
        // The default returns the values unchanged; hasReducer treats it as "no reducer".
        return values;
    }

    // A view has a reducer when a subclass declares reduceFunction
    boolean hasReducer() {
	    // Starts as the subclass so that if the lookup fails, the result is true.
	    Class<?> declaringClass = getClass();
        try {
            Method reducerMethod = getClass().getMethod("reduceFunction", List.class, List.class, boolean.class);
            declaringClass = reducerMethod.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            PredixSDKLogger.error(this, e.getLocalizedMessage());
        } catch (SecurityException e) {
            PredixSDKLogger.error(this, e.getLocalizedMessage());
        }
        // An override inherited from an intermediate superclass counts as a reducer too.
        return !declaringClass.equals(DBViewDefinition.class);
    }

    /**
	 * mapFunction
	 *
	 * <p>Override <code>mapFunction</code> to define a map function for this view
	 *
	 * <p>The <code>mapFunction</code> must examine the <code>document</code> and call
	 * <code>emitter.emit</code> with the appropriate key/value pairs for the
	 * query to select the proper subset of information from each document.
	 *
	 */
	public abstract void mapFunction(Map<String, Object> document, DBViewEmitter emitter);

	/**
	 * getViewName
	 *
	 * <p>Name is used in views in CouchbaseLite.
	 *
	 * <p>This must be unique and different from other views in the database to work properly.
	 *
	 */
	public abstract String getViewName();

	/**
	 * getViewVersion
	 *
	 * <p>Version string to be used to differentiate between
	 * changes to the map function.
	 *
	 * <p>Each time the mapFunction is updated this string must be updated. Use
	 * any combination of characters to distinguish a new version.
	 *
	 */
	public abstract String getViewVersion();

}
