/*
 * Turns a plain RowBase, such as the one SysTableBase.getEntity returns, into a new instance of a
 * typed subclass.
 */
package com.dradavo.data.util;

import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.RowBase;

import java.util.HashMap;

public class RowBaseToSubClass {

	/**
	 * 将RowBase转换为其子类的新实例，值相同；row为null时返回null
	 */
	@SuppressWarnings("rawtypes")
	public static <T extends RowBase> T getSubClass(Class<T> subClass, RowBase row) throws ServiceException {
		if (row == null) {
			return null;
		}
		try {
			// The subclass needs a no-argument constructor; any reflective failure becomes a
			// ServiceException.
			T sub = subClass.getDeclaredConstructor().newInstance();
			// The map is copied, so adding or removing fields in one row does not change the
			// other.
			sub.setCurrentObjects(new HashMap<String, Object>(row.getCurrentObjects()));
			return sub;
		} catch (ReflectiveOperationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
