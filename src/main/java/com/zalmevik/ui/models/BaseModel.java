/*
 * Reflection helper that sets a property on the held entity by calling each public method named
 * "set" plus the given name. It converts the value according to that method's first parameter
 * type: String and Date are cast, Integer is parsed from a String, and setters of any other type
 * are skipped.
 */
package com.zalmevik.ui.models;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONObject;

abstract class BaseModel<T> {

	private T entity;

	public BaseModel(JSONObject json) {
		
	}

	public void doInitEntity(String string, Object obj) throws Exception {
		String setMethodName = "set" + string;
		Method[] methods = entity.getClass().getMethods();
		for (Method method : methods) {
			if (setMethodName.equals(method.getName())) {
				Class<?>[] classes = method.getParameterTypes();
				String parameterName = classes[0].getName();
				if (parameterName.equals("java.lang.String")) {
					method.invoke(entity, (String) obj);
				} else if (parameterName.equals("java.util.Date")) {
					method.invoke(entity, (Date) obj);
				} else if (parameterName.equals("java.lang.Integer")) {
					method.invoke(entity, new Integer((String) obj));
				}
			}
		}
	}

}
