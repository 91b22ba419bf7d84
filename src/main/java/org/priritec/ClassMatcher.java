/*
 * Accepts any argument that is an instance of the stored class, via Class.isInstance, so null
 * never matches.
 */
package org.priritec;

final class ClassMatcher extends ObjectMatcher {

	private final Class matchedClass;
	
	ClassMatcher(Class clazz) {
		super();
		this.matchedClass = clazz;
	}

	@Override
	public final boolean matches(Object arg) {
		return matchedClass.isInstance(arg);
	}
}
