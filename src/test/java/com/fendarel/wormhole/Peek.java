package com.fendarel.wormhole;

import java.lang.reflect.Field;

/** Reads a private field, for tests that check state that no method returns. */
final class Peek
{
	static Object field(Object owner, String name)
	{
		// getDeclaredField sees only the fields a class declares itself, so inherited fields such
		// as an Engine's are found by walking up.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e)
			{
				// look in the superclass
			} catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
