// Stand-in for the outside metatype helper: hands on to bnd's Configurable.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Typed views of configuration dictionaries.
 */
public final class MetaConfigurable {
	/** No instances. */
	private MetaConfigurable() {
	}

	/** @return A view whose methods read the dictionary under their @Meta.AD ids; the flag is kept for the callers. */
	public static <T> T createConfigurable(Class<T> type, Dictionary<String, ?> properties, boolean strict) {
		return Configurable.createConfigurable(type, properties);
	}
}
