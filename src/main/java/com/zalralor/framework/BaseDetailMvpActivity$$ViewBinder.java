/*
 * Binds the activity's toolbar field to the required view with id toolbar_view and returns an
 * unbinder holding that activity. Calling unbind clears the toolbar field and drops the reference.
 */
package com.zalralor.framework;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalralor.app_2540.R;

public class BaseDetailMvpActivity$$ViewBinder<T extends BaseDetailMvpActivity> implements ViewBinder<T> {
	@Override public Unbinder bind(Finder finder, T target, Object source) {
		InnerUnbinder<T> unbinder = createUnbinder(target);
		target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar_view, "field 'toolbar'"), R.id.toolbar_view, "field 'toolbar'");
		return unbinder;
	}

	protected InnerUnbinder<T> createUnbinder(T target) {
		return new InnerUnbinder<T>(target);
	}

	public static class InnerUnbinder<T extends BaseDetailMvpActivity> implements Unbinder {
		private T target;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

		@Override public final void unbind() {
			// A second unbind call fails here because the first one set target to null.
			if (target == null) throw new IllegalStateException("Bindings already cleared.");
			unbind(target);
			target = null;
		}

		protected void unbind(T target) {
			target.toolbar = null;
		}
	}
}
