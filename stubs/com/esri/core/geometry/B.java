// Stand-in for the mapping SDK's geometry library, which can't be had here: the operator factory
// singleton as the shape converter reaches it (a() is the instance, b(type) creates an operator).
package com.esri.core.geometry;

public class B {
	private static final B instance = new B();

	public static B a() {
		return instance;
	}

	public Operator b(Operator.Type type) {
		return OperatorFactory.getInstance().createOperator(type);
	}
}
