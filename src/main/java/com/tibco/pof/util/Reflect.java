package com.tibco.pof.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Reflect
{

	/**
	 * Cache from a class to its list of fields; reached only under the class lock in getFields.
	 */
	private static HashMap mFields = new HashMap();

	/**
	 * Retreive a list of {@link Field} declared for a class. Only the fields
	 * of the class itself and all of those of super classes are returned.
	 * <br><i>WARNING! This routine imposes alot more restrictions than are
	 * required on any field that willl be serialized in an entity instance
	 * such that these restictions do not make sense for serialized field.</i>
	 * <br>
	 * @param clazz the class to inspect
	 * @return A {@link List} each element being a {@link Field}.
	 * @throws RuntimeException if any of a number of requisite conditions are
	 * not met for all fields in the given class and all superclasses.
	 */
	public synchronized static List getFields( Class clazz )
	{
		if (mFields.get(clazz) != null)
		{
			return (List)mFields.get(clazz);
		}
		else
		{
			HashMap map = new HashMap();
			Class c = clazz;
			// Walks up to but not including Object, so fields declared on Object are never
			// examined.
			while (c != null && c != Object.class)
			{
				Field[] f = c.getDeclaredFields();
				for (int i = 0; i< f.length; i++)
				{
					// Skip static
					int mod = f[i].getModifiers();
					if (Modifier.isStatic(mod))
						continue;
					// Transient fields are left out of the result and are not checked.
					if (Modifier.isTransient(mod))
						continue;

					if (Modifier.isPrivate(mod))
						throw new RuntimeException("Field " + f[i].getName()+" cannot have the private modifier. This prevents obscufating the entity in class " + clazz.getName());
					if (  Modifier.isPublic(mod)
					   || Modifier.isProtected(mod))
					{
					}
					else
						throw new RuntimeException("Field " + f[i].getName()+" cannot be package visible (no protected or public modifier). This prevents obscufating the entity in class " + clazz.getName());

					if (!f[i].isAccessible())
						f[i].setAccessible(true);

					// A superclass field with a subclass field's name is rejected, since the map
					// is keyed by name alone.
					if (map.containsKey(f[i].getName()))
						throw new RuntimeException("Field " + f[i].getName()+" in class " + clazz.getName() + " already defined in a superclass. Serialization will not work.");

					if (f[i].getName().startsWith("__"))
						throw new RuntimeException("Field " + f[i].getName()+" cannot start with double underscores, '__', "+" in class " + clazz.getName());

					map.put(f[i].getName(), f[i]);
				}
				c = c.getSuperclass();
			}
			// The list comes from a HashMap, so field order is not defined. The same list object
			// is returned to every caller.
			ArrayList l = new ArrayList(map.values());
			mFields.put(clazz, l);
			return l;
		}
	}


	public static Method getDeclaredMethod( Class cls, String name, Class[] parameterTypes ) throws NoSuchMethodException
	{
		Class c = cls;
		// Keeps the first failure, which names the requested class, to throw if no class in the
		// chain declares the method.
		NoSuchMethodException noSuchMethodException = null;
		while (c != null && c != Object.class)
		{
			try {
					Method m = c.getDeclaredMethod(name, parameterTypes);
					if (!m.isAccessible())
						m.setAccessible( true );
					return m;
			}
			catch (NoSuchMethodException e)
			{
				if (noSuchMethodException == null)
					noSuchMethodException = e;
				c = c.getSuperclass();
				continue;
			}
		}
		// If cls is null or Object, noSuchMethodException is still null here, and throwing null
		// raises a NullPointerException.
		throw noSuchMethodException;
	}



	/**
	 * Search superclasses for a field if the specified class does not have it
	 * in its declared fields.
	 * @param clazz The class to search for the field.
	 * @param fieldname The name of the field to retrieve.
	 * @return A {@link Field} instance for the specified class and fieldname.
	 * @throws NoSuchFieldException if the field does not exist in the class
	 * or any of its superclasses.
	 */
	public static Field getDeclaredField( Class clazz, String fieldname ) throws NoSuchFieldException
	{
		Class c = clazz;
		// Same first-failure rule as getDeclaredMethod; a null or Object class ends in a
		// NullPointerException.
		NoSuchFieldException noSuchFieldException = null;
		while (c != null && c != Object.class)
		{
			try {
					Field f = c.getDeclaredField(fieldname);
					if (!f.isAccessible())
						f.setAccessible( true );
					return f;
			}
			catch (NoSuchFieldException e)
			{
				if (noSuchFieldException == null)
					noSuchFieldException = e;
				c = c.getSuperclass();
				continue;
			}
		}
		throw noSuchFieldException;
	}

}
