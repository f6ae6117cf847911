// Stand-in for the crudui add-on's CrudFormFactory: builds the add/update/delete/read form of a GridCrud with a Vaadin Binder; written for this project.
package org.vaadin.crudui.form;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vaadin.crudui.crud.CrudOperation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.converter.Converter;
import com.vaadin.flow.data.converter.LocalDateTimeToDateConverter;
import com.vaadin.flow.data.converter.LocalDateToDateConverter;
import com.vaadin.flow.data.converter.StringToBigDecimalConverter;
import com.vaadin.flow.data.converter.StringToDoubleConverter;
import com.vaadin.flow.data.converter.StringToFloatConverter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.converter.StringToLongConverter;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.shared.util.SharedUtil;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

/**
 * Builds the form of a crud operation for a bean type: one field per visible property (a field provider's
 * component, a field of the type set for the property, or a field chosen by the property's type), bound to the bean
 * with a {@link Binder}, optionally checked with the bean's Jakarta validation constraints.
 */
public class CrudFormFactory<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<T> domainType;
	private final Map<CrudOperation, List<String>> visibleProperties = new EnumMap<>(CrudOperation.class);
	private final Map<String, FieldProvider> fieldProviders = new HashMap<>();
	private final Map<String, Class<?>> fieldTypes = new HashMap<>();
	private boolean useBeanValidation;

	public CrudFormFactory(Class<T> domainType) {
		this.domainType = domainType;
	}

	/** Properties shown, in this order, in the forms of every operation. */
	public void setVisibleProperties(String... properties) {
		for (CrudOperation op : CrudOperation.values()) {
			visibleProperties.put(op, Arrays.asList(properties));
		}
	}

	/** Properties shown, in this order, in the form of one operation. */
	public void setVisibleProperties(CrudOperation operation, String... properties) {
		visibleProperties.put(operation, Arrays.asList(properties));
	}

	/** Component used for a property, built anew for each form. */
	public void setFieldProvider(String property, FieldProvider provider) {
		fieldProviders.put(property, provider);
	}

	/** Field class (with a no-argument constructor) used for a property. */
	public void setFieldType(String property, Class<? extends HasValue<?, ?>> type) {
		fieldTypes.put(property, type);
	}

	/** Whether the bean's Jakarta validation constraints are checked on each field. */
	public void setUseBeanValidation(boolean useBeanValidation) {
		this.useBeanValidation = useBeanValidation;
	}

	/** A new, empty bean for the add form. */
	public T newInstance() {
		try {
			return domainType.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a new " + domainType.getSimpleName(), e);
		}
	}

	/**
	 * Builds the form of an operation and reads the bean into it. READ and DELETE forms are read-only.
	 */
	public Form<T> buildForm(CrudOperation operation, T bean) {
		Binder<T> binder = new Binder<>();
		FormLayout layout = new FormLayout();
		boolean readOnly = operation == CrudOperation.READ || operation == CrudOperation.DELETE;
		Validator validator = useBeanValidation && !readOnly ? Validation.buildDefaultValidatorFactory().getValidator()
				: null;

		for (String property : getVisibleProperties(operation)) {
			Method getter = findGetter(property);
			Method setter = findSetter(property, getter == null ? null : getter.getReturnType());
			Class<?> propertyType = getter != null ? getter.getReturnType()
					: setter != null ? setter.getParameterTypes()[0] : String.class;
			Component component = buildField(property, propertyType);
			if (component instanceof HasLabel hl && (hl.getLabel() == null || hl.getLabel().isEmpty())) {
				hl.setLabel(SharedUtil.propertyIdToHumanFriendly(property));
			}
			if (!(component instanceof HasValue<?, ?> field)) {
				layout.add(component);
				continue;
			}
			bind(binder, field, property, propertyType, getter, setter, validator);
			if (readOnly || setter == null) {
				field.setReadOnly(true);
			}
			layout.add(component);
		}
		binder.readBean(bean);
		return new Form<>(layout, binder);
	}

	private List<String> getVisibleProperties(CrudOperation operation) {
		List<String> props = visibleProperties.get(operation);
		if (props != null) {
			return props;
		}
		// Not set: every property with a getter and a setter, in the order of the class's fields, less the
		// collections (lazy ones cannot be read once the loading session is closed).
		Map<String, Boolean> found = new LinkedHashMap<>();
		for (Class<?> c = domainType; c != null && c != Object.class; c = c.getSuperclass()) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Collection.class.isAssignableFrom(f.getType())
						&& findGetter(f.getName()) != null
						&& findSetter(f.getName(), f.getType()) != null) {
					found.put(f.getName(), Boolean.TRUE);
				}
			}
		}
		return new ArrayList<>(found.keySet());
	}

	private Component buildField(String property, Class<?> type) {
		FieldProvider provider = fieldProviders.get(property);
		if (provider != null) {
			return provider.buildField();
		}
		Class<?> fieldType = fieldTypes.get(property);
		if (fieldType != null) {
			try {
				return (Component) fieldType.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create field " + fieldType.getName(), e);
			}
		}
		if (type == boolean.class || type == Boolean.class) {
			return new Checkbox();
		}
		if (type == LocalDate.class || type == Date.class) {
			return new DatePicker();
		}
		if (type == LocalDateTime.class) {
			return new DateTimePicker();
		}
		if (type == LocalTime.class) {
			return new TimePicker();
		}
		if (type.isEnum()) {
			ComboBox<Object> cb = new ComboBox<>();
			cb.setItems(type.getEnumConstants());
			return cb;
		}
		TextField tf = new TextField();
		tf.setWidthFull();
		return tf;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void bind(Binder<T> binder, HasValue<?, ?> field, String property, Class<?> type, Method getter,
			Method setter, Validator validator) {
		Binder.BindingBuilder builder = binder.forField((HasValue) field);
		Class<?> boxed = box(type);
		Object empty = field.getEmptyValue();
		boolean textField = empty instanceof String;
		boolean asText = false;

		if (textField) {
			// empty text stands for null; numbers are then converted from the text
			builder = builder.withNullRepresentation("");
			if (boxed == String.class) {
				// text as is
			} else if (boxed == Integer.class) {
				builder = builder.withConverter(new StringToIntegerConverter("Número inválido"));
			} else if (boxed == Long.class) {
				builder = builder.withConverter(new StringToLongConverter("Número inválido"));
			} else if (boxed == BigDecimal.class) {
				builder = builder.withConverter(new StringToBigDecimalConverter("Número inválido"));
			} else if (boxed == Double.class) {
				builder = builder.withConverter(new StringToDoubleConverter("Número inválido"));
			} else if (boxed == Float.class) {
				builder = builder.withConverter(new StringToFloatConverter("Número inválido"));
			} else {
				// No text form for this type: the field only shows the value.
				asText = true;
			}
		} else if (field instanceof Checkbox) {
			// a null read in shows unticked; an unticked box writes FALSE
			builder = builder.withConverter(Converter.from((Boolean v) -> Result.ok(Boolean.TRUE.equals(v)),
					(Boolean v) -> Boolean.TRUE.equals(v)));
		} else if (field instanceof DatePicker) {
			if (type == Date.class) {
				builder = builder.withConverter(new LocalDateToDateConverter());
			} else if (type == LocalDateTime.class) {
				builder = builder.withConverter(Converter.from(
						(LocalDate d) -> Result.ok(d == null ? null : d.atStartOfDay()),
						(LocalDateTime dt) -> dt == null ? null : dt.toLocalDate()));
			}
		} else if (field instanceof DateTimePicker && type == Date.class) {
			builder = builder.withConverter(new LocalDateTimeToDateConverter(ZoneId.systemDefault()));
		}

		if (asText) {
			builder.bindReadOnly(bean -> {
				Object v = get(getter, bean);
				return v == null ? "" : v instanceof Collection<?> c ? String.valueOf(c.size()) : String.valueOf(v);
			});
			return;
		}
		if (validator != null) {
			builder = builder.withValidator((com.vaadin.flow.data.binder.Validator<Object>) (value, context) -> {
				Set<ConstraintViolation<T>> violations;
				try {
					violations = validator.validateValue(domainType, property, value);
				} catch (IllegalArgumentException e) {
					// not a property the validator knows (no field or getter of that name)
					return ValidationResult.ok();
				}
				return violations.isEmpty() ? ValidationResult.ok()
						: ValidationResult.error(violations.iterator().next().getMessage());
			});
		}
		if (setter == null) {
			builder.bindReadOnly(bean -> get(getter, bean));
		} else {
			builder.bind(bean -> get(getter, bean), (bean, value) -> set(setter, bean, value));
		}
	}

	private static Object get(Method getter, Object bean) {
		if (getter == null || bean == null) {
			return null;
		}
		try {
			return getter.invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read " + getter.getName(), e);
		}
	}

	private static void set(Method setter, Object bean, Object value) {
		Class<?> type = setter.getParameterTypes()[0];
		if (value == null && type.isPrimitive()) {
			value = type == boolean.class ? Boolean.FALSE
					: type == char.class ? Character.valueOf((char) 0) : defaultNumber(type);
		}
		try {
			setter.invoke(bean, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot write " + setter.getName(), e);
		}
	}

	private static Object defaultNumber(Class<?> type) {
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == double.class) return 0d;
		if (type == float.class) return 0f;
		if (type == short.class) return (short) 0;
		return (byte) 0;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == boolean.class) return Boolean.class;
		if (type == short.class) return Short.class;
		if (type == char.class) return Character.class;
		return Byte.class;
	}

	private Method findGetter(String property) {
		String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String name : new String[] { "get" + cap, "is" + cap }) {
			try {
				Method m = domainType.getMethod(name);
				if (m.getReturnType() != void.class) {
					return m;
				}
			} catch (NoSuchMethodException e) {
				// try the next name
			}
		}
		return null;
	}

	private Method findSetter(String property, Class<?> type) {
		String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		Method candidate = null;
		for (Method m : domainType.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				if (type == null || m.getParameterTypes()[0] == type) {
					return m;
				}
				candidate = m;
			}
		}
		return candidate;
	}

	/**
	 * A built form: its layout and the binder that reads and writes the bean.
	 */
	public static class Form<T> implements Serializable {

		private static final long serialVersionUID = 1L;

		private final FormLayout layout;
		private final Binder<T> binder;

		Form(FormLayout layout, Binder<T> binder) {
			this.layout = layout;
			this.binder = binder;
		}

		public FormLayout getLayout() {
			return layout;
		}

		/** Writes the fields into the bean if all are valid; otherwise shows the errors and returns false. */
		public boolean writeIfValid(T bean) {
			return binder.writeBeanIfValid(bean);
		}

		/** Detaches the binder from the fields, so a reused field is free for the next form. */
		public void unbind() {
			binder.getFields().toList().forEach(binder::removeBinding);
		}
	}
}
