/*
 * Contract for factories that report and create operators by type.
 */
package com.esri.core.geometry;

abstract class OperatorFactoryBase {
	public abstract boolean isSupported(Operator.Type type);

	public abstract Operator createOperator(Operator.Type type);
}
