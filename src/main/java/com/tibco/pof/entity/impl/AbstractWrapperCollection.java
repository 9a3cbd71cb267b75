package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.log.Logger;

import java.lang.reflect.InvocationTargetException;

/**
 * An entity collection whose notification entities are wrapped in an
 * instance of a wrapper class.
 */
public class AbstractWrapperCollection
	extends AbstractEntityCollection
  implements EntityCollection, NotifiableCache {
	protected transient Class mWrapperClass;

	/**
	 *
	 * @param entityClass
	 * @param entity the parent entity, whose domain is used.
	 * @param wrapperClass class with a constructor taking an Entity.
	 * @throws NoSuchMethodException if the wrapper class has no such constructor.
	 */
	public AbstractWrapperCollection(Class entityClass, Entity entity,
									 Class wrapperClass)
		throws NoSuchMethodException {
			super(entityClass, ((AbstractEntityDomain) entity.getDomain()).getEntityStore(),
				  (AbstractEntityDomain)entity.getDomain());
			mWrapperClass = wrapperClass;
			// Checked here so that a wrapper without an (Entity) constructor fails at construction
			// rather than at the first notification.
			mWrapperClass.getConstructor(new Class[] {Entity.class});
	}

	protected Entity wrapNotificationEntity(Entity notifiedEntity) {
		Object arr[] = new Object[] {notifiedEntity};
		Object retVal = null;
		try {
			// The constructor is looked up again on every notification; each reflection failure is
			// rethrown as a RuntimeException.
			retVal = mWrapperClass.getConstructor(new Class[] {Entity.class}).
				newInstance(arr);
		}

			catch (NoSuchMethodException e) {
				throw new RuntimeException(e.toString());
			}

			catch (IllegalAccessException e) {
				Logger.getLogger().debug("errorRole",
										 this.getClass().getName(),
										 Logger.getExceptionStackTrace(e), null);
				throw new RuntimeException(e.toString());
			}

			catch (InstantiationException e) {
				Logger.getLogger().debug("errorRole",
										 this.getClass().getName(),
										 Logger.getExceptionStackTrace(e), null);
				throw new RuntimeException(e.toString());
			}

			catch (InvocationTargetException e) {
				Logger.getLogger().debug("errorRole",
										 this.getClass().getName(),
										 Logger.getExceptionStackTrace(e), null);
				throw new RuntimeException(e.toString());
			}
		return (Entity)retVal;
	}

}
