/*
 * Creates a SystemManager without running its constructor, builds a BatchCallLoader from it and
 * reads two private fields by reflection to check they hold the loader's defaults.
 */
package com.lanlaria.safe.manager.queue;

import static org.junit.Assert.assertEquals;

import com.lanlaria.safe.manager.system.SystemManager;

import java.lang.reflect.Field;

import org.junit.Test;

import sun.reflect.ReflectionFactory;

/**
 * BatchCallLoader's defaults apply where a setting is missing (a SystemManager whose constructor
 * never ran has no settings).
 */
public class BatchCallLoaderTest
{
	@Test
	public void defaultsApplyWhereTheSettingsAreMissing() throws Exception
	{
		// The serialization constructor runs only Object's constructor, so every SystemManager
		// field keeps its Java default.
		SystemManager sm = (SystemManager) ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(SystemManager.class, Object.class.getDeclaredConstructor()).newInstance();
		BatchCallLoader loader = new BatchCallLoader(sm);
		assertEquals("SafeServer01", field(loader, "m_SafeServerName"));
		assertEquals("SAFE_QUEUE_DATASOURCE", field(loader, "m_batchDataSourceName"));
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
