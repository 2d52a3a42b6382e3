package app.util;

import com.l2fprod.common.propertysheet.DefaultProperty;

import java.lang.reflect.Method;

/**
 * A property-sheet property bound by name to a bean property: it reads the value through the
 * bean's getter (get/is + name) and writes it through its setter (set + name).
 */
public class BeanProperty extends DefaultProperty {

	public BeanProperty(Class beanClass, String name, String category, String displayName, String description) {
		this(beanClass, name, category, displayName, description, true);
	}

	public BeanProperty(Class beanClass, String name, String category, String displayName, String description, boolean editable) {
		setName(name);
		setCategory(category);
		setDisplayName(displayName);
		setShortDescription(description);
		setEditable(editable);
		setType(getter(beanClass).getReturnType());
	}

	private String suffix() {
		String n = getName();
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	private Method getter(Class c) {
		try {
			return c.getMethod("get" + suffix());
		} catch (NoSuchMethodException e) {
			try {
				return c.getMethod("is" + suffix());
			} catch (NoSuchMethodException e2) {
				throw new IllegalArgumentException("No getter for property " + getName() + " in " + c.getName());
			}
		}
	}

	/** Takes the value from the bean's getter (without firing a change). */
	public void readFromObject(Object bean) {
		if (bean == null) return;
		try {
			initializeValue(getter(bean.getClass()).invoke(bean));
		} catch (Exception e) {
			throw new RuntimeException("Unable to read property " + getName() + " of " + bean.getClass().getName(), e);
		}
	}

	/**
	 * Gives the value to the bean's setter. A null value for a primitive property is skipped, as
	 * is a property without a setter.
	 */
	public void writeToObject(Object bean) {
		if (bean == null) return;
		Class type = getType();
		Object value = getValue();
		if (value == null && type.isPrimitive()) return;
		Method setter;
		try {
			setter = bean.getClass().getMethod("set" + suffix(), type);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			setter.invoke(bean, value);
		} catch (Exception e) {
			throw new RuntimeException("Unable to write property " + getName() + " of " + bean.getClass().getName(), e);
		}
	}
}
