/*
 * Holds a 2D segment from a to b and tests it against another segment, writing any crossing point
 * into a vector the caller supplies.
 */
package com.samsung.graphics.math;

public class Line {
	private final float EPSILON = 0.000001f;
	public enum RESULT {
		PARALLEL,
		COINCIDENT,
		NOT_INTERESECT,
		INTERESECT
	};
	public Vector2 a = null;
	public Vector2 b = null;
	
	public Line() {
		a = new Vector2();
		b = new Vector2();
	}

	public Line(Vector2 iStart, Vector2 iEnd){
		a = new Vector2(iStart);
		b = new Vector2(iEnd);
	}
	/**
	 * The flag's value is ignored: the line keeps the given vectors themselves, so later changes
	 * to them move this line.
	 */
	public Line(Vector2 iStart, Vector2 iEnd, boolean isCache){
		a = iStart;
		b = iEnd;
	}
	public void copy(Vector2 iStart, Vector2 iEnd){
		a.copy(iStart);
		b.copy(iEnd);
	}

	/**
	 * Solves a + ua*(b-a) = other.a + ub*(other.b-other.a), with fd the cross product of the two
	 * directions and EPSILON loosening both parameter ranges at the endpoints. Example:
	 * (0,0)-(2,0) against (1,-1)-(1,1) gives fd 4, both numerators 2, ua = ub = 0.5 and
	 * intersection (1,0). The intersection vector is written only on INTERESECT.
	 */
	public RESULT IntersectLine(Line other_line ,Vector2 intersection){
		 float fd=(other_line.b.y - other_line.a.y)*(b.x - a.x)-(other_line.b.x - other_line.a.x)*(b.y - a.y);
		 float fnume_a=(other_line.b.x - other_line.a.x)*(a.y - other_line.a.y)-(other_line.b.y - other_line.a.y)*(a.x - other_line.a.x);
		 float fnume_b=(b.x - a.x)*(a.y - other_line.a.y)-(b.y - a.y)*(a.x - other_line.a.x);
		 // An exact zero means parallel directions; if both numerators are also zero the segments
		 // share one line, even when they do not overlap.
		 if(fd == 0)
		 {
			 if( fnume_a == 0 && fnume_b ==0){
				 return RESULT.COINCIDENT;
			 }
			 return RESULT.PARALLEL;
		 }

		 float ua=fnume_a/fd;
		 float ub=fnume_b/fd;
		 if(ua>=-EPSILON && ua<=1.f+EPSILON && ub>=-EPSILON && ub<=1.f+EPSILON){
			 intersection.x = a.x + ua*(b.x - a.x);
			 intersection.y = a.y + ua*(b.y - a.y);
			 return RESULT.INTERESECT;
		 }
		 else{
			 return RESULT.NOT_INTERESECT;
		 }
	}
}
