// Stand-in for the mapping SDK's geometry library, which can't be had here: creates the
// operators of Operator.Type.
package com.esri.core.geometry;

public class OperatorFactory extends OperatorFactoryBase {
	private static final OperatorFactory instance = new OperatorFactory();

	public static OperatorFactory getInstance() {
		return instance;
	}

	@Override
	public boolean isSupported(Operator.Type type) {
		return type != null;
	}

	@Override
	public Operator createOperator(Operator.Type type) {
		switch (type) {
		case Union:
			return new OperatorUnion();
		case Difference:
			return new OperatorDifference();
		case ImportFromESRIShape:
			return new OperatorImportFromESRIShape();
		case ExportToESRIShape:
			return new OperatorExportToESRIShape();
		default:
			throw new GeometryException("unsupported operator " + type);
		}
	}
}
