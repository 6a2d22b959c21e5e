// Stand-in for the mapping SDK's geometry library, which can't be had here: the base of the
// geometry operators, which OperatorFactory creates by type.
package com.esri.core.geometry;

public abstract class Operator {
	/** The operators there are. */
	public enum Type {
		/**
		 * Only these four types exist in this stub, unlike the library's enum, which has many
		 * more, such as Buffer and Intersection.
		 */
		Union, Difference, ImportFromESRIShape, ExportToESRIShape
	}
}
