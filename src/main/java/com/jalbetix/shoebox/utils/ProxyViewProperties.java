/*
 * Sets pivot, rotation, scale, translation and alpha on one View through nineoldandroids'
 * AnimatorProxy when AnimatorProxy.NEEDS_PROXY is true, and through the View's own setters
 * otherwise. Each setter returns this instance, so calls can be chained. getAlpha reads from the
 * same source that setAlpha writes to. getMatrix has no proxy branch.
 */
package com.jalbetix.shoebox.utils;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

@TargetApi(11)
public class ProxyViewProperties {
	/**
	 * The view every call acts on; it is set once in the constructor.
	 */
	private View v;
	public ProxyViewProperties(View v) {
		this.v = v;
	}

	public ProxyViewProperties setPivotX(float pivotX) {
		// The same NEEDS_PROXY test picks the path in every method, so one instance never mixes
		// the proxy path with the native path.
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setPivotX(pivotX);
		} else {
			v.setPivotX(pivotX);
		}
		return this;
	}

	public ProxyViewProperties setPivotY(float pivotY) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setPivotY(pivotY);
		} else {
			v.setPivotY(pivotY);
		}
		return this;
	}

	public ProxyViewProperties setRotationX(float rotationX) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setRotationX(rotationX);
		} else {
			v.setRotationX(rotationX);
		}
		return this;
	}

	public ProxyViewProperties setRotationY(float rotationY) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setRotationY(rotationY);
		} else {
			v.setRotationY(rotationY);
		}
		return this;
	}

	public ProxyViewProperties setScaleX(float scaleX) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setScaleX(scaleX);
		} else {
			v.setScaleX(scaleX);
		}
		return this;
	}

	public ProxyViewProperties setScaleY(float scaleY) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setScaleY(scaleY);
		} else {
			v.setScaleY(scaleY);
		}
		return this;
	}

	public ProxyViewProperties setTranslationX(float translationX) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setTranslationX(translationX);
		} else {
			v.setTranslationX(translationX);
		}
		return this;
	}

	public ProxyViewProperties setTranslationY(float translationY) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setTranslationY(translationY);
		} else {
			v.setTranslationY(translationY);
		}
		return this;
	}

	public Matrix getMatrix() {
		if (AnimatorProxy.NEEDS_PROXY) {
			// getMatrix throws a RuntimeException with no message whenever the proxy is needed, so
			// callers may use it only where NEEDS_PROXY is false.
			throw new RuntimeException();
		}
		return v.getMatrix();
	}

	public ProxyViewProperties setAlpha(float alpha) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setAlpha(alpha);
		} else {
			v.setAlpha(alpha);
		}
		return this;
	}

	/**
	 * @return the alpha value of v.
	 */
	public float getAlpha() {
		// Reads back through the proxy when it is needed, so a value set with setAlpha on that
		// path is what is returned.
		return AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(v).getAlpha() : v.getAlpha();
	}

	/**
	 * The angle is an int here, unlike the other setters, and is widened to float on both paths.
	 */
	public ProxyViewProperties setRotation(int rotation) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(v).setRotation(rotation);
		} else {
			v.setRotation(rotation);
		}
		return this;
	}
}
