/*
 * Decides when animation time has reached its end, testing upward for forward flow and downward
 * for backward flow.
 */
package com.peltatec.ext;

/**
 * Describes time flow manner.
 */
public enum TimeFlowManner {
	FORWARD {
		@Override
		boolean isOver(float curTime, float endTime){
			return curTime >= endTime;
		}
 	},
	BACKWARD {
		@Override
		boolean isOver(float curTime, float endTime){
			return curTime <= endTime;
		}
	};
	
	/**
	 * Reaching endTime exactly counts as over in both directions.
	 */
	abstract boolean isOver(float curTime, float endTime);		
	
}
