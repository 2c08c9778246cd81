/*
 * Uses reflection to fill fields annotated with ViewInject by looking up their view ids under a
 * root view. For activities, the layout named by a Contextview annotation is set first, so the
 * lookups find the new views.
 */
package com.teltedor.inject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * 注解注入：@Contextview设置布局，@ViewInject注入控件
 */
public class ViewInjectUtil {

	/**
	 * Activity注入：先设置布局，再注入控件
	 */
	public static void inject(Activity activity) {
		Contextview contextview = activity.getClass().getAnnotation(Contextview.class);
		if (contextview != null) {
			activity.setContentView(contextview.value());
		}
		injectViews(activity, activity.getWindow().getDecorView());
	}

	/**
	 * Fragment等注入：在root中查找控件
	 */
	public static void inject(Object target, View root) {
		injectViews(target, root);
	}

	private static void injectViews(Object target, View root) {
		// getDeclaredFields covers only the target's own class, so annotated fields declared in a
		// superclass are not injected.
		Field[] fields = target.getClass().getDeclaredFields();
		for (Field field : fields) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			View parent = root;
			if (viewInject.parentId() != 0) {
				// If the view for parentId is missing, the field is skipped and keeps its old
				// value.
				parent = root.findViewById(viewInject.parentId());
			}
			if (parent == null) {
				continue;
			}
			// An id that is not found sets the field to null instead of failing.
			View view = parent.findViewById(viewInject.id());
			try {
				field.setAccessible(true);
				field.set(target, view);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
